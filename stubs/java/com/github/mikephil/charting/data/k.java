/*
 * Stand-in for MPAndroidChart: the data of a pie chart (obfuscated name data.k): one data set and
 * a label per slice.
 */
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class k extends ChartData<l> {
    public k(List<String> xVals, l dataSet) {
        super(xVals, Collections.singletonList(dataSet));
    }

    public l getDataSet() {
        return getDataSets().get(0);
    }
}
