package com.solronix.business.im.widget.keyboard.callback;

/**
 * Receives the position of a tapped toolbar item.
 */
public interface OnToolBarItemClickListener {
    void onToolBarItemClick(int position);
}
