/*
 * Stand-in for MPAndroidChart: the x axis, which shows the x labels.
 */
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean drawGridLines = true;
    private int spaceBetweenLabels = 4;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void a(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void a(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    /** Sets how many characters of space are kept between labels. */
    public void b(int characters) {
        // Ignored: every label is drawn, while MPAndroidChart skips labels to keep this gap.
        spaceBetweenLabels = characters;
    }
}
