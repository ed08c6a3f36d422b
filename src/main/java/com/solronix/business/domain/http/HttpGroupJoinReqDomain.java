/*
 * Request adding the users in uidList to group gid. The constructor sets every field, keeps the
 * caller's list without copying it, and fixes format to json.
 */
package com.solronix.business.domain.http;

import java.util.List;

public class HttpGroupJoinReqDomain extends HttpReqBase {

	private static final long serialVersionUID = 1L;

	private String token;
	private String gid;
	private List<String> uidList;
	@SuppressWarnings("unused")
	private String format;
	
	
	public HttpGroupJoinReqDomain(String token, String gid, List<String> uidList) {
		super();
		this.token = token;
		this.gid = gid;
		this.uidList = uidList;
		this.format = "json";
	}
	
	

}
