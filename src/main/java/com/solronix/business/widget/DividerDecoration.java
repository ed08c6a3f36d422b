/*
 * Draws grid lines between RecyclerView cells: getItemOffsets leaves a gap right of and below each
 * child, and onDraw paints that gap.
 */
package com.solronix.business.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solronix.business.R;

/**
 * 网格分割线: a one-pixel line right of and below each cell of a grid.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int size;

    public DividerDecoration(Context context) {
        paint.setColor(context.getResources().getColor(R.color.money_line));
        // The line is the screen density in whole pixels, at least 1: density 2.75 gives 2,
        // density 0.75 gives 1.
        size = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, size, size);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The right line runs size past the bottom, filling the corner where the right and
            // bottom lines meet.
            c.drawRect(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom() + size, paint);
            c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + size, paint);
        }
    }
}
