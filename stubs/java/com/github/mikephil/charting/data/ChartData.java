/*
 * Stand-in for MPAndroidChart: the x labels and the data sets a chart draws, with how values are
 * labelled.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.b.f;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<S> {
    private final List<String> xVals;
    private final List<S> dataSets;
    private f valueFormatter;
    private float valueTextSize = 10f;
    private int valueTextColor = Color.BLACK;

    protected ChartData(List<String> xVals, List<S> dataSets) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<S> getDataSets() {
        return dataSets;
    }

    public void a(f formatter) {
        valueFormatter = formatter;
    }

    public f getValueFormatter() {
        return valueFormatter;
    }

    /** Sets the size of the value labels, in sp. */
    public void a(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    /** Sets the colour of the value labels. */
    public void b(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }
}
