/*
 * Response wrapper whose data holds one HttpGroupInfoDomain, null until set.
 */
package com.solronix.business.domain.http;

public class HttpGroupInfoRspDomain extends HttpBase{
	
	private HttpGroupInfoDomain data;

	public HttpGroupInfoDomain getData() {
		return data;
	}

	public void setData(HttpGroupInfoDomain data) {
		this.data = data;
	}
	
	
	
}
