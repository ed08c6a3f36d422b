/*
 * Hands every touch event to the listener when one is set, and otherwise falls back to the frame's
 * usual handling. For each event it reports the pointer count and the first two pointers. It then
 * tracks the distance between those two pointers in lastDistance, so it can report the ratio
 * between successive moves.
 */
package com.solronix.business.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.solronix.business.im.domain.TouchedItem;

/**
 * A frame that reports its fingers: each change with the first two fingers, and while two
 * fingers move, how their distance changed since the last move (2 = twice as far apart), which the
 * message screen uses to zoom its text.
 */
public class MmultTouchView extends FrameLayout {

    public interface TouchChangeListener {
        boolean onTouchChanged(int touchCount, TouchedItem touchedItem1, TouchedItem touchedItem2);

        void onScaleChanged(float distance);
    }

    private TouchChangeListener listener;
    /**
     * Zero means there is no baseline yet: only one finger is down, a finger was just lifted, or
     * this is the first two-finger event.
     */
    private float lastDistance;

    public MmultTouchView(Context context) {
        super(context);
    }

    public MmultTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchChangeListener(TouchChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        int count = event.getPointerCount();
        TouchedItem first = new TouchedItem(event.getPointerId(0), event.getX(0), event.getY(0));
        TouchedItem second = count > 1 ? new TouchedItem(event.getPointerId(1), event.getX(1), event.getY(1)) : null;
        listener.onTouchChanged(count, first, second);
        if (second == null) {
            lastDistance = 0;
        } else {
            float distance = (float) Math.hypot(second.x - first.x, second.y - first.y);
            // For example, fingers 100 px apart and then 150 px apart give 1.5. A zero on either
            // side is skipped, so the code never divides by zero or reports 0.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && lastDistance > 0 && distance > 0) {
                listener.onScaleChanged(distance / lastDistance);
            }
            // On ACTION_POINTER_UP the event still includes the leaving finger, so its distance is
            // dropped and the next pair starts fresh.
            lastDistance = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0 : distance;
        }
        // Every gesture is taken, so that the second finger's moves arrive here too.
        return true;
    }
}
