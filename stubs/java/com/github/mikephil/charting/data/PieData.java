/*
 * Stand-in for MPAndroidChart: the pie chart data under its plain name.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData extends k {
    public PieData(List<String> xVals, l dataSet) {
        super(xVals, dataSet);
    }
}
