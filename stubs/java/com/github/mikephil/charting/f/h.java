/*
 * Stand-in for MPAndroidChart: the view-port handler (obfuscated name f.h), the chart's content
 * area that formatters are handed.
 */
package com.github.mikephil.charting.f;

import android.graphics.RectF;

public class h {
    public final RectF contentRect = new RectF();
}
