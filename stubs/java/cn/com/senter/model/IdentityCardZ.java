/*
 * Stand-in for the Senter SDK's card model (cn.com.senter.model.IdentityCardZ), which no registry
 * serves: the fields of one card as BluetoothReader.readCard_Sync answers them in JSON.
 */
package cn.com.senter.model;

public class IdentityCardZ {
	public String name;
	public String sex;
	public String birth;
	public String address;
	public String cardNo;
	public String authority;
	public String period;
	public byte[] avatar;
}
