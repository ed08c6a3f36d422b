/*
 * Collects OS, network, app version and handset details as public fields, with toString listing
 * all six.
 */
package com.solronix.business.domain;

import java.io.Serializable;

/**
 * 设备信息
 */
public class DeviceInfo implements Serializable
{
	/*
	** 以下字段为设备或系统特征信息
	 */
	public String osversion;
	public String net;
	public String appVersionCode;
	public String appVersionName;
	public String phoneType;
	/**
	 * 0:ios，1:Android;
	 */
	public int osType;

	/**
	 * osType is an int defaulting to 0, the iOS value, so an unset instance prints and reads as
	 * iOS.
	 */
	@Override
	public String toString() {
		return "DeviceInfo{" +
				"osversion='" + osversion + '\'' +
				", net='" + net + '\'' +
				", appVersionCode='" + appVersionCode + '\'' +
				", appVersionName='" + appVersionName + '\'' +
				", phoneType='" + phoneType + '\'' +
				", osType=" + osType +
				'}';
	}
}
