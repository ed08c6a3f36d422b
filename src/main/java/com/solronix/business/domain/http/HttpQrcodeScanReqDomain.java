/*
 * Request carrying a token and the scanned QR code text.
 */
package com.solronix.business.domain.http;

public class HttpQrcodeScanReqDomain extends HttpReqBase {	
	
	private String token;
	private String qrcodeData;
	
	/**
	 * The no-arg constructor leaves both fields null, to be filled through the setters.
	 */
	public HttpQrcodeScanReqDomain(){
		
	}
	/**
	 * Stores both arguments as given; nothing is trimmed or checked.
	 */
	public HttpQrcodeScanReqDomain(String token, String qrcodeData) {
		super();
		this.token = token;
		this.qrcodeData = qrcodeData;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getQrcodeData() {
		return qrcodeData;
	}
	public void setQrcodeData(String qrcodeData) {
		this.qrcodeData = qrcodeData;
	}
	@Override
	public String toString() {
		return "HttpQrcodeScanReqDomain [token=" + token + ", qrcodeData=" + qrcodeData + "]";
	}
	
	
	
	
	
}
