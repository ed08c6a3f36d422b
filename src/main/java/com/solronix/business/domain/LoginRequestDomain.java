/*
 * Login request body extending HttpReqBase, carrying credentials, location and device details as
 * public fields with no accessors.
 */
package com.solronix.business.domain;

import com.solronix.business.domain.http.HttpReqBase;

/**
 * 登录请求体
 */
public class LoginRequestDomain extends HttpReqBase
{
	/**
	 * 用户输入信息
	 */
	public String username;
	public String pwd;
	public String authCode;
	/**
	 * 经纬度
	 */
	public String longitude;
	/**
	 * platformType codes run opposite to DeviceInfo.osType: here 0 is Android, there 0 is iOS.
	 */
	public String latitude;

	/**
	 * 0： android,1： Ios
	 */
	public String platformType;
	/**
	 * 系统版本码
	 */
	public String version;

	/**
	 * 系统版本名称
	 */
	public String osversion;
	/**
	 * 携带移动网络信息：4g/3g/2g
	 */
	public String netType;
	/**
	 * 系统版本编号 （用于版本检测）
	 */
	public String subversion;
	/**
	 * 终端手机型号
	 */
	public String phoneType;

	/**
	 * 当前APP包名称
	 */
	public String packageName;
	
	/**
	 * 极光推送的唯一ID
	 */
	public String pushId;
	
	/**
	 * 设备唯一的UUID
	 */
	public String uuid;
	
}
