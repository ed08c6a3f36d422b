/*
 * Wraps one window and turns its keep-screen-on flag on or off. Nothing counts the calls, so one
 * release undoes any number of keeps.
 */
package com.solronix.business.im.media;

import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps a chat screen's window on while a voice message is recorded or played.
 */
public class ScreenKeeper {

    private final Window window;

    public ScreenKeeper(Window window) {
        this.window = window;
    }

    public void keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void releaseScreenOn() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
