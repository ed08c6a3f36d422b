/*
 * Callbacks for the three stages of a hold: press, release on the view, and cancel when the finger
 * is let go off it.
 */
package com.solronix.business.im.widget.longpress.listener;

/**
 * A hold on a LongPressView: pressed, then released on it or let go off it (cancel).
 */
public interface LongPressListener {
    void onPressed();

    void onReleased();

    void onCancel();
}
