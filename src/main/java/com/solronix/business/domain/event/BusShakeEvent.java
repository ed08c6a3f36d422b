/*
 * Event holding a public, reassignable source string; toString shows it under the label "from".
 */
package com.solronix.business.domain.event;

public class BusShakeEvent {
	
	public String source;

	public BusShakeEvent(String source) {
		this.source = source;
	}
	
	@Override
	public String toString() {
		return "BusShakeEvent [from=" + source + "]";
	}
}
