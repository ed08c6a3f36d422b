/*
 * Changes nothing except how the grid's height is measured.
 */
package com.solronix.business.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The group profile's member grid, as tall as all its rows: it sits in a scrolling page and
 * doesn't scroll itself.
 */
public class GroupMemberGridView extends GridView {

    public GroupMemberGridView(Context context) {
        super(context);
    }

    public GroupMemberGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec carrying the largest size the spec can hold lets the grid measure every
        // row and take their full height. The shift by 2 keeps the value clear of the spec's two
        // mode bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
