/*
 * Response wrapper with a banner data payload. toString prints the inherited code and msg
 * alongside data, using data's own toString.
 */
package com.solronix.business.domain.http;

public class HttpBannerPicsDomain extends HttpBase {
	private HttpBannerPicsDataDomain data;

	public HttpBannerPicsDataDomain getData() {
		return data;
	}

	public void setData(HttpBannerPicsDataDomain data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "HttpBannerPicsDomain [code=" + code + ", msg=" + msg + ", data=" + data + "]";
	}

}
