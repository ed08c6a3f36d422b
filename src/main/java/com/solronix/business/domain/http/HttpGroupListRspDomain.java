/*
 * Response wrapper whose data is a list of HttpGroupInfoDomain, returned as stored and possibly
 * null.
 */
package com.solronix.business.domain.http;

import java.util.List;

public class HttpGroupListRspDomain extends HttpBase {

	private List<HttpGroupInfoDomain> data;

	public List<HttpGroupInfoDomain> getData() {
		return data;
	}

	public void setData(List<HttpGroupInfoDomain> data) {
		this.data = data;
	}

	
}
