/*
 * Stand-in for MPAndroidChart: a y axis, its label count and the formatter of its labels.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.b.h;

import java.text.DecimalFormat;

public class YAxis extends ComponentBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private int labelCount = 6;
    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private float spaceTop = 10f;
    private float xOffset = 5f;
    private boolean drawGridLines = true;
    private h formatter;

    public void setLabelCount(int count, boolean force) {
        // force is ignored; the labels always split 0 to the top evenly, while MPAndroidChart
        // keeps the exact count only when force is true.
        labelCount = count;
    }

    public void a(int count, boolean force) {
        setLabelCount(count, force);
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public void a(YAxisLabelPosition position) {
        this.position = position;
    }

    /** Sets the space above the highest value, in percent of the range. */
    public void c(float percent) {
        spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }

    public void a(h formatter) {
        this.formatter = formatter;
    }

    public void a(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    /** Sets the horizontal offset of the labels, in dp. */
    public void b(float xOffset) {
        this.xOffset = xOffset;
    }

    /** The label of a value: the formatter's where one is set. */
    public String getFormattedLabel(float value) {
        return formatter != null ? formatter.a(value, this) : new DecimalFormat("#,##0.##").format(value);
    }
}
