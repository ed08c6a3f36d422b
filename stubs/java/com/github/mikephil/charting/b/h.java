/*
 * Stand-in for MPAndroidChart: the y-axis label formatter (obfuscated name b.h).
 */
package com.github.mikephil.charting.b;

import com.github.mikephil.charting.components.YAxis;

public interface h {
    String a(float value, YAxis axis);
}
