package com.solronix.business.tools;

import android.content.Context;

/**
 * Small app-wide settings of the chat service.
 */
public class AppUtil {
    private static final String PREFS_NAME = "app_util";

    /**
     * Keeps the delay the chat service measured (MessagerService.sendDelay).
     */
    public static void saveDelay(Context context, int delay) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("delay", delay).apply();
    }
}
