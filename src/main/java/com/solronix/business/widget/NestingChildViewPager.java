/*
 * Wraps a ViewPager's touch dispatch to keep its gestures from its parent and to report touching
 * to a listener; setWarpAdapter just sets a cycling adapter.
 */
package com.solronix.business.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.solronix.business.widget.cyclewarppager.CycleWarpAdapter;

/**
 * 嵌套在可滑动父控件里的ViewPager: while a finger is on it, the parent may not take the gesture,
 * and the listener hears when touching starts and ends (the banner stops its auto scroll meanwhile).
 */
public class NestingChildViewPager extends ViewPager {

    public interface OnTouchedListener {
        void onTouched(boolean touched);
    }

    private OnTouchedListener touchedListener;

    public NestingChildViewPager(Context context) {
        super(context);
    }

    public NestingChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWarpAdapter(CycleWarpAdapter adapter) {
        setAdapter(adapter);
    }

    public void setTouchedListener(OnTouchedListener listener) {
        touchedListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // The listener hears true on down and again on every move, so it must cope with repeated
        // calls.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            getParent().requestDisallowInterceptTouchEvent(true);
            if (touchedListener != null) {
                touchedListener.onTouched(true);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Up or cancel hands interception back to the parent and ends the touching state.
            getParent().requestDisallowInterceptTouchEvent(false);
            if (touchedListener != null) {
                touchedListener.onTouched(false);
            }
        }
        // The event still reaches the ViewPager itself, so paging works as usual.
        return super.dispatchTouchEvent(ev);
    }
}
