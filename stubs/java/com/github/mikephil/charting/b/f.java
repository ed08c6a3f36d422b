/*
 * Stand-in for MPAndroidChart: the value formatter (obfuscated name b.f) that turns a drawn
 * value into its label.
 */
package com.github.mikephil.charting.b;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.f.h;

public interface f {
    /**
     * @param value the value drawn (a percentage where the pie chart uses percent values)
     * @param entry the entry the value belongs to
     */
    String a(double value, Entry entry, int dataSetIndex, h viewPortHandler);
}
