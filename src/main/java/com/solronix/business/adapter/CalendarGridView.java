/*
 * A GridView set up in code as a seven-column calendar grid, sized from the host activity's
 * display width.
 */
package com.solronix.business.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.solronix.business.R;

/**
 * Calendar GridView
 */
public class CalendarGridView extends GridView {
	
	private Context context = null;

	public CalendarGridView(Context context,Activity activity) {
		super(context);
		this.context = context;
		setGirdView(activity);
	}
	
	/**
	 * 设置GridView属性
	 *
	 * @param activity      宿主Activity
	 */
	private void setGirdView(Activity activity) {
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setNumColumns(7);
		setGravity(Gravity.CENTER_VERTICAL);
		setVerticalSpacing(3);
		setHorizontalSpacing(3);
		setBackgroundColor(this.getResources().getColor(R.color.calendar_background));
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		int w7 = display.getWidth() / 7;
		// Centers seven equal columns by giving half the leftover pixels as left padding. A width
		// of 1080 gives w7 = 154 and 7 × 154 = 1078, leaving 2 pixels, so the padding is 1.
		setPadding((display.getWidth() - 7 * w7)/2, 0, 0, 0);
	}
}
