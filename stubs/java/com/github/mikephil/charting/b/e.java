/*
 * Stand-in for MPAndroidChart: the percent formatter (obfuscated name b.e), "12.5 %".
 */
package com.github.mikephil.charting.b;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.f.h;

import java.text.DecimalFormat;

public class e implements f {
    private final DecimalFormat format = new DecimalFormat("###,###,##0.0");

    @Override
    public String a(double value, Entry entry, int dataSetIndex, h viewPortHandler) {
        return format.format(value) + " %";
    }
}
