package com.solronix.business.widget.drop;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * The red unread-count badge of a list row. Dragged away (DropManager) and let go it disappears
 * and tells its OnDragCompeteListener.
 */
public class WaterDrop extends TextView {

    private DropCover.OnDragCompeteListener onDragCompeteListener;

    public WaterDrop(Context context) {
        this(context, null);
    }

    public WaterDrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xffff4b4b);
        shape.setCornerRadius(100 * getResources().getDisplayMetrics().density);
        setBackground(shape);
        setTextColor(0xffffffff);
        setGravity(Gravity.CENTER);
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
    }

    public void setOnDragCompeteListener(DropCover.OnDragCompeteListener listener) {
        this.onDragCompeteListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DropManager manager = DropManager.getInstance();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!manager.startDrag(this, event.getRawX(), event.getRawY())) {
                    return false;
                }
                // The list must not scroll or swipe while the drop is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                manager.update(event.getRawX(), event.getRawY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (manager.finishDrag(event.getRawX(), event.getRawY()) && onDragCompeteListener != null) {
                    onDragCompeteListener.onDragComplete();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
