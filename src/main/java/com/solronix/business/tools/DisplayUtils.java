/*
 * Caches the screen's pixel size in static fields that init fills and that must not be read before
 * it runs, and converts dp to pixels.
 */
package com.solronix.business.tools;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸, read once when the app starts.
 */
public class DisplayUtils {
    public static int screenWidth;
    public static int screenHeight;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Pixels for dp on this screen, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncation rounds the result: 10 dp at density 2.75 is 27.5 + 0.5,
        // which gives 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
