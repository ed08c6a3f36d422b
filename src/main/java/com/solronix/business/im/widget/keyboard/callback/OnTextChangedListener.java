package com.solronix.business.im.widget.keyboard.callback;

/**
 * Receives the new text each time the watched text changes.
 */
public interface OnTextChangedListener {
    void onTextChanged(CharSequence text);
}
