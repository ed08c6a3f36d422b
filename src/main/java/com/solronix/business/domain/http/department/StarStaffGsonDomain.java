/*
 * Holds two String fields, contact and removeTag, both null after the empty constructor.
 */
package com.solronix.business.domain.http.department;

import java.io.Serializable;

public class StarStaffGsonDomain implements Serializable
{
	public String contact;
	public String removeTag;

	public StarStaffGsonDomain()
	{
	}
}
