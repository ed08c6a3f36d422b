/*
 * Request for listing groups, which needs only a token and a timestamp; format is fixed to json.
 */
package com.solronix.business.domain.http;

public class HttpGroupListReqDomain extends HttpReqBase {

	private static final long serialVersionUID = 1L;

	private String token;
	@SuppressWarnings("unused")
	private String format;
	
	
	public HttpGroupListReqDomain(String token, String reqTimestamp) {
		super();
		this.token = token;
		this.format = "json";
		// reqTimestamp is not declared in this class; it is inherited from HttpReqBase.
		this.reqTimestamp = reqTimestamp;
	}
	
	

}
