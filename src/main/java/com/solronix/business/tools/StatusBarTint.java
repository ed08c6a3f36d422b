/*
 * Holds an activity and an on/off flag; colour requests are dropped while the flag is off, so
 * setStatusBarTintEnabled(true) must come before setStatusBarTintColor.
 */
package com.solronix.business.tools;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏着色: colours the status bar of a screen that draws under a translucent one. Nothing is
 * coloured until the tint is enabled.
 */
public class StatusBarTint {
    private final Activity activity;
    private boolean enabled = false;

    public StatusBarTint(Activity activity) {
        this.activity = activity;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setStatusBarTintColor(int color) {
        if (enabled) {
            Window window = activity.getWindow();
            // The window must draw system bar backgrounds for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
