/*
 * The owning screen sets the document type and rotation, which repaint through invalidate. It also
 * sets the per-side found flags, which repaint through postInvalidate so they can be set off the
 * UI thread. Every onDraw recomputes the box with getFrame from the current size and type, so the
 * box itself is never stored.
 */
package com.solronix.business.dalbelia.passport.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 取景框: dims the camera preview outside the box where the document goes and draws the box's four
 * sides, each green once CameraActivity reports that side found (1) and white otherwise. The box
 * has the proportions of the region CameraActivity reads from the frame: for identity cards and
 * passes 20%-85% of the long side and 0.41 of it across, for types 5 and 6 22%-83%, for the MRZ
 * (3000) 15%-85% and the middle third, for other documents 0.45 across.
 */
public class ViewfinderView extends View {
	private static final int MASK_COLOR = 0x60000000;
	private static final int FOUND_COLOR = Color.rgb(0, 200, 80);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Starts at 2, one of the card types, so the box uses the 20%-85% card proportions until
	 * setIdcardType is called.
	 */
	private int idcardType = 2;
	private int direction;
	private int leftFound, topFound, rightFound, bottomFound;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIdcardType(int type) {
		idcardType = type;
		invalidate();
	}

	/**
	 * The display rotation (Surface.ROTATION_*) when the screen opened; the box itself follows the
	 * view's long side.
	 */
	public void setDirecttion(int rotation) {
		direction = rotation;
		invalidate();
	}

	public void setCheckLeftFrame(int found) {
		leftFound = found;
		postInvalidate();
	}

	public void setCheckTopFrame(int found) {
		topFound = found;
		postInvalidate();
	}

	public void setCheckRightFrame(int found) {
		rightFound = found;
		postInvalidate();
	}

	public void setCheckBottomFrame(int found) {
		bottomFound = found;
		postInvalidate();
	}

	/**
	 * The box in view coordinates, laid along the view's long side.
	 */
	public Rect getFrame() {
		int w = getWidth();
		int h = getHeight();
		int along = Math.max(w, h);
		int across = Math.min(w, h);
		// Default card case on a 1920x1080 view: along is 1920 and across is 1080. depth is
		// 0.41004673*1920 ≈ 787.3, so the box spans x 384 to 1632 and y (1080-787.3)/2 = 146 to
		// (1080+787.3)/2 = 933.
		float start = 0.2f, end = 0.85f, depth = 0.41004673f * along;
		if (idcardType == 3000) {
			start = 0.15f;
			// For 3000 the depth is a third of the short side, 360 on a 1080 view, while the end
			// stays at 0.85.
			depth = across / 3f;
		} else if (idcardType == 5 || idcardType == 6) {
			start = 0.22f;
			end = 0.83f;
		} else if (!isCardType(idcardType)) {
			// Any type outside isCardType that is not 3000, 5 or 6 keeps 20%-85% along the view
			// but takes 0.45 of the long side across: 864 on a 1920 view.
			depth = 0.45f * along;
		}
		// Keeps the box inside the short side. On a 2400x1000 view, 0.45*2400 = 1080 is clamped to
		// 1000, so c0 is 0 and c1 is 1000.
		depth = Math.min(depth, across);
		int a0 = (int) (along * start), a1 = (int) (along * end);
		int c0 = (int) ((across - depth) / 2), c1 = (int) ((across + depth) / 2);
		// When w >= h, the long side runs along x; otherwise the axes swap, so the box keeps its
		// proportions in either orientation. A square view takes the landscape form.
		return w >= h ? new Rect(a0, c0, a1, c1) : new Rect(c0, a0, c1, a1);
	}

	private static boolean isCardType(int type) {
		return type == 2 || type == 22 || type == 1030 || type == 1031 || type == 1032 || type == 1005
				|| type == 1001 || type == 2001 || type == 2002 || type == 2003 || type == 2004
				|| type == 14 || type == 15;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect frame = getFrame();
		int w = getWidth();
		int h = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		// Full-width bands above and below the box, plus side strips between them, cover
		// everything except the box, so no pixel is dimmed twice.
		canvas.drawRect(0, 0, w, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, w, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, w, h, paint);
		// Set once for all four sides. drawLine ignores the FILL style left from the mask, so only
		// the colour changes per side.
		paint.setStrokeWidth(6);
		drawSide(canvas, leftFound, frame.left, frame.top, frame.left, frame.bottom);
		drawSide(canvas, topFound, frame.left, frame.top, frame.right, frame.top);
		drawSide(canvas, rightFound, frame.right, frame.top, frame.right, frame.bottom);
		drawSide(canvas, bottomFound, frame.left, frame.bottom, frame.right, frame.bottom);
	}

	private void drawSide(Canvas canvas, int found, int x0, int y0, int x1, int y1) {
		// Only exactly 1 turns a side green; 0 or any other value leaves it white.
		paint.setColor(found == 1 ? FOUND_COLOR : Color.WHITE);
		canvas.drawLine(x0, y0, x1, y1, paint);
	}
}
