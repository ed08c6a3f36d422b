/*
 * Stand-in for MPAndroidChart: the pie data set (obfuscated name data.l), one slice per entry.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class l extends DataSet<Entry> {
    private float sliceSpace;
    private float selectionShift = 18f;

    public l(List<Entry> entries, String label) {
        super(entries, label);
    }

    /** Sets the gap between slices, in dp. */
    public void a(float sliceSpace) {
        this.sliceSpace = sliceSpace;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    /** Sets how far a highlighted slice moves out, in dp. */
    public void c(float shift) {
        selectionShift = shift;
    }
}
