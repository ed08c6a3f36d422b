/*
 * Request to rename group gid to gname. The constructor sets every field once, with format always
 * json, and no accessors follow.
 */
package com.solronix.business.domain.http;

public class HttpGroupNameChangeReqDomain extends HttpReqBase {

	private static final long serialVersionUID = 1L;

	private String token;
	private String gname;
	private String gid;
	@SuppressWarnings("unused")
	private String format;
	
	public HttpGroupNameChangeReqDomain(String token, String gname, String gid) {
		super();
		this.token = token;
		this.gname = gname;
		this.gid = gid;
		this.format = "json";
	}
	
}
