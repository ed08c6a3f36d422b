/*
 * Stand-in for MPAndroidChart: the pie data set under its plain name.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends l {
    public PieDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }
}
