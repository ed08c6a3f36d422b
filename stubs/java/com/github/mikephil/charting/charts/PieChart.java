/*
 * Stand-in for MPAndroidChart: a pie chart, one slice per entry of its data set, coloured from the
 * set, with the legend to its left and the values labelled through the data's formatter.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.k;
import com.github.mikephil.charting.data.l;

import java.util.List;

public class PieChart extends Chart<k> {
    private boolean usePercentValues;
    private boolean drawHole = true;
    private boolean holeTransparent;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private boolean drawCenterText = true;
    private boolean drawSliceText = true;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColorTransparent(boolean transparent) {
        holeTransparent = transparent;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    /** The hole's radius in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setDrawCenterText(boolean enabled) {
        // Only stored; this stub draws no centre text, which MPAndroidChart draws in the hole.
        drawCenterText = enabled;
    }

    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        // Only stored; the pie cannot be turned by touch in this stub, unlike MPAndroidChart,
        // where rotation is on by default.
        rotationEnabled = enabled;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        l set = getData().getDataSet();
        List<Entry> entries = set.getEntries();
        List<String> xVals = getData().getXVals();
        float left = area.left;
        // Only LEFT_OF_CHART gets a legend in this stub; MPAndroidChart draws the legend at the
        // other positions as well.
        if (legend.isEnabled() && legend.getPosition() == Legend.LegendPosition.LEFT_OF_CHART) {
            float y = area.top + dp(legend.getYOffset());
            for (int i = 0; i < entries.size(); i++) {
                y += drawLegendRow(canvas, area.left + dp(legend.getXOffset()), y, set.getColor(i),
                        i < xVals.size() ? xVals.get(i) : "");
            }
            left = area.left + area.width() * 0.4f;
        }
        float radius = Math.min(area.right - left, area.height()) / 2f;
        float cx = (left + area.right) / 2f;
        float cy = area.centerY();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float sum = set.getYSum();
        float angle = rotationAngle;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size() && sum > 0; i++) {
            float sweep = 360f * entries.get(i).b() / sum;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, Math.max(0, sweep - set.getSliceSpace()), true, paint);
            angle += sweep;
        }
        if (drawHole && !holeTransparent) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }
        // Drawn even with the hole off, whereas MPAndroidChart draws the transparent circle only
        // as part of an enabled hole.
        paint.setColor(transparentCircleColor);
        paint.setAlpha(transparentCircleAlpha);
        canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
        paint.setAlpha(255);
        // the value labels, on the ring between the hole and the edge
        paint.setTextSize(dp(getData().getValueTextSize()));
        paint.setColor(getData().getValueTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        float labelRadius = radius * (1 + (drawHole ? holeRadius / 100f : 0)) / 2f;
        angle = rotationAngle;
        for (int i = 0; i < entries.size() && sum > 0; i++) {
            Entry e = entries.get(i);
            float sweep = 360f * e.b() / sum;
            double mid = Math.toRadians(angle + sweep / 2);
            String text = label(usePercentValues ? 100.0 * e.b() / sum : e.b(), e, 0);
            canvas.drawText(text, cx + (float) (labelRadius * Math.cos(mid)), cy + (float) (labelRadius * Math.sin(mid)), paint);
            if (drawSliceText && i < xVals.size()) {
                canvas.drawText(xVals.get(i), cx + (float) (labelRadius * Math.cos(mid)),
                        cy + (float) (labelRadius * Math.sin(mid)) + paint.getTextSize(), paint);
            }
            angle += sweep;
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
