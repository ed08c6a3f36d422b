/*
 * Supplies a six-week month grid to an adapter view. The constructor and setCalendar rewind the
 * supplied Calendar to the start of the grid and step it through 42 consecutive days, and getView
 * builds each day's cell when asked. Days outside the displayed month are dimmed and shown without
 * a number, and the current day is highlighted. A position range set through setStartSelection and
 * setEndSelection is painted while FeeDetailsWebActivity.flag is true. compareDates supplies the
 * day-level ordering used to find the current day.
 */
package com.solronix.business.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.tools.DateFormatter;
import com.solronix.business.web.FeeDetailsWebActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarAdapter extends BaseAdapter {
	/**
	 * The 42 grid days in display order; a cell's adapter position is its index in this list.
	 */
	ArrayList<Date> dates;
	Resources resources;
	/**
	 * -10 means no selection. getView keeps the current-day highlight only while both bounds still
	 * hold this value.
	 */
	int startSelection = -10;
	int endSelection = -10;

	// 操作日历的对象
	private Calendar today = Calendar.getInstance();
	// 获得选中的日历
	private Calendar selectedCalendar = Calendar.getInstance();
	// 系统当前时间
	private Calendar todayCalendar = Calendar.getInstance();
	// 当前显示的月份
	private int currentMonth = 0;

	private Activity activity;

	/**
	 * The passed Calendar is kept by reference and moved by buildDates, so after construction it
	 * points 42 days past the grid start and should not be reused as a fixed date.
	 */
	public CalendarAdapter(Activity activity, Calendar todayCalendar) {
		this.today = todayCalendar;
		this.activity = activity;
		resources = this.activity.getResources();
		dates = buildDates();
	}

	public void setSelectedCalendar(Calendar calendar) {
		 selectedCalendar = calendar;
	}

	/**
	 * Moves today to the first grid day and records which month is being displayed.
	 */
	private void resetToWeekStart() {
		today.set(Calendar.DATE, 1);
		// Read before rewinding, because the rewind can land in the previous month; getView tests
		// each cell's month against this value.
		currentMonth = today.get(Calendar.MONTH);
		System.out.println("month:" + currentMonth);
		// DAY_OF_WEEK - 2 counts days since Monday, with Sunday mapped to 6. Example: a 1st on a
		// Wednesday gives 4 - 2 = 2, so today goes back to Monday and then one more day to Sunday.
		// A 1st on a Sunday gives 6, so the whole first row belongs to the previous month.
		int i = today.get(Calendar.DAY_OF_WEEK) - 2;
		i = (i >= 0 ? i : 6);
		today.add(Calendar.DAY_OF_WEEK, -i);
		today.add(Calendar.DAY_OF_MONTH, -1);
	}

	private ArrayList<Date> buildDates() {
		resetToWeekStart();
		ArrayList<Date> ret = new ArrayList<Date>();
		
		// 42 cells fill six rows of seven. getTime returns a new Date at each step, so later moves
		// of today leave the stored entries unchanged.
		for (int i = 1; i <= 42; i ++) {
			ret.add(today.getTime());
			int todayMonth = today.get(Calendar.MONTH);
			today.add(Calendar.DAY_OF_MONTH, 1);
		}
		return ret;
	}

	/**
	 * Replaces the source Calendar and rebuilds the grid. buildDates sets currentMonth again from
	 * the day-1 position, and the given Calendar is advanced in place.
	 */
	public void setCalendar(Calendar calendar) {
		today = null;
		today = calendar;
		currentMonth = today.get(Calendar.MONTH);
		System.out.println(" setCalendar month:" + currentMonth);
		dates = buildDates();

	}

	public void setStartSelection(int startSelection) {
		this.startSelection = startSelection;
	}

	public void setEndSelection(int endSelection) {
		this.endSelection = endSelection;
	}

	public int getEndSelection() {
		return this.endSelection;
	}

	public int getCount() {
		return dates.size();
	}

	public Object getItem(int position) {
		return dates.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds a fresh cell on every call and does not reuse convertView. Background is settled in
	 * order, each later step overriding the earlier one: month tint, current-day colour, selection
	 * start, selection range.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout linear = new LinearLayout(activity);
		linear.setId(position + 5000);
		LinearLayout linear1=new LinearLayout(activity);
		linear1.setOrientation(0);
		linear.setGravity(Gravity.CENTER);
		linear.setOrientation(1);

		Date mDate = (Date) getItem(position);
		
		Date currDate = new Date(System.currentTimeMillis());
		int currMonth=currDate.getMonth();
		int currDay=currDate.getDay();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mDate);

		int cellmonth= calendar.get(Calendar.MONTH);
		int cellday = calendar.get(Calendar.DAY_OF_WEEK);
		int nowdate = todayCalendar.get(Calendar.DATE);
		TextView tv2=new TextView(activity);
		tv2.setGravity(Gravity.CENTER_HORIZONTAL);
		tv2.setTextSize(9);
		TextView tv=new TextView(activity);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
			if(cellmonth==currentMonth){
				tv2.setTextColor(resources.getColor(R.color.ToDayText));
				tv.setTextColor(resources.getColor(R.color.Text));
				linear.setBackgroundColor(resources.getColor(R.color.cell_bg));
			}else{//不是当前月
				tv.setTextColor(resources.getColor(R.color.noMonth));
				tv2.setTextColor(resources.getColor(R.color.noMonth));
				linear.setBackgroundColor(resources.getColor(R.color.cell_no_now_month_bg));
			}
			String dateFormatter=DateFormatter.formatDate("MM-dd", calendar.getTimeInMillis());
			// The current day is judged against todayCalendar, which was captured when the adapter
			// was created. It counts only inside the displayed month, so the same day shown as a
			// leading or trailing cell is not highlighted.
			if(compareDates(todayCalendar.getTime(), mDate)==0&&cellmonth==currentMonth){
				tv.setTextColor(resources.getColor(R.color.white));
				tv2.setText(dateFormatter.toString());
				if(startSelection==-10&&endSelection==-10){
					linear.setBackgroundColor(resources.getColor(R.color.cell_now_day));
				}
			}else{
				tv2.setText(dateFormatter.toString());
			}
			// The range check below also covers startSelection, so the grey-green start colour
			// survives only when endSelection is below it, e.g. start 3 and end -10. With start 3
			// and end 8, cells 3 to 8 all take cell_now_day.
			if(startSelection==position&&FeeDetailsWebActivity.flag){
				linear.setBackgroundColor(resources.getColor(R.color.graygreen));
			}
			if(startSelection<=position&&endSelection>=position&&FeeDetailsWebActivity.flag){
				linear.setBackgroundColor(resources.getColor(R.color.cell_now_day));
			}

		int dayofmonth= mDate.getDate();
		// Only days of the displayed month get a number; leading and trailing days stay blank.
		if(cellmonth==currentMonth){
			tv.setText((dayofmonth)+"");
		}else{
			tv.setText("");
		}
	
		tv.setId(position+500);
		// Exposes the cell's Date through the view tag.
		linear.setTag(mDate);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		linear.addView(tv,params);
		LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		return linear;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	/**
	 * Orders two dates by calendar day in the default time zone, ignoring the time of day: 0 for
	 * the same day, -1 when the first is earlier, 1 when it is later. Year decides first, then
	 * month, then day. For example, the 5th against the 10th of the same month gives -1, and
	 * January of a later year against December of an earlier year gives 1.
	 */
	public  int compareDates(Date mdate1,Date mdate2){
		int begin=1;
        if (mdate1.getYear()==mdate2.getYear()&&mdate1.getMonth()==mdate2.getMonth()&&mdate1.getDate()==mdate2.getDate()) {  
            begin=0;
        } else if (mdate1.getYear() == mdate2.getYear()) {  
            if (mdate1.getMonth() == mdate2.getMonth()) {  
                if (mdate1.getDate() <= mdate2.getDate()) {  
                    begin=-1;  
                }  
            }else if (mdate1.getMonth() <= mdate2.getMonth()) {
            	begin=-1; 
            } 
        }else if (mdate1.getYear() <= mdate2.getYear()) {
        	begin=-1;  
        }
        return begin;
	}

}
