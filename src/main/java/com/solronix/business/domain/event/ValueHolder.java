/*
 * Wraps one string value set at construction, with no setter to change it.
 */
package com.solronix.business.domain.event;

public class ValueHolder {
	private String value;
	public ValueHolder(String value){
		this.value = value;
	}
	public String getValue(){
		return value;
	}
}
