/*
 * Stand-in for the WheelPicker library (com.aigestudio.wheelpicker), which no registry serves: a
 * vertical wheel of text items that is dragged by touch and settles on the nearest item. Only the
 * members the app uses.
 */
package com.aigestudio.wheelpicker.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheelPicker extends View {

    public interface OnWheelChangeListener {
        void onWheelScrolling(float deltaX, float deltaY);

        void onWheelSelected(int index, String data);

        void onWheelScrollStateChanged(int state);
    }

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    /**
     * The wheel is always five rows tall here, whereas the library lets the number of visible
     * items be set.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int itemHeight;
    private List<String> data = new ArrayList<>();
    private int itemIndex;
    private float lastX, lastY, offsetY;
    private OnWheelChangeListener listener;

    public AbstractWheelPicker(Context context) {
        this(context, null);
    }

    public AbstractWheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        itemHeight = (int) (40 * density);
        paint.setTextSize(18 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        this.listener = listener;
    }

    public void setData(List<String> data) {
        this.data = data != null ? data : new ArrayList<String>();
        setItemIndex(itemIndex);
    }

    public void setItemIndex(int index) {
        itemIndex = Math.max(0, Math.min(index, data.size() - 1));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float textOffset = -(paint.descent() + paint.ascent()) / 2f;
        for (int i = 0; i < data.size(); i++) {
            float y = centerY + (i - itemIndex) * itemHeight + offsetY;
            if (y < -itemHeight || y > getHeight() + itemHeight) {
                continue;
            }
            // The item between the two lines is drawn dark, the others grey.
            paint.setColor(Math.abs(y - centerY) < itemHeight / 2f ? Color.BLACK : Color.GRAY);
            canvas.drawText(data.get(i), getWidth() / 2f, y + textOffset, paint);
        }
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onWheelScrollStateChanged(SCROLL_STATE_DRAGGING);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                lastX = event.getX();
                lastY = event.getY();
                // The wheel stops at its first and last items.
                float max = itemIndex * itemHeight;
                float min = -(data.size() - 1 - itemIndex) * itemHeight;
                offsetY = Math.max(min, Math.min(max, offsetY + dy));
                if (listener != null) {
                    listener.onWheelScrolling(dx, dy);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing the wheel snaps it straight to the nearest item, with no fling from
                // the finger's speed and no settling animation as the library has.
                setItemIndex(itemIndex - Math.round(offsetY / itemHeight));
                offsetY = 0;
                if (listener != null) {
                    listener.onWheelScrollStateChanged(SCROLL_STATE_IDLE);
                    if (!data.isEmpty()) {
                        listener.onWheelSelected(itemIndex, data.get(itemIndex));
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
