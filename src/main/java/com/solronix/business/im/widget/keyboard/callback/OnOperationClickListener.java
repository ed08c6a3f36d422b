package com.solronix.business.im.widget.keyboard.callback;

/**
 * Receives a tap on an operation, identified by its type string.
 */
public interface OnOperationClickListener {
	void onClick(String operationType);
}
