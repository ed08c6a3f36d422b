/*
 * Shows a billing-detail web page for one of five recent months, with an optional day calendar and
 * a category popup, and feeds the page its query through the JSInterface object exposed to scripts
 * as Android. Every choice the user makes (month button, calendar day, category) writes a start
 * time, end time or query type into that object. It then either evaluates javascript:action() or
 * reloads mUrl, and onPageFinished runs action() again after each load. JSInterface reports back
 * by posting messages to mHandler, which shows a dialog, refreshes the page's token or broadcasts
 * an alarm. The radio listeners, the title toggle and the tap handler share index, checkIndex,
 * flag, isShowCalendar and isCheckedChange to tell month mode from day mode.
 */
package com.solronix.business.web;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.adapter.CalendarAdapter;
import com.solronix.business.adapter.CalendarGridView;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.DateFormatter;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

import java.util.Calendar;
import java.util.Date;

/**
 * 详单
 */
@SuppressLint("SetJavaScriptEnabled")
public class FeeDetailsWebActivity extends BaseActivity implements
		OnTouchListener {
	/**
	 * tv_range shows the current range (a month, or a month and a day) and tv_range2 the current
	 * category label; tv_title is the title bar's text view, taken from TitleBarHelper in
	 * buildeTitle.
	 */
	private TextView tv_range, tv_range2, tv_title;
	private LinearLayout ll_canlendar, ll_call_details, ll_message_details,
			ll_traffic_details, ll_conference_details, ll_inter_call,ll_dilver;
	/**
	 * Set true on every calendar tap, and by the radio listener only when the month being checked
	 * is the one in which a day was tapped (checkIndex == index); it is static, so every instance
	 * of this activity shares it.
	 */
	public static boolean flag = false;
	private String startTime, endTime;
	/**
	 * Raised at the end of onCheckedChanged so that the click listener of the same tap, which runs
	 * after the check change, skips its toggle and lowers the flag again; a click on the button
	 * that is already checked changes nothing and so reaches the toggle.
	 */
	private boolean isCheckedChange = false;
	private Context context;
	private RadioGroup rd_group;
	/**
	 * Labels of the five query categories; the popup items use indexes 0 to 4, and the first label
	 * is the starting title and range label.
	 */
	private String[] detailsCategory = { "语音详单", "短信详单", "流量详单", "多方通话详单",
			"国际长话详单" };
	/**
	 * Label of the category currently queried; each popup item rewrites it, and it is copied into
	 * tv_range2 whenever the range text changes.
	 */
	private String defaultString = detailsCategory[0];
	private RadioButton rb_01, rb_02, rb_03, rb_04, rb_05;
	/**
	 * Split from today's yyyy-MM-dd in initCanadar; year and month are then stepped back one month
	 * per button, so after that method they hold the oldest month prepared, not today.
	 */
	private String year, month, day;
	/**
	 * Holds the query parameters the page reads (operator, start and end time, query type) and
	 * posts results to mHandler; it is built in initData before anything else touches it.
	 */
	private JSInterface js;
	private long nowTime;// 获得时间戳
	private String timeResult;// 格式化的日期
	/**
	 * R.id.indexN of the month in which a day was last tapped, or -1 when no day has been tapped
	 * or day mode was switched off.
	 */
	private int checkIndex = -1;
	private PopupWindow selectPopupWindow;
	private ProgressBar progressBar = null;
	private View mPopupWindowView;
	WebSettings mWebSettings = null;
	private ImageView img_view;
	private TitleBarHelper titleBuilder;
	WebView mWebView = null;
	private AppVersionStore mDao;
	/**
	 * Created while the activity is constructed, so it runs on the main thread, where dialogs and
	 * WebView calls belong; js posts its messages here, and codes not listed fall through to the
	 * default case.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(@NonNull Message msg) {
			super.handleMessage(msg);
			Intent intentBroadcast = new Intent();
			switch (msg.what) {
			case 3000:
				try {
                    // The dialog text comes from msg.obj; arg1 is captured so that the OK button
                    // closes the activity only when it equals 200 and otherwise just dismisses the
                    // dialog.
                    int code = msg.arg1;
					Dialog dialog = DialogUtils.createTextDialog(FeeDetailsWebActivity.this,
							new DialogUtils.DialogCallback() {
								@Override
								public void onInitDialog(Dialog dialog, ViewGroup root_view) {

								}

								@Override
								public boolean onOkClick(View v) {
									if (code == 200) {
										finish();
									}
									return true;
								}

								@Override
								public boolean onNeutralClick(View v) {
									return false;
								}

								@Override
								public boolean onCancelClick(View v) {
									return false;
								}
							}, "提示", (String) msg.obj);
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();

				}
				break;
			case 7777:
				// token失效，重新更新token
				long mls = System.currentTimeMillis();
				// A fresh token is built from the current time, and the page's resetToken function
				// receives that token, the same time value and the encoded user id together.
				String token = js.getTokenByTime(mls);
				String id = js.getBase64UserId();
				mWebView.loadUrl("javascript:resetToken('" + token + "','" + mls
						+ "','" + id + "')");
				break;
			// Cases 1000, 9000, 9011 and 7000 differ only in the message text; each sends the same
			// alarm action through appContext.
			case 1000:
				intentBroadcast.setAction("com.solronix.business.broadcast.alarm");
				intentBroadcast.putExtra("msg", "您的帐号在别处登录，请重新登录！");
				appContext.sendBroadcast(intentBroadcast);
				break;
			case 9000:

				intentBroadcast.setAction("com.solronix.business.broadcast.alarm");
				intentBroadcast.putExtra("msg", "用户名或密码错误，请重新登录！");
				appContext.sendBroadcast(intentBroadcast);
				break;
			case 9011:
				intentBroadcast.setAction("com.solronix.business.broadcast.alarm");
				intentBroadcast.putExtra("msg", "登录信息已失效，请重新登录！");
				appContext.sendBroadcast(intentBroadcast);
				break;
			case 7000:
				intentBroadcast.setAction("com.solronix.business.broadcast.alarm");
				intentBroadcast.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
				appContext.sendBroadcast(intentBroadcast);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Id given to the calendar grid that CreateGirdView creates.
	 */
	@IdRes
	private static final int CAL_LAYOUT_ID = R.id.callLayout;
	@IdRes
	int index = R.id.index1;
	/**
	 * Week start that getCalendarStartDate applies to calToday and calStartDate.
	 */
	private int iFirstDayOfWeek = Calendar.MONDAY;

	GestureDetector mGesture = null;
	/**
	 * 0-based month and the year of the calendar page shown; updateStartDateForMonth sets them and
	 * setNextViewItem and setPrevViewItem step them, and onSingleTapUp rejects taps on cells
	 * outside them.
	 */
	private int mMonthViewCurrentMonth;
	private int mMonthViewCurrentYear;
	/**
	 * First-of-month calendar behind the grid; jumpToMonth replaces it and hands it to the
	 * adapter, so read it right after jumpToMonth returns.
	 */
	private Calendar calStartDate = Calendar.getInstance();

	/**
	 * Last day accepted by a tap; it stays unchanged when a tap falls outside the shown month.
	 */
	private Calendar calSelected = Calendar.getInstance();
	private Calendar calToday = Calendar.getInstance();

	String titleContent;
	private boolean isNeedTitle = false;
	private boolean isNeedProgress;
	private boolean isRequestByHelp;
	private RelativeLayout mTitleRootView;

	Bundle data = null;

	private RelativeLayout mCalendarMainLayout;

	private GridView currentGridView;

	private CalendarAdapter currentGridAdapter;

	private GridView lastGridView;
	private GridView firstGridView;

	private CalendarAdapter firstGridAdapter;
	private CalendarAdapter lastGridAdapter;
	/**
	 * false is month mode, where a month button queries the whole month; true is day mode, where
	 * month buttons show or hide the calendar and a tapped day drives the query.
	 */
	private boolean isShowCalendar=false;
	/**
	 * The call order matters: initData builds js, which getParams_2 and initUI use; initUI finds
	 * the views that setWebviewClient and initCanadar need; initCanadar comes last, builds the
	 * title bar and starts the page load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setChildContentView(R.layout.activity_my_fee_detail_web);
		setDefaultHeadContentView();
		initData();
		getParams_2();
		initUI();
		setWebviewClient();
		initAnimal();
		initCanadar();
	}

	/**
	 * Prepares the five month buttons from the current month backwards, sets the first query to
	 * the whole current month, builds the title bar and loads mUrl. The radio group listener is
	 * attached only at the end, so the initial setChecked of rb_01 sends no query.
	 */
	private void initCanadar() {
		// 日历数据
		timeResult = DateFormatter.formatDate("yyyy-MM-dd", nowTime);// 格式化的日期
		// nowTime formatted as yyyy-MM-dd, so month and day are already two digits; the three
		// parts feed both the calendar and the button tags.
		String[] resDate = timeResult.split("-");
		year = resDate[0];
		month = resDate[1];
		day = resDate[2];
		// 初始化时间
		updateStartDateForMonth(Integer.parseInt(year),
				Integer.parseInt(month), Integer.parseInt(day));

		// Builds the grid for the current month and puts it in the calendar container; from here
		// on currentGridView and currentGridAdapter exist, which needShowCalendar and jumpToMonth
		// rely on.
		generateContetView(mCalendarMainLayout);

		// The day-mode range starts as today; onSingleTapUp replaces both values with the tapped
		// day.
		startTime=timeResult;
		endTime=timeResult;
		 // 显示当前月初和月末
		String monthTemp = month+"月"+"\n" + year;
		// Each button carries its year, its 1-based month and today's day as tags; the radio
		// listener passes them to jumpToMonth to rebuild the calendar for that month.
		rb_01.setText(monthTemp);
        rb_01.setTextColor(getResources().getColor(R.color.highlight_text_color));
		rb_01.setChecked(true);
		rb_01.setTag(R.id.tag_year, Integer.parseInt(year));
		rb_01.setTag(R.id.tag_month, Integer.parseInt(month));
		rb_01.setTag(R.id.tag_day, Integer.parseInt(day));
		rb_01.setTag(year + month + day);
		rb_01.setTag(R.id.tag_first, year + month + day);
		String temp_month = "" + Integer.parseInt(month);
		if (temp_month.length() == 1) {
			temp_month = "0" + temp_month;
		}
		rb_01.setTag(R.id.tag_second, year + temp_month + day);
		// getActualMinimum of DATE is 1, so firstDay is always "01"; lastDay is the current
		// month's length, so the first query runs from yyyyMM01 to that month's last day, e.g.
		// yyyyMM30 for a 30-day month.
		String firstDay = "0" + calStartDate.getActualMinimum(Calendar.DATE);
		String lastDay = calStartDate.getActualMaximum(Calendar.DATE) + "";

		String fullMonth = month;
		if (fullMonth.length() == 1) {
			fullMonth = "0" + fullMonth;
		}

		js.setStartTime(year  + fullMonth + firstDay);
		js.setEndTime(year + fullMonth + lastDay);
		tv_range.setText(month + "月");
		tv_range2.setText(defaultString);
		// Steps the working year and month back one month: month 1 becomes the previous year with
		// 13, and the next branch subtracts one, so 13 turns into 12; results up to 9 gain a
		// leading zero, e.g. 3 becomes 02 and 10 becomes 09, while 12 becomes 11.
		if (Integer.parseInt(month) == 1) {
			// 跨年
			year = Integer.parseInt(year) - 1 + "";
			month = 13 + "";
		}
		if (Integer.parseInt(month) <= 10) {
			month = "0" + (Integer.parseInt(month) - 1);
		} else {
			month = "" + (Integer.parseInt(month) - 1);
		}
		String monthTemp1 = month+"月"+"\n" + year;
		if(TextUtils.equals(null,month))
			rb_02.setChecked(true);

		// The second button shows the previous month; unlike rb_01, its tag_second holds the year
		// and the two-digit month without a day.
		rb_02.setText(monthTemp1);
		rb_02.setTag(R.id.tag_year, Integer.parseInt(year));
		rb_02.setTag(R.id.tag_month, Integer.parseInt(month));
		rb_02.setTag(R.id.tag_day, Integer.parseInt(day));
		rb_02.setTag(R.id.tag_first, year + month + day);
		String temp_month1 = "" + Integer.parseInt(month);
		if (temp_month1.length() == 1) {
			temp_month1 = "0" + temp_month1;
		}
		rb_02.setTag(R.id.tag_second, year + temp_month1);

		// The same one-month step runs again before rb_03, rb_04 and rb_05, so the five buttons
		// cover the current month and the four before it.
		if (Integer.parseInt(month) == 1) {
			// 跨年
			year = Integer.parseInt(year) - 1 + "";
			month = 13 + "";
		}
		if (Integer.parseInt(month) <= 10) {
			month = "0" + (Integer.parseInt(month) - 1);
		} else {
			month = "" + (Integer.parseInt(month) - 1);
		}
		String monthTemp2 = month+"月"+"\n" + year;
		if(TextUtils.equals(null,month))
			rb_03.setChecked(true);
		rb_03.setText(monthTemp2);
		rb_03.setTag(R.id.tag_year, Integer.parseInt(year));
		rb_03.setTag(R.id.tag_month, Integer.parseInt(month));
		rb_03.setTag(R.id.tag_day, Integer.parseInt(day));
		rb_03.setTag(R.id.tag_first, year + month + day);
		String temp_month2 = "" + Integer.parseInt(month);
		if (temp_month2.length() == 1) {
			temp_month2 = "0" + temp_month2;
		}
		rb_03.setTag(R.id.tag_second, year + temp_month2);

		if (Integer.parseInt(month) == 1) {
			// 跨年
			year = Integer.parseInt(year) - 1 + "";
			month = 13 + "";
		}
		if (Integer.parseInt(month) <= 10) {
			month = "0" + (Integer.parseInt(month) - 1);
		} else {
			month = "" + (Integer.parseInt(month) - 1);
		}
		if(TextUtils.equals(null,month))
			rb_04.setChecked(true);
		String monthTemp3 = month+"月"+"\n" + year ;
		rb_04.setText(monthTemp3);
		rb_04.setTag(R.id.tag_year, Integer.parseInt(year));
		rb_04.setTag(R.id.tag_month, Integer.parseInt(month));
		rb_04.setTag(R.id.tag_day, Integer.parseInt(day));
		rb_04.setTag(R.id.tag_first, year + month + day);
		String temp_month3 = "" + Integer.parseInt(month);
		if (temp_month3.length() == 1) {
			temp_month3 = "0" + temp_month3;
		}
		rb_04.setTag(R.id.tag_second, year + temp_month3);
		
		if (Integer.parseInt(month) == 1) {
			// 跨年
			year = Integer.parseInt(year) - 1 + "";
			month = 13 + "";
		}
		if (Integer.parseInt(month) <= 10) {
			month = "0" + (Integer.parseInt(month) - 1);
		} else {
			month = "" + (Integer.parseInt(month) - 1);
		}
		if(TextUtils.equals(null,month))
			rb_05.setChecked(true);
		String monthTemp4 = month+"月" + "\n"+year;
		rb_05.setText(monthTemp4);
		rb_05.setTag(R.id.tag_year, Integer.parseInt(year));
		rb_05.setTag(R.id.tag_month, Integer.parseInt(month));
		rb_05.setTag(R.id.tag_day, Integer.parseInt(day));
		rb_05.setTag(R.id.tag_first, year + month + day);
		String temp_month4 = "" + Integer.parseInt(month);
		if (temp_month4.length() == 1) {
			temp_month4 = "0" + temp_month4;
		}
		rb_05.setTag(R.id.tag_second, year + temp_month4);
		// After the fifth button only the year-wrap part of the step runs, so for month 1 year and
		// month end as the previous year and 13.
		if (Integer.parseInt(month) == 1) {
			// 跨年
			year = Integer.parseInt(year) - 1 + "";
			month = 13 + "";
		}

		// 标题
		buildeTitle();
		// When loading ends, onPageFinished evaluates action() with the range and operator already
		// stored in js.
		mWebView.loadUrl(mUrl);
		// Runs when a different month button becomes checked. Each case rebuilds the calendar for
		// that month, then either toggles the calendar in day mode or queries the whole month in
		// month mode, stores the button as index and highlights only its text.
		rd_group.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int i = 0;
				String firstDay, lastDay, nowMonth, nowYear;
				switch (checkedId) {
				case R.id.rb_01:
					// jumpToMonth returns the number of days in the picked month, which becomes
					// the last day of a whole-month query.
					i = jumpToMonth((Integer) rb_01.getTag(R.id.tag_year),
							(Integer) rb_01.getTag(R.id.tag_month),
							(Integer) rb_01.getTag(R.id.tag_day));
					lastDay = i + "";
					// The calendar adapter walks calStartDate through its 42 cells into the next
					// month, so its 0-based MONTH is the picked month counted from 1.
					int year = calStartDate.get(Calendar.YEAR);
					int month = calStartDate.get(Calendar.MONTH);
					// Picking month 12 leaves calStartDate in January of the next year, so MONTH
					// reads 0; this branch turns that back into month 12 of the picked year.
					if (month == 0) {
						year = year - 1;
						month = 12;
					}
					nowYear = year + "";
					nowMonth = "" + month;
					// Always "01" for a Gregorian month; with nowMonth padded to two digits the
					// range reads yyyyMM01 to yyyyMM followed by the day count.
					firstDay = "0" + calStartDate.getActualMinimum(Calendar.DAY_OF_MONTH);
					if (nowMonth.length()==1) nowMonth = "0" + nowMonth;

					// In day mode, tapping the month already shown toggles the calendar, and
					// tapping another month keeps it shown; no query is sent until a day is
					// tapped.
					if (isShowCalendar) {
						if (index == R.id.index1) {
							if (ll_canlendar.getVisibility() == View.GONE) {
								needShowCalendar(true);
							} else {
								needShowCalendar(false);
							}
						} else {
							needShowCalendar(isShowCalendar);
						}

					} else {
						// Month mode: the whole month goes to js, and action() reruns the page
						// query without reloading the page.
						js.setStartTime(nowYear + nowMonth+ firstDay);
						js.setEndTime(nowYear + nowMonth+ lastDay);
						mWebView.loadUrl("javascript:action()");
						tv_range.setText(nowMonth + "月");
						tv_range2.setText(defaultString);
					}

					index = R.id.index1;

					// flag ends up true only when the day tapped earlier belongs to the month now
					// checked.
					if (checkIndex == index) {
						flag = true;
					} else {
						flag = false;
					}

                    rb_01.setTextColor(getResources().getColor(R.color.highlight_text_color));
                    rb_02.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_03.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_04.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_05.setTextColor(getResources().getColor(R.color.default_text_color));
					break;
				case R.id.rb_02:
					i = jumpToMonth((Integer) rb_02.getTag(R.id.tag_year),
							(Integer) rb_02.getTag(R.id.tag_month),
							(Integer) rb_02.getTag(R.id.tag_day));
					lastDay = i + "";
					year = calStartDate.get(Calendar.YEAR);
					month = calStartDate.get(Calendar.MONTH);
					if (month == 0) {
						year = year - 1;
						month = 12;
					}
					nowYear = year + "";
					nowMonth = "" + month;
					firstDay = "0" + calStartDate.getActualMinimum(Calendar.DAY_OF_MONTH);
					if (nowMonth.length() == 1)
						nowMonth = "0" + nowMonth;
					if (isShowCalendar) {
						if (index == R.id.index2) {
							if (ll_canlendar.getVisibility() == View.GONE) {
								needShowCalendar(true);
							} else {
								needShowCalendar(false);
							}
						} else {
							needShowCalendar(isShowCalendar);
						}

					} else {
						js.setStartTime(nowYear + nowMonth + firstDay);
						js.setEndTime(nowYear + nowMonth + lastDay);
						mWebView.loadUrl("javascript:action()");
						tv_range.setText(nowMonth + "月");
						tv_range2.setText(defaultString);
					}

					index = R.id.index2;
					if (checkIndex == index){
						flag = true;
					} else {
						flag = false;
					}

                    rb_02.setTextColor(getResources().getColor(R.color.highlight_text_color));
                    rb_01.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_03.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_04.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_05.setTextColor(getResources().getColor(R.color.default_text_color));


					break;
				case R.id.rb_03:
					i = jumpToMonth((Integer) rb_03.getTag(R.id.tag_year),
							(Integer) rb_03.getTag(R.id.tag_month),
							(Integer) rb_03.getTag(R.id.tag_day));

					lastDay = i + "";
					year = calStartDate.get(Calendar.YEAR);
					month = calStartDate.get(Calendar.MONTH);
					if (month == 0) {
						year = year - 1;
						month = 12;
					}
					nowYear = year + "";
					nowMonth = "" + month;
					firstDay = "0" + calStartDate.getActualMinimum(Calendar.DAY_OF_MONTH);
					if (nowMonth.length() == 1)
						nowMonth = "0" + nowMonth;
					if (isShowCalendar) {
						if (index == R.id.index3) {
							if (ll_canlendar.getVisibility() == View.GONE) {
								needShowCalendar(true);
							} else {
								needShowCalendar(false);
							}
						} else {
							needShowCalendar(isShowCalendar);
						}

					} else {
						js.setStartTime(nowYear + nowMonth + firstDay);
						js.setEndTime(nowYear + nowMonth +  lastDay);
						mWebView.loadUrl("javascript:action()");
						tv_range.setText(nowMonth + "月");
						tv_range2.setText(defaultString);
					}
					index = R.id.index3;
					if (checkIndex == index) {
						flag = true;
					} else {
						flag = false;
					}
                    rb_03.setTextColor(getResources().getColor(R.color.highlight_text_color));
                    rb_02.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_01.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_04.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_05.setTextColor(getResources().getColor(R.color.default_text_color));
					break;
				case R.id.rb_04:
					i = jumpToMonth((Integer) rb_04.getTag(R.id.tag_year),
							(Integer) rb_04.getTag(R.id.tag_month),
							(Integer) rb_04.getTag(R.id.tag_day));
					lastDay = i + "";
					year = calStartDate.get(Calendar.YEAR);
					month = calStartDate.get(Calendar.MONTH);
					if (month == 0) {
						year = year - 1;
						month = 12;
					}
					nowYear = year + "";
					nowMonth = "" + month;
					firstDay = "0" + calStartDate.getActualMinimum(Calendar.DAY_OF_MONTH);
					if (nowMonth.length() == 1)
						nowMonth = "0" + nowMonth;
					if (isShowCalendar) {
						if (index == R.id.index4) {
							if (ll_canlendar.getVisibility() == View.GONE) {
								needShowCalendar(true);
							} else {
								needShowCalendar(false);
							}
						} else {
							needShowCalendar(isShowCalendar);
						}

					} else {
						js.setStartTime(nowYear + nowMonth + firstDay);
						js.setEndTime(nowYear + nowMonth + lastDay);
						mWebView.loadUrl("javascript:action()");
						tv_range.setText(nowMonth + "月");
						tv_range2.setText(defaultString);
					}
					index = R.id.index4;

					if (checkIndex == index) {
						flag = true;
					} else {
						flag = false;
					}
                    rb_04.setTextColor(getResources().getColor(R.color.highlight_text_color));
                    rb_02.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_03.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_01.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_05.setTextColor(getResources().getColor(R.color.default_text_color));
					break;
				case R.id.rb_05:
					i = jumpToMonth((Integer) rb_05.getTag(R.id.tag_year),
							(Integer) rb_05.getTag(R.id.tag_month),
							(Integer) rb_05.getTag(R.id.tag_day));
					lastDay = i + "";
					year = calStartDate.get(Calendar.YEAR);
					month = calStartDate.get(Calendar.MONTH);
					if (month == 0) {
						year = year - 1;
						month = 12;
					}
					nowYear = year + "";
					nowMonth = "" + month;
					firstDay = "0" + calStartDate.getActualMinimum(Calendar.DAY_OF_MONTH);
					if (nowMonth.length() == 1) 
						nowMonth = "0" + nowMonth;
					if (isShowCalendar) {
						if (index == R.id.index5) {
							if (ll_canlendar.getVisibility() == View.GONE) {
								needShowCalendar(true);
							} else {
								needShowCalendar(false);
							}
						} else {
							needShowCalendar(isShowCalendar);
						}

					} else {
						js.setStartTime(nowYear + nowMonth + firstDay);
						js.setEndTime(nowYear + nowMonth + lastDay);
						mWebView.loadUrl("javascript:action()");
						tv_range.setText(nowMonth + "月");
						tv_range2.setText(defaultString);
					}
					index = R.id.index5;

					if (checkIndex == index) {
						flag = true;
					} else {
						flag = false;
					}
                    rb_05.setTextColor(getResources().getColor(R.color.highlight_text_color));
                    rb_02.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_03.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_04.setTextColor(getResources().getColor(R.color.default_text_color));
                    rb_01.setTextColor(getResources().getColor(R.color.default_text_color));
					break;
				default:
					break;
				}
				// Tells the onClick of the same tap that this change has already been handled.
				isCheckedChange = true;
			}
		});
	}

	/**
	 * The detector receives the calendar grid's touches through onTouch; only single taps are
	 * acted on.
	 */
	private void initAnimal() {
		mGesture = new GestureDetector(this, new GestureListener());
	}

	/**
	 * Builds the category dropdown with five items, each a quarter of the screen wide; each item
	 * sets the title and the label, stores a type code in js, reruns action() and closes the
	 * popup. The window is as wide as the default display, takes focus and closes on outside
	 * touches.
	 */
	private void initPopuWindow() {
		// 获取自定义布局文件的视图
		int screenWidth = DisplayUtils.screenWidth;
		mPopupWindowView = getLayoutInflater().inflate(
				R.layout.fee_details_sort_pop, null);
		ll_call_details = (LinearLayout) mPopupWindowView
				.findViewById(R.id.ll_call_details);// 话单详情
		LayoutParams params = ll_call_details.getLayoutParams();
		params.width = screenWidth / 4;// 手动设置每个分类宽度
		ll_call_details.setLayoutParams(params);
		ll_call_details.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 记录：【话费】--【语音详单】
				ActionStatistics.getInstance(appContext).record("13060001");
				
				tv_title.setText(detailsCategory[0]);
				defaultString = detailsCategory[0];
				tv_range2.setText(defaultString);
				// Each item passes its own type code to js, and the codes do not follow the order
				// of detailsCategory, so keep every label paired with its code when editing.
				js.setQryType("1");
				mWebView.loadUrl("javascript:action()");
				dismiss();
			}
		});
		ll_message_details = (LinearLayout) mPopupWindowView
				.findViewById(R.id.ll_message_details);//短信详单
		params = ll_message_details.getLayoutParams();
		params.width = screenWidth / 4;// 手动设置每个分类宽度
		ll_message_details.setLayoutParams(params);
		ll_message_details.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 记录：【话费】--【短信详单】
				ActionStatistics.getInstance(appContext).record("13060002");
				
				tv_title.setText(detailsCategory[1]);
				defaultString = detailsCategory[1];
				tv_range2.setText(defaultString);
				js.setQryType("2");
				mWebView.loadUrl("javascript:action()");
				dismiss();
			}
		});
		ll_traffic_details = (LinearLayout) mPopupWindowView
				.findViewById(R.id.ll_traffic_details);//流量详单
		params = ll_traffic_details.getLayoutParams();
		params.width = screenWidth / 4;// 手动设置每个分类宽度
		ll_traffic_details.setLayoutParams(params);
		ll_traffic_details.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 记录：【话费】--【流量详单】
				ActionStatistics.getInstance(appContext).record("13060003");
				
				tv_title.setText(detailsCategory[2]);
				defaultString = detailsCategory[2];
				tv_range2.setText(defaultString);
				js.setQryType("4");
				mWebView.loadUrl("javascript:action()");
				dismiss();
			}
		});

		ll_conference_details = (LinearLayout) mPopupWindowView
				.findViewById(R.id.ll_conference_details);//多方通话详单
		params = ll_conference_details.getLayoutParams();
		params.width = screenWidth / 4;// 手动设置每个分类宽度
		ll_conference_details.setLayoutParams(params);
		ll_conference_details.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 记录：【话费】--【多方通话详单】
				ActionStatistics.getInstance(appContext).record("13060004");
				
				tv_title.setText(detailsCategory[3]);
				defaultString = detailsCategory[3];
				tv_range2.setText(defaultString);
				js.setQryType("3");
				mWebView.loadUrl("javascript:action()");
				dismiss();
			}
		});
		ll_inter_call = (LinearLayout) mPopupWindowView
				.findViewById(R.id.ll_international_call);//国际长话详单
		params = ll_inter_call.getLayoutParams();
		params.width = screenWidth / 4;// 手动设置每个分类宽度
		ll_inter_call.setLayoutParams(params);
		ll_inter_call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 记录：【话费】--【国际长话详单】
				ActionStatistics.getInstance(appContext).record("13060005");
				
				tv_title.setText(detailsCategory[4]);
				defaultString = detailsCategory[4];
				tv_range2.setText(defaultString);
				js.setQryType("5");
				mWebView.loadUrl("javascript:action()");
				dismiss();
			}
		});

		WindowManager wm = (WindowManager) appContext
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		selectPopupWindow = new PopupWindow(mPopupWindowView, width,
				LayoutParams.WRAP_CONTENT, true);
		selectPopupWindow.setOutsideTouchable(true);
		// Restores the down-arrow image that the title click swapped when opening, however the
		// popup is closed.
		selectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (img_view != null) {
					img_view.setBackgroundResource(R.drawable.calllog_ic_state_down_arrows_f);
				}
			}
		});
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());

	}

	/**
	 * Drops the popup below the title bar, shifted 3 pixels up.
	 */
	public void popupWindwShowing() {
		selectPopupWindow.showAsDropDown(mTitleRootView, 0, -3);
	}

	public void dismiss() {
		selectPopupWindow.dismiss();
	}

	/**
	 * Hooks the page lifecycle: every finished load, including the reloads a tapped day causes,
	 * evaluates action(), and a load error replaces the page with the bundled error.html.
	 */
	private void setWebviewClient() {
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				mWebView.loadUrl("javascript:action()");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				// tel: 链接不在页面内加载
				if (WebLinks.isSameHost(url, mUrl)) {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The spinner appears only when the starting intent asked for it; onPageFinished
				// always hides it.
				if (isNeedProgress) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				view.loadUrl("file:///android_asset/error.html");
			}
		});
	}

	/**
	 * Advances the calendar page one month, wrapping month 11 to 0 and adding one to the year; the
	 * day is set to 1 first so that a day such as 31 cannot roll into the following month when
	 * MONTH changes.
	 */
	private void setNextViewItem() {
		mMonthViewCurrentMonth++;
		if (mMonthViewCurrentMonth == 12) {
			mMonthViewCurrentMonth = 0;
			mMonthViewCurrentYear++;
		}
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		calStartDate.set(Calendar.MONTH, mMonthViewCurrentMonth);
		calStartDate.set(Calendar.YEAR, mMonthViewCurrentYear);
	}

	/**
	 * Mirror of setNextViewItem: month 0 wraps to 11 and the year drops by one.
	 */
	private void setPrevViewItem() {
		mMonthViewCurrentMonth--;
		if (mMonthViewCurrentMonth == -1) {
			mMonthViewCurrentMonth = 11;
			mMonthViewCurrentYear--;
		}
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		calStartDate.set(Calendar.MONTH, mMonthViewCurrentMonth);
		calStartDate.set(Calendar.YEAR, mMonthViewCurrentYear);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// js gets the application context and mHandler, so its results reach this activity only as
		// messages.
		context = this.getApplicationContext();
		js = new JSInterface(this.getApplicationContext(), mHandler);
		mDao = AppVersionStore.getInstance(this.getApplicationContext());
		// One timestamp for the whole screen; initCanadar derives today's date and the five months
		// from it.
		nowTime = System.currentTimeMillis();

	}

	/**
	 * Finds the views and sets up the WebView. Each month button's click listener acts only on
	 * taps that caused no check change (see isCheckedChange), that is, taps on the button already
	 * checked, which in day mode toggle the calendar.
	 */
	private void initUI() {
		rb_01 = (RadioButton) findViewById(R.id.rb_01);
		rb_02 = (RadioButton) findViewById(R.id.rb_02);
		rb_03 = (RadioButton) findViewById(R.id.rb_03);
		rb_04 = (RadioButton) findViewById(R.id.rb_04);
		rb_05 = (RadioButton) findViewById(R.id.rb_05);

		rb_01.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isCheckedChange) {
					isCheckedChange = false;

				} else {
					// 当前月份
					if (isShowCalendar) {
						if (index == R.id.index1) {
							if (ll_canlendar.getVisibility() == View.GONE) {
								needShowCalendar(true);
							} else {
								needShowCalendar(false);
							}
						} else {
							needShowCalendar(isShowCalendar);
						}

					}
				}

			}
		});
		rb_02.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isCheckedChange) {
					isCheckedChange = false;

				} else {
					if (isShowCalendar) {
						if (index == R.id.index2) {
							if (ll_canlendar.getVisibility() == View.GONE) {
								needShowCalendar(true);
							} else {
								needShowCalendar(false);
							}
						} else {
							needShowCalendar(isShowCalendar);
						}

					}
				}

			}
		});
		rb_03.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isCheckedChange) {
					isCheckedChange = false;

				} else {

					if (isShowCalendar) {
						if (index == R.id.index3) {
							if (ll_canlendar.getVisibility() == View.GONE) {
								needShowCalendar(true);
							} else {
								needShowCalendar(false);
							}
						} else {
							needShowCalendar(isShowCalendar);
						}

					}
				}

			}
		});
		rb_04.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isCheckedChange) {
					isCheckedChange = false;

				} else {

					if (isShowCalendar) {
						if (index == R.id.index4) {
							if (ll_canlendar.getVisibility() == View.GONE) {
								needShowCalendar(true);
							} else {
								needShowCalendar(false);
							}
						} else {
							needShowCalendar(isShowCalendar);
						}

					}
				}

			}
		});
		rb_05.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isCheckedChange) {
					isCheckedChange = false;
				} else {

					if (isShowCalendar) {
						if (index == R.id.index5) {
							if (ll_canlendar.getVisibility() == View.GONE) {
								needShowCalendar(true);
							} else {
								needShowCalendar(false);
							}
						} else {
							needShowCalendar(isShowCalendar);
						}

					}
				}

			}
		});
		tv_range = (TextView) findViewById(R.id.tv_range);
		tv_range2 = (TextView) findViewById(R.id.tv_range2);
		rd_group = (RadioGroup) findViewById(R.id.rb_group);
		ll_canlendar = (LinearLayout) findViewById(R.id.ll_canlendar);
        ll_dilver = (LinearLayout) findViewById(R.id.ll_dilver);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		mCalendarMainLayout = (RelativeLayout) findViewById(R.id.calendar_main);
		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.requestFocus();
		mWebView.setWebChromeClient(new WebChromeClient());
		// Exposes js to page scripts under the name Android; with JavaScript enabled, this is how
		// the page reads the range and type and reports back.
		mWebView.addJavascriptInterface(js, "Android");
		mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setSaveFormData(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
	}
	
	/**
	 * Points calStartDate at the given day, setting the first argument as YEAR and the second as a
	 * 1-based month. DATE is set to 1 before the month changes so that nothing overflows, and the
	 * day is clamped to the month's length, e.g. day 31 with month 2 becomes 28 or 29. The
	 * resulting 0-based month and year are stored for the tap checks.
	 */
	private void updateStartDateForMonth(int month_of_today,int month_of_year,int month_of_day) {
		System.out.println("year:" + month_of_today + " month:" + month_of_year
				+ " day:" + month_of_day);
		calStartDate.set(Calendar.DATE, 1);
		calStartDate.set(Calendar.YEAR, month_of_today);
		calStartDate.set(Calendar.MONTH, month_of_year-1);
		calStartDate.set(Calendar.DATE, Math.min(month_of_day, calStartDate.getActualMaximum(Calendar.DATE)));

		System.out.println("after year:" + calStartDate.get(Calendar.YEAR) + " month:"
				+ calStartDate.get(Calendar.MONTH) + " day:"
				+ calStartDate.get(Calendar.DATE));

		mMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);
		mMonthViewCurrentYear = calStartDate.get(Calendar.YEAR);
	}

	/**
	 * Replaces whatever the calendar container holds with a newly built grid that is full width
	 * and as tall as its content.
	 */
	private void generateContetView(RelativeLayout calendar_main) {
		CreateGirdView();
		RelativeLayout.LayoutParams cv1 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		calendar_main.removeAllViews();
		calendar_main.addView(currentGridView, cv1);

	}

	private void CreateGirdView() {
		// The adapter gets a copy of calStartDate, so later changes to the field reach it only
		// when jumpToMonth calls setCalendar.
		Calendar selectedDate = Calendar.getInstance();
		selectedDate.setTime(calStartDate.getTime());

		currentGridView = new CalendarGridView(appContext, this);
		currentGridAdapter = new CalendarAdapter(this, selectedDate);
		currentGridView.setAdapter(currentGridAdapter);
		currentGridView.setId(CAL_LAYOUT_ID);
		// Touches on the grid go to onTouch and from there to the gesture detector.
		currentGridView.setOnTouchListener(this);
	}

	/**
	 * Resets calStartDate to now when calSelected holds time zero and otherwise to the selected
	 * moment, applying the configured week start in both cases; it also refreshes calToday to now.
	 */
	private Calendar getCalendarStartDate() {
		calToday.setTimeInMillis(System.currentTimeMillis());
		calToday.setFirstDayOfWeek(iFirstDayOfWeek);

		if (calSelected.getTimeInMillis() == 0) {
			calStartDate.setTimeInMillis(System.currentTimeMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		} else {
			calStartDate.setTimeInMillis(calSelected.getTimeInMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		}
		return calStartDate;
	}

	/**
	 * Reads the launch options; missing extras give false for the flags, true for isNeedTitle and
	 * null for the strings. The operator is passed to js here, so initData must already have run.
	 */
	private void getParams_2() {
		Intent intent = getIntent();
		isNeedProgress = intent.getBooleanExtra("isNeedProgress", false);
		isRequestByHelp = intent.getBooleanExtra("isRequestByHelp", false);
		titleContent = intent.getStringExtra("titleContent");
		isNeedTitle = intent.getBooleanExtra("isNeedTitle", true);

		mUrl = intent.getStringExtra("url");
		phoneNum = intent.getStringExtra("phoneNum");
		js.setOpertator(phoneNum);
		System.out.println("webload url :"+ mUrl);
	}

	private String mUrl;

	private String phoneNum;

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Reapplies the calendar visibility for the current mode and picks the WebView cache policy:
	 * normal loading when online, cached content first when offline.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		needShowCalendar(isShowCalendar);
		if (NetworkUtils.isNetworkConnected(context)) {
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

	}

	/**
	 * Builds the title bar: back closes the activity, the title opens the category popup, and the
	 * info image switches between month mode and day mode. Leaving day mode clears checkIndex and
	 * rechecks the button stored in index; entering it only shows the calendar and swaps the icon.
	 * initPopuWindow runs last because it needs the title views set here.
	 */
	private void buildeTitle() {
		titleBuilder = new TitleBarHelper(this);
		mTitleRootView = (RelativeLayout) titleBuilder.getHeaderView();
		tv_title = titleBuilder.getTitleView();
		img_view = titleBuilder.getPresenceImage();
		titleBuilder
				.setBackButton(R.drawable.cceim_ic_return_title, null, new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				})
				.setPresenceImage(null)
				.setTitle(defaultString)
				.setContactNameClick(
						0,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (img_view != null) {
									img_view.setBackgroundResource(R.drawable.calllog_ic_state_down_arrows_s);
								}
								popupWindwShowing();
							}
						})
				.setTitleInfoImage(0, R.drawable.details_btn_month_title, new OnClickListener() {
					@Override
					public void onClick(View v) {

						if (isShowCalendar) {

							isShowCalendar = false;
							needShowCalendar(isShowCalendar);
							checkIndex = -1;
							titleBuilder.setTitleInfoImageResource(R.drawable.details_btn_month_title);
							rd_group.check(index);
							switch (index) {
							case R.id.index1:
								rb_01.setChecked(true);
								break;
							case R.id.index2:
								rb_02.setChecked(true);
								break;
							case R.id.index3:
								rb_03.setChecked(true);
								break;
							case R.id.index4:
								rb_04.setChecked(true);
								break;
							case R.id.index5:
								rb_05.setChecked(true);
								break;
							default:
								break;
							}

						} else {
							isShowCalendar = true;
							needShowCalendar(isShowCalendar);
							titleBuilder.setTitleInfoImageResource(R.drawable.details_btn_day_title);
						}

					}

				});

		initPopuWindow();
	}

	/**
	 * Rebuilds calStartDate as a new Calendar for the given year, 1-based month and day and gives
	 * it to the adapter, first resetting both selection ends to -1 when the end selection is -2.
	 * The day count is read before the adapter gets the calendar, so it is the picked month's
	 * length, e.g. 31 for month 1.
	 */
	int jumpToMonth(int month_month, int month_year, int mont_day) {
		int iMonthViewCurrentMonth = 0;
		calStartDate = Calendar.getInstance();
		updateStartDateForMonth(month_month,month_year,mont_day);

		iMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);
		System.out.println(" jumpToMonth month:" + iMonthViewCurrentMonth);

		if (currentGridAdapter.getEndSelection() == -2) {
			currentGridAdapter.setEndSelection(-1);
			currentGridAdapter.setStartSelection(-1);
		}

		int days = calStartDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		currentGridAdapter.setCalendar(calStartDate);
		currentGridAdapter.notifyDataSetChanged();
		return days;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

	private class GestureListener extends SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// flag is set on every tap, even one that is rejected later.
			flag = true;

			// The tapped cell is found by position and then by the view id pos + 5000; a missing
			// cell, or one without a Date tag, ends the tap.
			int pos = currentGridView.pointToPosition((int) e.getX(),
					(int) e.getY());
			LinearLayout ll = (LinearLayout) currentGridView
					.findViewById(pos + 5000);

			if (ll == null || ll.getTag() == null) {
				Log.i("TEST", "onSingleTapUp -  pos=" + pos);
				return false;
			}
			Date dSelected = (Date) ll.getTag();

			// Days after today are refused with a toast.
			if (currentGridAdapter.compareDates(Calendar.getInstance()
					.getTime(), dSelected) < 0) {
				Toast.makeText(appContext, "请选择今天或者今天以前的日期", Toast.LENGTH_SHORT).show();
				return false;
			}

			// calSelected is updated tentatively; a day from a neighbouring month that the grid
			// also shows restores the previous value and is ignored.
			Date tempDate = calSelected.getTime();
			calSelected.setTime(dSelected);

			if (calSelected.get(Calendar.MONTH) != mMonthViewCurrentMonth) {
				calSelected.setTime(tempDate);
				return false;
			}

			if (calSelected.get(Calendar.YEAR) != mMonthViewCurrentYear) {
				calSelected.setTime(tempDate);
				return false;
			}
			// Records which month the tapped day belongs to and marks that single cell as both the
			// start and the end of the selection.
			checkIndex = index;
			currentGridAdapter.setEndSelection(pos);
			currentGridAdapter.setStartSelection(pos);
			currentGridAdapter.setSelectedCalendar(calSelected);
			currentGridAdapter.notifyDataSetChanged();

            startTime = DateFormatter.formatDate("yyyy-MM-dd", calSelected.getTimeInMillis());
            endTime=startTime;
			// 根据选择的日期进行查询
            String result = startTime.replace("-", "");

			// A single-day range in yyyyMMdd form; mUrl is then fully reloaded, and onPageFinished
			// runs action() with this range.
			js.setStartTime(result);
			js.setEndTime(result);
			currentGridAdapter.notifyDataSetChanged();
            mWebView.loadUrl(mUrl);
			// 显示时间
            String month = calSelected.get(Calendar.MONTH) + "";
			// calSelected holds a 0-based month, so the displayed month comes from the chosen
			// button's 1-based tag_month instead.
			switch (index) {
			case R.id.index1:
				month = rb_01.getTag(R.id.tag_month) + "";
				break;
			case R.id.index2:
				month = rb_02.getTag(R.id.tag_month) + "";
				break;
			case R.id.index3:
				month = rb_03.getTag(R.id.tag_month) + "";
				break;
			case R.id.index4:
				month = rb_04.getTag(R.id.tag_month) + "";
				break;
			case R.id.index5:
				month = rb_05.getTag(R.id.tag_month) + "";
				break;

			default:
				break;
			}
			tv_range.setText(month + "月" + calSelected.get(Calendar.DAY_OF_MONTH) + "日");
			tv_range2.setText(defaultString);
			Log.i("TEST", "onSingleTapUp -  pos=" + pos);
			// Returns false, so the tap is not reported as consumed.
			return false;

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
	}

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int SWIPE_MAX_OFF_PATH = 250;

	/**
	 * Shows or hides the divider, the calendar panel and the grid together; it needs
	 * currentGridView, so it can run only after initCanadar.
	 */
	public void needShowCalendar(boolean isShowCalendar) {
		if (!isShowCalendar) {
            ll_dilver.setVisibility(View.GONE);
            ll_canlendar.setVisibility(View.GONE);
            currentGridView.setVisibility(View.GONE);
		} else {
            ll_dilver.setVisibility(View.VISIBLE);
            ll_canlendar.setVisibility(View.VISIBLE);
            currentGridView.setVisibility(View.VISIBLE);
		}
	}

}
