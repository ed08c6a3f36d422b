/*
 * Response wrapper whose data holds a PersonalDataDomain from the business domain package, null
 * until set.
 */
package com.solronix.business.domain.http;

import com.solronix.business.domain.PersonalDataDomain;

public class HttpPersonalDataDomain extends HttpBase {
	private PersonalDataDomain data;

	public PersonalDataDomain getData() {
		return data;
	}

	public void setData(PersonalDataDomain data) {
		this.data = data;
	}

}
