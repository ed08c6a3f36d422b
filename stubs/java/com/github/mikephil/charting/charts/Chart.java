/*
 * Stand-in for MPAndroidChart: the base of the charts. Keeps the data it is given and draws it
 * plainly at once (no animation, no touch); a chart without data says so.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.b.f;
import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.f.h;

public abstract class Chart<T extends ChartData<?>> extends View {
    public static final String NO_DATA_TEXT = "No chart data available.";

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Legend legend = new Legend();
    protected final h viewPortHandler = new h();
    private final float[] extraOffsets = new float[4];
    private T data;
    private String description = "Description";
    private boolean touchEnabled = true;
    private boolean highlightPerTap = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private int animationMillis;
    private d[] highlighted;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /**
     * Only stored; this stub never draws the description, which MPAndroidChart writes in the
     * chart's lower right corner.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * This and the two setters below are only stored, because this stub handles no touch; in
     * MPAndroidChart they turn on gestures, tap highlighting and drag momentum.
     */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = coef;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Animates the values in over the given time; the stand-in shows them at once. */
    public void a(int durationMillis) {
        animationMillis = durationMillis;
        invalidate();
    }

    public void a(int durationMillis, Easing.EasingOption easing) {
        a(durationMillis);
    }

    /** Highlights the given values; null clears every highlight. */
    public void a(d[] highlights) {
        // Only stored: no chart here draws highlights, whereas MPAndroidChart marks the
        // highlighted values.
        highlighted = highlights;
        invalidate();
    }

    /** Sets extra space around the chart: left, top, right, bottom in dp. */
    public void b(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** The label of a value through the data's formatter. */
    protected String label(double value, Entry entry, int dataSetIndex) {
        f formatter = data.getValueFormatter();
        return formatter != null ? formatter.a(value, entry, dataSetIndex, viewPortHandler)
                : String.valueOf(entry.b());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF area = viewPortHandler.contentRect;
        area.set(getPaddingLeft() + dp(extraOffsets[0]), getPaddingTop() + dp(extraOffsets[1]),
                getWidth() - getPaddingRight() - dp(extraOffsets[2]), getHeight() - getPaddingBottom() - dp(extraOffsets[3]));
        if (data == null) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        paint.setTextAlign(Paint.Align.LEFT);
        drawChart(canvas, area);
    }

    /** Draws the data inside the area. */
    protected abstract void drawChart(Canvas canvas, RectF area);

    /** Draws one legend row (a coloured square and its label) at y; returns the row's height. */
    protected float drawLegendRow(Canvas canvas, float x, float y, int color, String text) {
        float form = dp(legend.getFormSize());
        paint.setColor(color);
        canvas.drawRect(x, y, x + form, y + form, paint);
        paint.setColor(legend.getTextColor());
        paint.setTextSize(dp(legend.getTextSize()));
        canvas.drawText(text == null ? "" : text, x + form + dp(4), y + form, paint);
        return Math.max(form, paint.getTextSize()) + dp(4);
    }
}
