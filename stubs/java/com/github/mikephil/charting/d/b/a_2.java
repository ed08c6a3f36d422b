/*
 * Stand-in for MPAndroidChart: the interface of a bar data set (obfuscated name d.b.a_2), what
 * BarData holds.
 */
package com.github.mikephil.charting.d.b;

import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public interface a_2 {
    List<BarEntry> getEntries();

    String getLabel();

    int getColor(int index);
}
