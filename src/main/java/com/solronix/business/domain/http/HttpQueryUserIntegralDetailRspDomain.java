/*
 * Response wrapper adding one detail payload, data, which stays null until its setter runs.
 */
package com.solronix.business.domain.http;

public class HttpQueryUserIntegralDetailRspDomain extends HttpBase {

	private HttpQueryUserIntegralDetailRspDataDomain data;
	public HttpQueryUserIntegralDetailRspDataDomain getData() {
		return data;
	}
	public void setData(HttpQueryUserIntegralDetailRspDataDomain data) {
		this.data = data;
	}
	
	
}
