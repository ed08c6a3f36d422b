/*
 * Stand-in for MPAndroidChart: one value of a data set at its x index, with an exact amount the
 * app may attach for its labels.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private final float val;
    private final int xIndex;
    private double exact;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    /** The value. */
    public float b() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }

    /** Attaches the exact amount behind the value. */
    public void a(double exact) {
        this.exact = exact;
    }

    /** The exact amount attached, 0 when none was. */
    public double g() {
        return exact;
    }
}
