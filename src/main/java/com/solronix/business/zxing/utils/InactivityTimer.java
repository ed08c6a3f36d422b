/*
 * Posts a single delayed finish of the activity on the main looper. Every call that restarts the
 * countdown removes the pending post first, so at most one is ever queued.
 */
package com.solronix.business.zxing.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 无操作计时: closes the scan screen after five minutes without a scan, so an idle camera doesn't
 * drain the battery. Counts only while the screen is in front.
 */
public final class InactivityTimer {
    /**
     * 5 * 60 * 1000 = 300,000 ms; the L keeps the product a long.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher;

    public InactivityTimer(final Activity activity) {
        finisher = new Runnable() {
            @Override
            public void run() {
                // Ends the screen; nothing else is done when time runs out.
                activity.finish();
            }
        };
    }

    /**
     * Starts the five minutes again.
     */
    public void onActivity() {
        // Removing first means repeated calls push the deadline back instead of stacking finishes.
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    public void onResume() {
        onActivity();
    }

    public void onPause() {
        // Time spent paused doesn't count: onResume starts the countdown over from five minutes.
        handler.removeCallbacks(finisher);
    }

    public void shutdown() {
        // Cancels the pending finish; after this nothing fires until onActivity or onResume is
        // called again.
        handler.removeCallbacks(finisher);
    }
}
