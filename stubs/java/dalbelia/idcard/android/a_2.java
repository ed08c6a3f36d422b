/*
 * Stand-in for the recognition SDK's activation request (dalbelia.idcard.android.a_2, named as in
 * the SDK), which no registry serves: b the developer code or serial, f the licence text ("" to
 * use the licence file).
 */
package dalbelia.idcard.android;

public class a_2 {
	public String b;
	public String f;
}
