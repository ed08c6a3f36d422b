/*
 * Stand-in for MPAndroidChart: the data of a bar chart, one group of bars per x label.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.d.b.a_2;

import java.util.Collections;
import java.util.List;

public class BarData extends ChartData<a_2> {
    public BarData(List<String> xVals, List<a_2> dataSets) {
        super(xVals, dataSets);
    }

    public BarData(List<String> xVals, BarDataSet dataSet) {
        super(xVals, Collections.<a_2>singletonList(dataSet));
    }
}
