/*
 * Stand-in for MPAndroidChart: a bar chart, a group of bars per x label (one bar per data set),
 * the left axis labelled through its formatter, values above the bars.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.d.b.a_2;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private int maxVisibleValueCount = 100;
    private boolean pinchZoom;
    private boolean drawGridBackground = true;
    private boolean doubleTapToZoom = true;
    private boolean scaleX = true;
    private boolean scaleY = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stored; MPAndroidChart then draws a grey shadow behind each bar, but this stub never
     * does.
     */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /** Above this many values no value labels are drawn. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /**
     * This and the zoom and scale setters below are only stored, because this stub handles no
     * touch; in MPAndroidChart they control pinch, double-tap and axis zooming.
     */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleX = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleY = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * The right axis is never drawn here, although MPAndroidChart draws it by default.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        List<a_2> sets = getData().getDataSets();
        List<String> xVals = getData().getXVals();
        float max = 0;
        int valueCount = 0;
        for (a_2 set : sets) {
            for (BarEntry e : set.getEntries()) {
                max = Math.max(max, e.b());
                valueCount++;
            }
        }
        float top = max * (1 + axisLeft.getSpaceTop() / 100f);
        if (top <= 0) {
            top = 1;
        }
        float textSize = dp(getData().getValueTextSize());
        paint.setTextSize(textSize);
        float left = area.left;
        float bottom = area.bottom - (xAxis.isEnabled() ? textSize * 1.5f : 0);
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getTextColor());
            int count = Math.max(2, axisLeft.getLabelCount());
            float labelWidth = 0;
            for (int i = 0; i < count; i++) {
                float value = top * i / (count - 1);
                String text = axisLeft.getFormattedLabel(value);
                labelWidth = Math.max(labelWidth, paint.measureText(text));
                canvas.drawText(text, area.left, bottom - (bottom - area.top - textSize) * i / (count - 1), paint);
            }
            left += labelWidth + dp(4);
        }
        int groups = Math.max(1, xVals.size());
        float groupWidth = (area.right - left) / groups;
        for (int s = 0; s < sets.size(); s++) {
            a_2 set = sets.get(s);
            float space = set instanceof BarDataSet ? ((BarDataSet) set).getBarSpacePercent() : 15f;
            float barWidth = groupWidth * Math.max(0.1f, 1 - space / 100f) / sets.size();
            for (BarEntry e : set.getEntries()) {
                float x = left + e.getXIndex() * groupWidth + (groupWidth - barWidth * sets.size()) / 2 + s * barWidth;
                float y = bottom - (bottom - area.top - textSize) * e.b() / top;
                paint.setColor(set.getColor(e.getXIndex()));
                canvas.drawRect(x, y, x + barWidth, bottom, paint);
                if (valueCount <= maxVisibleValueCount && (!(set instanceof BarDataSet) || ((BarDataSet) set).isDrawValuesEnabled())) {
                    paint.setColor(getData().getValueTextColor());
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(label(e.b(), e, s), x + barWidth / 2, drawValueAboveBar ? y - dp(2) : y + textSize, paint);
                    paint.setTextAlign(Paint.Align.LEFT);
                }
            }
        }
        // X labels always sit at the bottom here, whatever the axis position, unlike
        // MPAndroidChart, which places them by position (top by default).
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < xVals.size(); i++) {
                canvas.drawText(xVals.get(i), left + (i + 0.5f) * groupWidth, area.bottom - textSize * 0.25f, paint);
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }
        paint.setColor(Color.BLACK);
    }
}
