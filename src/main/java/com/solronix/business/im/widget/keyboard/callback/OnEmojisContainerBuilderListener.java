package com.solronix.business.im.widget.keyboard.callback;

import com.solronix.business.im.widget.keyboard.utils.IMKeyboardBuilder;

/**
 * Gives an IMKeyboardBuilder to the object that builds the emoji container.
 */
public interface OnEmojisContainerBuilderListener {
	void setBuilder(IMKeyboardBuilder builder);
}
