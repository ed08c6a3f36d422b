/*
 * Describes one grid operation item: an icon resource id, a description and a poleId.
 */
package com.solronix.business.domain;

import java.io.Serializable;

/**
 * 操作模型
 */
public class OperationDomain implements Serializable
{
	/**
	 * GridView操作项目的图标
	 */
	private int iconRes;

	/**
	 * GridView操作项目描述
	 */
	private String desc;

	/**
	 * Pole前Id
	 */
	private String poleId;
	
	/**
	 * Sets all three fields at once; the no-argument form below leaves iconRes 0 and desc and
	 * poleId null.
	 */
	public OperationDomain(int iconRes, String desc,String poleId)
	{
		super();
		this.iconRes = iconRes;
		this.desc = desc;
		this.poleId = poleId;
	}
	
	public OperationDomain()
	{
		super();
	}

	public int getIconRes()
	{
		return iconRes;
	}

	public void setIconRes(int iconRes)
	{
		this.iconRes = iconRes;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	
	public String getPoleId() {
		return poleId;
	}

	public void setPoleId(String poleId) {
		this.poleId = poleId;
	}

	/**
	 * Prints all three fields, with null strings shown as null.
	 */
	@Override
	public String toString()
	{
		return "OperationDomain [iconRes=" + iconRes + ", desc=" + desc + ", poleId=" + poleId + "]";
	}

	
}
