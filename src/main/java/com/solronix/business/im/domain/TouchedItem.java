/*
 * A plain, mutable value holder that MmultTouchView fills from a MotionEvent, one for each pointer
 * it reports.
 */
package com.solronix.business.im.domain;

/**
 * One finger on a MmultTouchView: its pointer id and where it is, in the view's pixels.
 */
public class TouchedItem {
    public int pointerId;
    public float x;
    public float y;

    public TouchedItem(int pointerId, float x, float y) {
        this.pointerId = pointerId;
        this.x = x;
        this.y = y;
    }
}
