/*
 * Response wrapper for a QR code payload, built empty for filling through setters or built
 * directly with its data.
 */
package com.solronix.business.domain.http;

public class HttpQrcodeRespDomain extends HttpBase {
	
	private HttpQrcodeRespParamDomain data;
	
	public HttpQrcodeRespDomain(){
		
	}
		
	public HttpQrcodeRespDomain(HttpQrcodeRespParamDomain data) {
		super();
		this.data = data;
	}

	public HttpQrcodeRespParamDomain getData() {
		return data;
	}

	public void setData(HttpQrcodeRespParamDomain data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// Prints data before the inherited code and msg.
		return "HttpQrcodeRespDomain [data=" + data + ", code=" + code + ", msg=" + msg + "]";
	}	
	
	
}
