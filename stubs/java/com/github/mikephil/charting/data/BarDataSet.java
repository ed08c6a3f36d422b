/*
 * Stand-in for MPAndroidChart: a bar series.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.d.b.a_2;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements a_2 {
    private float barSpacePercent = 15f;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    /** Sets the space between bar groups, in percent of a bar's width. */
    public void a(float percent) {
        barSpacePercent = percent;
    }

    public float getBarSpacePercent() {
        return barSpacePercent;
    }
}
