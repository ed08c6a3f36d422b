/*
 * Stand-in for MPAndroidChart: a labelled list of entries with their colours.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> entries;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private int valueTextColor = Color.BLACK;
    private boolean drawValues = true;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public DataSet(List<T> entries, String label) {
        this.entries = entries == null ? new ArrayList<T>() : entries;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public List<T> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    /** Sets the colours, one per entry in turn. */
    public void a(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
    }

    public void setColors(List<Integer> colors) {
        a(colors);
    }

    public void a(int[] colors) {
        this.colors.clear();
        for (int color : colors) {
            this.colors.add(color);
        }
    }

    /** Sets one colour for every entry. */
    public void b(int color) {
        colors.clear();
        colors.add(color);
    }

    /** The colour of the entry at index; grey where no colour was given. */
    public int getColor(int index) {
        return colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size());
    }

    /** Sets the colour of the value labels. */
    public void c(int color) {
        // Only stored: the charts here colour values from ChartData, while MPAndroidChart draws
        // each set's values in its own colour.
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    /** Whether the values are drawn as labels. */
    public void a(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void a(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public float getYMax() {
        // Starting at 0, a set of only negative values gives 0, where MPAndroidChart reports its
        // largest value.
        float max = 0;
        for (T e : entries) {
            max = Math.max(max, e.b());
        }
        return max;
    }

    public float getYSum() {
        float sum = 0;
        for (T e : entries) {
            sum += e.b();
        }
        return sum;
    }
}
