/*
 * Counts left down from less with a Runnable that re-posts itself on the view's queue every
 * second. start, stop and reset drive the running flag, which keeps a second chain of ticks from
 * starting.
 */
package com.solronix.business.widget.timer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Count-down shown while an order waits for review: mm:ss, one step a second down to 00:00.
 * setLess sets the seconds to count from; reset stops and shows that value again.
 */
public class TimerView extends TextView {
    private int less;
    /**
     * Seconds still shown; less keeps the starting value for reset.
     */
    private int left;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Each tick shows the next lower second, e.g. from 90 (01:30) to 89 after one second;
            // at 0 it stops re-posting.
            if (left > 0) {
                left--;
                show();
            }
            if (left > 0) {
                postDelayed(this, 1000);
            } else {
                running = false;
            }
        }
    };

    public TimerView(Context context) {
        super(context);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLess(int seconds) {
        // Negative input counts as 0. This doesn't stop a running count, which goes on from the
        // new value.
        less = Math.max(seconds, 0);
        left = less;
        show();
    }

    public void start() {
        // Nothing to count at 0, and a second start while running doesn't double the speed.
        if (!running && left > 0) {
            running = true;
            postDelayed(tick, 1000);
        }
    }

    public void stop() {
        running = false;
        removeCallbacks(tick);
    }

    public void reset() {
        stop();
        left = less;
        show();
    }

    private void show() {
        // Minutes aren't capped at 59: 3725 seconds shows 62:05.
        setText(String.format("%02d:%02d", left / 60, left % 60));
    }
}
