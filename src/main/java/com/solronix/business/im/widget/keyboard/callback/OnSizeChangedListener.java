package com.solronix.business.im.widget.keyboard.callback;

/**
 * Called when a view's size has changed; it passes no sizes.
 */
public interface OnSizeChangedListener {
	void onSizeChanged();
}
