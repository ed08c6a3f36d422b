/*
 * Wraps one byte that is fixed at construction; there is no setter.
 */
package com.solronix.business.domain.event;

public class ByteHolder {
	private byte value;
	public ByteHolder(byte value){
		this.value = value;
	}
	public byte getValue(){
		return value;
	}
}
