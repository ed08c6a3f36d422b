/*
 * Stand-in for MPAndroidChart: a highlighted value (obfuscated name c.d): its x index and data set.
 */
package com.github.mikephil.charting.c;

public class d {
    public final int xIndex;
    public final int dataSetIndex;

    public d(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }
}
