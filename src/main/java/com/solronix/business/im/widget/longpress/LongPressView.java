/*
 * onTouchEvent runs a small state machine: DOWN sets pressed and reports onPressed, moves recheck
 * while pressed whether the finger lies inside the view bounds, and UP or CANCEL ends the press
 * once. setInside keeps eventPointInsideView, the shown image and the inside listener in step, and
 * the three drawables come from the setters.
 */
package com.solronix.business.im.widget.longpress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.solronix.business.im.widget.longpress.listener.EventPointInsideViewListener;
import com.solronix.business.im.widget.longpress.listener.LongPressListener;

/**
 * The "hold to talk" button: pressed it shows its pressed picture and tells onPressed; while held
 * it shows whether the finger is still on it; let go on it is onReleased, off it onCancel.
 */
public class LongPressView extends ImageView {

    private int defaultRes;
    private int pointInsideViewRes;
    private int pointUnInsideViewRes;
    private boolean eventPointInsideView;
    /**
     * Guards MOVE, UP and CANCEL so events without a preceding DOWN do nothing.
     */
    private boolean pressed;
    private LongPressListener longPressListener;
    private EventPointInsideViewListener insideListener;

    public LongPressView(Context context) {
        super(context);
    }

    public LongPressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultRes(int res) {
        defaultRes = res;
        setImageResource(res);
    }

    public void setPointInsideViewRes(int res) {
        pointInsideViewRes = res;
    }

    public void setPointUnInsideViewRes(int res) {
        pointUnInsideViewRes = res;
    }

    public void setOnLongPressListener(LongPressListener listener) {
        this.longPressListener = listener;
    }

    public void setOnEventPointInsideViewListener(EventPointInsideViewListener listener) {
        this.insideListener = listener;
    }

    public boolean getEventPointInsideView() {
        return eventPointInsideView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                // Runs before onPressed, so that listener already sees getEventPointInsideView
                // return true.
                setInside(true);
                if (longPressListener != null) {
                    longPressListener.onPressed();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressed) {
                    // Local coordinates: inside means 0 <= x < width and 0 <= y < height; sliding
                    // above the button gives a negative y and the outside image.
                    setInside(event.getX() >= 0 && event.getY() >= 0 && event.getX() < getWidth() && event.getY() < getHeight());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    pressed = false;
                    // A CANCEL always means onCancel, even with the finger on the button; only an
                    // UP inside is a release.
                    boolean released = eventPointInsideView && event.getActionMasked() == MotionEvent.ACTION_UP;
                    // Reset before the listener runs, so it reads false from
                    // getEventPointInsideView.
                    eventPointInsideView = false;
                    setImageResource(defaultRes);
                    if (longPressListener != null) {
                        if (released) {
                            longPressListener.onReleased();
                        } else {
                            longPressListener.onCancel();
                        }
                    }
                }
                // These four actions are consumed here rather than passed to ImageView's own
                // handling.
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void setInside(boolean inside) {
        // Also reports when no drawable is showing, so the listener hears the state even if the
        // flag did not change.
        boolean changed = inside != eventPointInsideView || getDrawable() == null;
        eventPointInsideView = inside;
        setImageResource(inside ? pointInsideViewRes : pointUnInsideViewRes);
        if (insideListener != null && changed) {
            insideListener.onEventPointInsideView(inside);
        }
    }
}
