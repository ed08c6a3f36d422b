package com.solronix.business.widget.segmentcontrol;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 分段控制器: one segment per title side by side; tapping a segment selects it and tells the
 * listener its index.
 */
public class SegmentControl extends LinearLayout {
    private static final int SELECTED_BG = Color.WHITE;
    private static final int SELECTED_TEXT = 0xFF6A3FB5;
    private static final int NORMAL_TEXT = Color.WHITE;

    private OnSegmentControlClickListener listener;

    public SegmentControl(Context context) {
        this(context, null);
    }

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Replaces the segments with one for each title; the first is selected.
     */
    public void setText(String... titles) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView segment = new TextView(getContext());
            segment.setText(titles[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
            segment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentIndex(index);
                    if (listener != null) {
                        listener.onSegmentSelected(index);
                    }
                }
            });
            addView(segment, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        setCurrentIndex(0);
    }

    /**
     * Shows the segment at index selected, without telling the listener.
     */
    public void setCurrentIndex(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView segment = (TextView) getChildAt(i);
            segment.setSelected(i == index);
            segment.setBackgroundColor(i == index ? SELECTED_BG : Color.TRANSPARENT);
            segment.setTextColor(i == index ? SELECTED_TEXT : NORMAL_TEXT);
        }
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        this.listener = listener;
    }

    public interface OnSegmentControlClickListener {
        void onSegmentSelected(int newIndex);
    }
}
