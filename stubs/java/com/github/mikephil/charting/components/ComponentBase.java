/*
 * Stand-in for MPAndroidChart: what legend and axes share: text colour and whether they show.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    private int textColor = Color.BLACK;
    private boolean enabled = true;

    /** Sets the text colour. */
    public void a(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    /** Shows or hides the component. */
    public void b(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
