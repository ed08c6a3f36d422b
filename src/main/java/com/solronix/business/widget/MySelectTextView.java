/*
 * A TextView whose alpha follows its pressed and enabled states.
 */
package com.solronix.business.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 可点选的TextView: dims while pressed or disabled.
 */
public class MySelectTextView extends TextView {

    public MySelectTextView(Context context) {
        super(context);
    }

    public MySelectTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySelectTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // drawableStateChanged runs whenever those states change, so half alpha shows while
        // pressed or disabled and full alpha returns after.
        setAlpha(isPressed() || !isEnabled() ? 0.5f : 1f);
    }
}
