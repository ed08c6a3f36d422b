/*
 * Makes a linear layout whose child positioning can be switched off: while the flag is set,
 * onLayout skips the parent's layout, so the children keep their previous positions, though
 * measuring still runs.
 */
package com.solronix.business.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DisableOnLayoutLinearLayout extends LinearLayout {

    private boolean disableOnLayout = false;

    public DisableOnLayoutLinearLayout(Context context) {
        super(context);
    }

    public DisableOnLayoutLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisableOnLayoutLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!disableOnLayout) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    /**
     * Changing the flag does not request a layout; it takes effect at the next layout pass.
     */
    public void setDisableOnLayout(boolean disableOnLayout) {
        this.disableOnLayout = disableOnLayout;
    }
}
