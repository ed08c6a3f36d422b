/*
 * Response carrying a uid and a list of pulled message entries.
 */
package com.solronix.business.domain.http;

import java.util.ArrayList;

/**
 * 获取历史信息返回实体
 */
public class HttpPullMsgRespDomain extends HttpBase {


	private ArrayList<HttpPullMsgRespParamDomain> data;
	private String uid;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public ArrayList<HttpPullMsgRespParamDomain> getData() {
		// When data is null, a fresh empty list is returned but not stored, so items added to it
		// are lost; call setData to keep a list.
		return data == null ? new ArrayList<HttpPullMsgRespParamDomain>() : data;
	}

	public void setData(ArrayList<HttpPullMsgRespParamDomain> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "HttpPullMsgRespDomain [code=" + code + ", msg=" + msg + ", uid=" + uid + ", data=" + data + "]";
	}
	
}
