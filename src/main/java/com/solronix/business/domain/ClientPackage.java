/*
 * Version-check response extending HttpReqBase, carrying server times, a ServerInfo list, a status
 * code and package details.
 */
package com.solronix.business.domain;

import com.solronix.business.domain.http.HttpReqBase;

import java.util.ArrayList;

/**
 * 版本检测信息
 */
public class ClientPackage extends HttpReqBase {

	public String serverTime;
	public String serverListTime;
	public ArrayList<ServerInfo> serverList;
	/**
	 * Response协议字段：200=有效请求，401=无效的用户token，404=没有找到相关数据，405=没有返回有效结果，500=系统内部异常，501=客户端版本过低，503=系统需要维护
	 */
	private int code;
	/**
	 * 安装包信息
	 */
	private PackageModel packageInfo;

	/**
	 * No setter exists here, so code reads 0 and getPackageModel returns packageInfo as null until
	 * they are assigned.
	 */
	public int getCode() {
		return code;
	}

	public PackageModel getPackageModel() {
		return packageInfo;
	}

	@Override
	public String toString() {
		return "ClientPackage [code=" + code + ", packageInfo=" + packageInfo + "]";
	}
}
