/*
 * Describes an installable package from the version check: names, versions, size, logo, file
 * location, update text and a cancel-prompt flag, all as public fields.
 */
package com.solronix.business.domain;

import java.io.Serializable;

public class PackageModel implements Serializable
{

	/**
	 * String fields start as empty strings rather than null, and validTag starts at 0.
	 */
	public String packageName = "";
	public String targetVersion = "";
	public String showVersion = "";
	public String fileSize = "";
	public String logoUrl = "";
	/**
	 * 文件存放的服务器地址
	 */
	public String filepath = "";
	/**
	 * 当前允许的最低版本
	 */
	public String minVersion = "";
	/**
	 * 版本更新提示信息
	 */
	public String desc = "";
	public String pubDate = "";
	/**
	 * 当前版本取消提示信息标识，客户端可以自由响应（Response协议字段：0=无，1=取消）
	 */
	public int validTag = 0;

	/**
	 * 新版本的下载地址
	 */
	public String getFileUrl()
	{
		// getFileUrl is only another name for filepath; it adds no host or prefix.
		return filepath;
	}

	@Override
	public String toString()
	{
		return "PackageModel [packageName=" + packageName + ", targetVersion=" + targetVersion + ", showVersion="
				+ showVersion + ", fileSize=" + fileSize + ", logoUrl=" + logoUrl + ", filepath=" + filepath
				+ ", minVersion=" + minVersion + ", desc=" + desc + ", pubDate=" + pubDate + ", validTag=" + validTag
				+ "]";
	}
}
