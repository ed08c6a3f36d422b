/*
 * Callback for a held LongPressView that reports whether the touch point currently lies within the
 * view.
 */
package com.solronix.business.im.widget.longpress.listener;

/**
 * Told while a LongPressView is held whether the finger is on it.
 */
public interface EventPointInsideViewListener {
    void onEventPointInsideView(boolean isEventPointInside);
}
