package com.solronix.business.widget.drop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Drawn over the whole window while an unread drop is dragged: the drop under the finger, a
 * shrinking drop where it started and the band between them, which breaks once the finger is
 * farther than the drag distance.
 */
public class DropCover extends View {

    /**
     * Told when a drop is pulled away and let go: its count is done with.
     */
    public interface OnDragCompeteListener {
        void onDragComplete();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path band = new Path();
    private float startX, startY, x, y, radius;
    private int maxDistance;
    private String text = "";

    public DropCover(Context context) {
        super(context);
    }

    void update(float startX, float startY, float x, float y, float radius, int maxDistance, String text) {
        this.startX = startX;
        this.startY = startY;
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.maxDistance = maxDistance;
        this.text = text;
        invalidate();
    }

    boolean isBroken() {
        return Math.hypot(x - startX, y - startY) > maxDistance;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        canvas.translate(-origin[0], -origin[1]);
        paint.setColor(0xffff4b4b);
        if (!isBroken()) {
            float distance = (float) Math.hypot(x - startX, y - startY);
            float small = radius * Math.max(0.3f, 1 - distance / Math.max(1, maxDistance));
            canvas.drawCircle(startX, startY, small, paint);
            band.reset();
            band.moveTo(startX - small, startY);
            band.quadTo((startX + x) / 2, (startY + y) / 2, x - radius, y);
            band.lineTo(x + radius, y);
            band.quadTo((startX + x) / 2, (startY + y) / 2, startX + small, startY);
            band.close();
            canvas.drawPath(band, paint);
        }
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(0xffffffff);
        paint.setTextSize(radius);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y + radius / 3, paint);
    }
}
