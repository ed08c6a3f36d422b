/*
 * Stand-in for MPAndroidChart: the legend, a coloured square and a label per slice or series.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendPosition {
        LEFT_OF_CHART, ABOVE_CHART_LEFT, BELOW_CHART_LEFT
    }

    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    private float xOffset = 5f;
    private float yOffset = 3f;
    private float textSize = 10f;
    private float formSize = 8f;

    public void a(LegendPosition position) {
        this.position = position;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public LegendPosition getPosition() {
        return position;
    }

    /** Sets the horizontal offset, in dp. */
    public void a(float xOffset) {
        this.xOffset = xOffset;
    }

    /** Sets the text size, in sp. */
    public void b(float textSize) {
        this.textSize = textSize;
    }

    /** Sets the size of the coloured squares, in dp. */
    public void c(float formSize) {
        this.formSize = formSize;
    }

    /** Sets the vertical offset, in dp. */
    public void d(float yOffset) {
        this.yOffset = yOffset;
    }

    public float getXOffset() {
        return xOffset;
    }

    public float getYOffset() {
        return yOffset;
    }

    public float getTextSize() {
        return textSize;
    }

    public float getFormSize() {
        return formSize;
    }
}
