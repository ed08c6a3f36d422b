/*
 * Request to dissolve the groups whose ids are in gids. The constructor fixes format to json and
 * stores the caller's list itself, without copying it.
 */
package com.solronix.business.domain.http;

import java.util.List;

public class HttpGroupDissolveReqDomain extends HttpReqBase {

	private static final long serialVersionUID = 1L;

	private String token;
	private List<String> gids;
	@SuppressWarnings("unused")
	private String format;
	
	public HttpGroupDissolveReqDomain(String token, List<String> gids) {
		super();
		this.token = token;
		this.gids = gids;
		this.format = "json";
	}
	
	

}
