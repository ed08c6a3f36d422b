/*
 * Response wrapper holding the result of a QR code scan, with an empty constructor and one that
 * sets data.
 */
package com.solronix.business.domain.http;

public class HttpQrcodeScanRespDomain extends HttpBase {
	
	private HttpQrcodeScanRespParamDomain data;
	
	public HttpQrcodeScanRespDomain(){
		
	}
	
	public HttpQrcodeScanRespDomain(HttpQrcodeScanRespParamDomain data) {
		super();
		this.data = data;
	}

	public HttpQrcodeScanRespParamDomain getData() {
		return data;
	}

	public void setData(HttpQrcodeScanRespParamDomain data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// Lists data first, then the inherited code and msg.
		return "HttpQrcodeScanRespDomain [data=" + data + ", code=" + code + ", msg=" + msg + "]";
	}
}
