/*
 * Response wrapper whose data holds a UserIntegralDomain, null until setData stores one.
 */
package com.solronix.business.domain.http;

import com.solronix.business.domain.UserIntegralDomain;

public class HttpQueryUserIntegralRspDomain extends HttpBase {

	private UserIntegralDomain data;

	public UserIntegralDomain getData() {
		return data;
	}

	public void setData(UserIntegralDomain data) {
		this.data = data;
	}
	
	
}
