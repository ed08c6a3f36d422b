/*
 * Draws itself entirely in onDraw from CompoundButton's checked state, and relies on
 * CompoundButton's click handling to toggle that state. The default size is 52 by 30 dp, resolved
 * against what the parent allows.
 */
package com.solronix.business.widget.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮: a rounded track with a round thumb, on at the right (violet track) and off at the left
 * (grey track); a tap toggles it.
 */
public class SwitchButton extends CompoundButton {
    private static final int ON_COLOR = 0xFF6A3FB5;
    private static final int OFF_COLOR = 0xFFCCCCCC;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets taps reach performClick, whose CompoundButton version toggles the check.
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // At density 2.0 the default is 104 by 60 px; resolveSize keeps it unless the parent gives
        // an exact size or a smaller at-most size.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        // Half the height sets both the track's round ends and the line the thumb's centre sits
        // on.
        float radius = height / 2;
        track.set(0, 0, getWidth(), height);
        paint.setColor(isChecked() ? ON_COLOR : OFF_COLOR);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(0xFFFFFFFF);
        // The thumb's centre sits one radius in from the chosen end, and its circle is 3 px
        // smaller, so at height 60 a 27 px thumb lies inside the 30 px track end.
        float cx = isChecked() ? getWidth() - radius : radius;
        canvas.drawCircle(cx, radius, radius - 3, paint);
    }
}
