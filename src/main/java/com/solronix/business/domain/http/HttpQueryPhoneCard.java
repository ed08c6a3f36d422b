/*
 * Response wrapper whose data holds a QueryPhoneCardDomain, left null until setData is called.
 */
package com.solronix.business.domain.http;

import com.solronix.business.domain.QueryPhoneCardDomain;

public class HttpQueryPhoneCard extends HttpBase {
	private QueryPhoneCardDomain data;

	public QueryPhoneCardDomain getData() {
		return data;
	}

	public void setData(QueryPhoneCardDomain data) {
		this.data = data;
	}

}
