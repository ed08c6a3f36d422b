/*
 * Describes one server endpoint, built from a JSON object with keys name, domain, ip, port1 to
 * port4 and type, or filled through setters. Ports and type are stored as strings and parsed to
 * int only when read. getHost prefers the domain and falls back to the ip. getPort selects one of
 * the four ports by index, defaulting to 8080.
 */
package com.solronix.business.domain;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfo implements Serializable {
	private static final String NAME = "name";
	private static final String DOMAIN = "domain";
	private static final String IP = "ip";
	private static final String PORT1 = "port1";
	private static final String PORT2 = "port2";
	private static final String PORT3 = "port3";
	private static final String PORT4 = "port4";
	private static final String TYPE = "type";

	public static int count=0;

	public int srv_id;
	public String name;
	public String domain;
	public String ip;
	/**
	 * The "0" defaults make the port and type getters return 0 until a value is assigned.
	 */
	public String port1="0";
	public String port2="0";
	public String port3="0";
	public String port4="0";
	public String type="0";
	/**
	 * Stays -1 until the JSON constructor completes or setFlag is called.
	 */
	public int flag=-1;


	/**
	 * getString throws JSONException for a missing key, which is caught here. Fields read before
	 * the failing key keep their new values, later ones keep their defaults, and flag, assigned
	 * last, stays -1.
	 */
	public ServerInfo(JSONObject json,int Flag){

		try {

			name = json.getString(NAME);
			domain = json.getString(DOMAIN);
			ip = json.getString(IP);
			port1 = json.getString(PORT1);
			port2 = json.getString(PORT2);
			port3 = json.getString(PORT3);
			port4 = json.getString(PORT4);
			type = json.getString(TYPE);
			flag=Flag;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ServerInfo() {
	}

	public int getSrvId() {

		return srv_id;
	}
	public String getSrvName() {

		return name;
	}
	public String getSrvDomain() {

		return domain;
	}
	public String getSrvIp() {

		return ip;
	}
	public int getSrvPort1() {

		int i=0;
		// A null or empty port1 gives 0. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException, which is not caught here.
		if(!TextUtils.isEmpty(port1)){

			i=Integer.valueOf(port1);
		}
		return i;

	}
	public int getSrvPort2() {

		int i=0;
		if(!TextUtils.isEmpty(port2)){

			i=Integer.valueOf(port2);
		}
		return i;

	}
	public int getSrvPort3() {

		int i=0;
		if(!TextUtils.isEmpty(port3)){

			i=Integer.valueOf(port3);
		}
		return i;

	}
	public int getSrvPort4() {

		int i=0;
		if(!TextUtils.isEmpty(port4)){

			i=Integer.valueOf(port4);
		}
		return i;

	}
	public int getSrvType() {

		int i=0;
		if(!TextUtils.isEmpty(type)){

			i=Integer.valueOf(type);
		}
		return i;

	}

	public int getFlag() {

		return flag;

	}

	public void setSrvId(int s) {

		srv_id=s;
	}
	public void setSrvName(String s) {

		name=s;
	}
	public void setSrvDomain(String s) {

		domain=s;
	}
	public void setSrvIp(String s) {

		ip=s;
	}
	/**
	 * Stores the int as its decimal text, so setSrvPort1(80) followed by getSrvPort1() returns 80.
	 */
	public void setSrvPort1(int s) {

		port1=s+"";

	}
	public void setSrvPort2(int s) {

		port2=s+"";

	}
	public void setSrvPort3(int s) {

		port3=s+"";

	}
	public void setSrvPort4(int s) {

		port4=s+"";

	}
	public void setSrvType(int s) {

		type=s+"";

	}

	public void setFlag(int s) {

		flag=s;

	}
	/**********************************************************
	 * 方  法:	获取服务器地址
	 * 功能：	获取当前服务器的域名，无域名时返回ip地址
	 * 返回：	服务器地址
	 ***********************************************************/
	public String getHost(){


		return TextUtils.isEmpty(domain)?ip:domain;
	}

	/**
	 * True exactly when getHost returns the domain rather than the ip.
	 */
	public boolean getHostFlag(){


		return !TextUtils.isEmpty(domain);
	}

	/**********************************************************
	 * 方  法:	获取服务器端口
	 * 功能：	获取当前服务器的端口
	 * 参  数：	端口序号（1-4）
	 * 返回：	服务器端口，序号无效时为8080
	 ***********************************************************/
	public int getPort(int type){


		// Used only for an index outside 1 to 4. For example, getPort(5) returns 8080, while
		// getPort(1) with an empty port1 returns 0, not 8080.
		int port=8080;

		switch (type){
			case 1:
				port=this.getSrvPort1();
				break;
			case 2:
				port=this.getSrvPort2();
				break;
			case 3:
				port=this.getSrvPort3();
				break;
			case 4:
				port=this.getSrvPort4();
				break;
			default:
				break;
		}
		return port;
	}
}
