/*
 * A row of small circular views, rebuilt whenever the page count changes and repainted on every
 * page move; it mirrors the playTo and playBy calls of EmojisPageView's listener but keeps no
 * record of the current position.
 */
package com.solronix.business.im.widget.keyboard.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The dots under the emoji pages, one for each page of the current set, the current one dark.
 */
public class EmojisPageIndicatorView extends LinearLayout {

    private final int dotSize;

    public EmojisPageIndicatorView(Context context) {
        this(context, null);
    }

    public EmojisPageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // 6 dp dots with half a dot of margin on each side, so each takes 12 dp of width.
        dotSize = (int) (6 * getResources().getDisplayMetrics().density);
    }

    public void init(int count) {
        setIndicatorCount(count);
        playTo(0);
    }

    public void setIndicatorCount(int count) {
        // Old dots are dropped first, so a count of zero leaves the view empty.
        removeAllViews();
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(dotSize, dotSize);
            params.setMargins(dotSize / 2, 0, dotSize / 2, 0);
            addView(dot, params);
        }
        playTo(0);
    }

    public void playTo(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // A fresh GradientDrawable per dot; a position outside 0 to count-1 leaves every dot
            // light.
            dot.setColor(i == position ? 0xff888888 : 0xffd8d8d8);
            getChildAt(i).setBackground(dot);
        }
    }

    public void playBy(int startPosition, int nextPosition) {
        // Only the target matters, since every dot is repainted each time.
        playTo(nextPosition);
    }
}
