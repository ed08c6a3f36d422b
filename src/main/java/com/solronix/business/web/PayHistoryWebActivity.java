/*
 * Shows a five-month history of bills in a WebView, letting the user pick a month with radio
 * buttons and passing that month's date range to the page through a JavaScript bridge. onCreate
 * builds the bridge, reads the Intent extras, finds the views and installs the WebViewClient, in
 * that order. Each onResume then rebuilds the five month tabs from the creation time, sets the
 * first tab's range on the bridge and loads mUrl. A tab change pushes that tab's start and end
 * dates into the same bridge object and reloads the page. The Handler shown is passed to the
 * bridge and reacts to numeric codes with broadcasts, a dialog or a token refresh.
 */
package com.solronix.business.web;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.tools.DateFormatter;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

/**
 * 历史缴费记录。
 */

public class PayHistoryWebActivity extends BaseActivity {
	/**
	 * Bridge object that both the page (as "Android") and the tab listener use; the start and end
	 * times set on it are what the reloaded page gets through the bridge.
	 */
	private JSInterface js;

	private ProgressBar progressBar = null;
	WebSettings mWebSettings = null;
	WebView mWebView = null;
	/**
	 * Page address from the "url" extra; it is also the host reference that
	 * shouldOverrideUrlLoading compares followed links against.
	 */
	String mUrl = null;
	private boolean isNeedProgress, isNeedTitle;
	// 标题
	String titleContent;

	private boolean isRequestByHelp;

	TextView tv_info;
	private RadioButton rb_01, rb_02, rb_03, rb_04, rb_05;
	RadioGroup rd_group;
	private Context context;

	private AppVersionStore mDao;

	/**
	 * Handler given to JSInterface in initData, so codes sent through it arrive here on the main
	 * thread; codes with no case below are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// This code and 7000, 9000 and 1000 below all send the same alarm broadcast
				// action, differing only in the "msg" text asking the user to log in again.
				case 9011:
					Intent intent = new Intent();
					intent.setAction("com.solronix.business.broadcast.alarm");
					intent.putExtra("msg", "登录信息已失效，请重新登录！");
					appContext.sendBroadcast(intent);
					break;
				case 7000:
					Intent intent2 = new Intent();
					intent2.setAction("com.solronix.business.broadcast.alarm");
					intent2.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
					appContext.sendBroadcast(intent2);
					break;
				case 9000:
					Intent intent3 = new Intent();
					intent3.setAction("com.solronix.business.broadcast.alarm");
					intent3.putExtra("msg", "用户名或密码错误，请重新登录！");
					appContext.sendBroadcast(intent3);
					break;
				// msg.arg1 is copied into a final local so the dialog callback can read it after
				// the Message has been handled; msg.obj must be a String or the cast throws and is
				// caught below.
				case 3000:
					final int code = msg.arg1;
					try {
						DialogUtils.createTextDialog(PayHistoryWebActivity.this, new DialogUtils.DialogCallback() {
							@Override public void onInitDialog(Dialog dialog, ViewGroup contentView) { }

							@Override public boolean onOkClick(View view) {
								// Only an arg1 of 200 closes the activity on OK; any other code
								// just leaves the dialog result as returned, with the page still
								// open.
								if (code == 200) {
									finish();// 200 才能结束界面
								}
								return true;
							}

							@Override public boolean onCancelClick(View view) { return false; }

							@Override public boolean onNeutralClick(View view) { return false; }
						}, "提示", (String) msg.obj).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Builds a fresh token from the current millisecond time and hands token, time and
				// encoded user id to the page's resetToken function; the time string goes along so
				// the page uses the same value the token was derived from.
				case 7777:
					long time = System.currentTimeMillis();
					String token = js.getTokenByTime(time);
					String base64UserId = js.getBase64UserId();
					mWebView.loadUrl("javascript:resetToken('" + token + "','" + time + "','" + base64UserId + "')");
					break;
				case 1000:
					Intent intent4 = new Intent();
					intent4.setAction("com.solronix.business.broadcast.alarm");
					intent4.putExtra("msg", "您的帐号在别处登录，请重新登录！");
					appContext.sendBroadcast(intent4);
					break;
			}
		}
	};
	String year;
	String month;
	String day;


	/**
	 * The order matters: initData must create js and nowTime before initUI registers js on the
	 * WebView, and setWebviewClient needs mWebView, which initUI finds; the first page load waits
	 * until onResume.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setChildContentView(R.layout.activity_history_bill_web);
		setDefaultHeadContentView();// 设置默认的头部
		initData();//初始化数据
		getParams_2();//获取传过来的参数
		initUI();    //初始化UI
		setWebviewClient();
	}

	private void setWebviewClient() {
		mWebView.setWebViewClient(new WebViewClient() {
			@Override public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				//加载完毕后
				progressBar.setVisibility(View.GONE);
				// Once any page finishes loading, the page's action() function is called, so every
				// reload after a tab change runs it again.
				mWebView.loadUrl("javascript:action()");
			}

			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: 链接不在页面内加载
				if (url == null || !url.startsWith("tel:")) {
					if (WebLinks.isSameHost(url, mUrl)) {
						view.loadUrl(url);
					}
				}
				return true;
			}

			@Override public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				//打开progress
				if (isNeedProgress) {
					// The progress bar is shown only when the "isNeedProgress" extra was true;
					// onPageFinished hides it either way.
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error replaces the view's content with the bundled asset error page.
				view.loadUrl("file:///android_asset/error.html");
			}
		});
	}


	/**
	 * Uses the application context for the bridge and store so they do not hold this activity.
	 */
	private void initData() {
		context = getApplicationContext();
		//传递手机号码
		js = new JSInterface(getApplicationContext(), mHandler);
		// The "phoneNum" extra is passed to the bridge; if the extra is absent the value passed is
		// null.
		js.setOpertator(getIntent().getStringExtra("phoneNum"));

		mDao = AppVersionStore.getInstance(getApplicationContext());
		// Fixed once per activity instance, so the month tabs keep the creation month even if
		// onResume runs again in a later month.
		nowTime = System.currentTimeMillis();
	}

	// 初始化
	private void initUI() {
		rb_01 = (RadioButton) findViewById(R.id.rb_01);
		rb_02 = (RadioButton) findViewById(R.id.rb_02);
		rb_03 = (RadioButton) findViewById(R.id.rb_03);
		rb_04 = (RadioButton) findViewById(R.id.rb_04);
		rb_05 = (RadioButton) findViewById(R.id.rb_05);
		rd_group = (RadioGroup) findViewById(R.id.rb_group);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		tv_info = (TextView) findViewById(R.id.tv_info);
		mWebView = (WebView) this.findViewById(R.id.webView1);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.requestFocus();
		mWebView.setWebChromeClient(new WebChromeClient());
		// Exposes js to page scripts under the name "Android"; JavaScript is enabled just below so
		// the page can call it.
		mWebView.addJavascriptInterface(js, "Android");
		mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setSaveFormData(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
	}


	/**
	 * 获取Intent传递的参数
	 */
	private void getParams_2() {
		// Missing boolean extras fall back to false, except isNeedTitle, which defaults to true.
		Intent intent = getIntent();
		mUrl = intent.getStringExtra("url");
		isNeedProgress = intent.getBooleanExtra("isNeedProgress", false);
		isRequestByHelp = intent.getBooleanExtra("isRequestByHelp", false);
		titleContent = intent.getStringExtra("titleContent");
		isNeedTitle = intent.getBooleanExtra("isNeedTitle", true);
		mUrl = intent.getStringExtra("url");
		System.out.println("webload url :" + mUrl);
	}


	@Override protected void onRestart() {
		super.onRestart();
	}

	String timeResult;

	private Long nowTime;

	/**
	 * Rebuilds the tabs each time the activity comes to the front; year and month are stepped back
	 * one month per tab, and each tab stores yyyyMM01 as tag_first and the first day of the next
	 * month as tag_second.
	 */
	@Override protected void onResume() {
		super.onResume();
		// Splitting "yyyy-MM-dd" gives zero-padded parts, e.g. nowTime on 2024-03-15 gives year
		// "2024" and month "03".
		timeResult = DateFormatter.formatDate("yyyy-MM-dd", nowTime);
		String[] times = timeResult.split("-");
		year = times[0];

		month = times[1];
		day = "01";
		rb_01.setText(month + "月\n" + year);
		rb_01.setTextColor(getResources().getColor(R.color.highlight_text_color));
		rb_01.setChecked(true);
		// The plain tag is also set because the info text after loading reads rb_01.getTag()
		// rather than tag_first.
		rb_01.setTag(year + month + day);
		rb_01.setTag(R.id.tag_first, year + month + day);
		String endtm = "" + (Integer.parseInt(month) + 1);
		String endyear = year;
		// Month 12 wraps the end date to January of the next year: 12 + 1 = 13 > 12, so endtm = 12
		// - 11 = 1 and the end year goes up by one, giving e.g. "20240101" for December 2023.
		if (Integer.parseInt(month) + 1 > 12) { // 超过12月
			endtm = "" + (Integer.parseInt(month) - 11);
			endyear = "" + (Integer.parseInt(year) + 1);
		}
		rb_01.setTag(R.id.tag_second, endyear + (endtm.length() == 1 ? ("0" + endtm) : endtm) + day);
		// January is turned into month "13" of the previous year so the step below yields "12";
		// this runs after rb_01's tags are set, so the first tab keeps the current year.
		if (Integer.parseInt(month) == 1) {
			year = "" + (Integer.parseInt(year) - 1);
			month = 13 + "";
		}
		// The bridge gets the first tab's range before the load at the end of this method, since
		// rb_01 is checked by default.
		js.setStartTime((String) rb_01.getTag(R.id.tag_first));
		js.setEndTime((String) rb_01.getTag(R.id.tag_second));

		// Values up to 10 drop to one digit after subtracting 1, so a "0" is prefixed; e.g. March
		// 2024 gives tabs 202403, 202402, 202401, 202312 and 202311, with rb_04 ending at
		// 20240101.
		if (Integer.parseInt(month) <= 10) {
			month = "0" + (Integer.parseInt(month) - 1);
		} else {
			month = "" + (Integer.parseInt(month) - 1);
		}
		rb_02.setText(month + "月\n" + year);
		rb_02.setTag(R.id.tag_first, year + month + day);
		String endtm2 = "" + (Integer.parseInt(month) + 1);
		String endyear2 = year;
		if (Integer.parseInt(month) + 1 > 12) { // 超过12月
			endtm2 = "" + (Integer.parseInt(month) - 11);
			endyear2 = "" + (Integer.parseInt(year) + 1);
		}
		rb_02.setTag(R.id.tag_second, endyear2 + (endtm2.length() == 1 ? ("0" + endtm2) : endtm2) + day);
		if (Integer.parseInt(month) == 1) {
			year = "" + (Integer.parseInt(year) - 1);
			month = 13 + "";
		}

		if (Integer.parseInt(month) <= 10) {
			month = "0" + (Integer.parseInt(month) - 1);
		} else {
			month = "" + (Integer.parseInt(month) - 1);
		}
		rb_03.setText(month + "月\n" + year);
		rb_03.setTag(R.id.tag_first, year + month + day);
		String endtm3 = "" + (Integer.parseInt(month) + 1);
		String endyear3 = year;
		if (Integer.parseInt(month) + 1 > 12) { // 超过12月
			endtm3 = "" + (Integer.parseInt(month) - 11);
			endyear3 = "" + (Integer.parseInt(year) + 1);
		}
		rb_03.setTag(R.id.tag_second, endyear3 + (endtm3.length() == 1 ? ("0" + endtm3) : endtm3) + day);
		if (Integer.parseInt(month) == 1) {
			year = "" + (Integer.parseInt(year) - 1);
			month = 13 + "";
		}

		if (Integer.parseInt(month) <= 10) {
			month = "0" + (Integer.parseInt(month) - 1);
		} else {
			month = "" + (Integer.parseInt(month) - 1);
		}
		rb_04.setText(month + "月\n" + year);
		rb_04.setTag(R.id.tag_first, year + month + day);
		String endtm4 = "" + (Integer.parseInt(month) + 1);
		String endyear4 = year;
		if (Integer.parseInt(month) + 1 > 12) { // 超过12月
			endtm4 = "" + (Integer.parseInt(month) - 11);
			endyear4 = "" + (Integer.parseInt(year) + 1);
		}
		rb_04.setTag(R.id.tag_second, endyear4 + (endtm4.length() == 1 ? ("0" + endtm4) : endtm4) + day);
		if (Integer.parseInt(month) == 1) {
			year = "" + (Integer.parseInt(year) - 1);
			month = 13 + "";
		}

		if (Integer.parseInt(month) <= 10) {
			month = "0" + (Integer.parseInt(month) - 1);
		} else {
			month = "" + (Integer.parseInt(month) - 1);
		}
		rb_05.setText(month + "月\n" + year);
		rb_05.setTag(R.id.tag_first, year + month + day);
		String endtm5 = "" + (Integer.parseInt(month) + 1);
		String endyear5 = year;
		if (Integer.parseInt(month) + 1 > 12) { // 超过12月
			endtm5 = "" + (Integer.parseInt(month) - 11);
			endyear5 = "" + (Integer.parseInt(year) + 1);
		}
		rb_05.setTag(R.id.tag_second, endyear5 + (endtm5.length() == 1 ? ("0" + endtm5) : endtm5) + day);
		if (Integer.parseInt(month) == 1) {
			year = "" + (Integer.parseInt(year) - 1);
			month = 13 + "";
		}
		buildeTitle();
		// With no network the WebView falls back to cached content before going to the network;
		// online it uses normal cache rules.
		if (NetworkUtils.isNetworkConnected(context)) {
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		mWebView.loadUrl(mUrl);


		// Characters 4 to 6 of the yyyyMMdd tag are the two month digits, which fill the info
		// text's format string.
		tv_info.setText(String.format(getResources().getString(R.string.poffice_history_pay_info), ((String) rb_01.getTag()).substring(4, 6)));

		// Set again on every resume, replacing the previous listener; each case sets the tab's
		// range on js before reloading mUrl, so the page reads the new range, then highlights that
		// tab and resets the others' colour.
		rd_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.rb_01:
						js.setStartTime((String) rb_01.getTag(R.id.tag_first));
						js.setEndTime((String) rb_01.getTag(R.id.tag_second));
						mWebView.loadUrl(mUrl);
						tv_info.setText(String.format(getResources().getString(R.string.poffice_history_pay_info), ((String) rb_01.getTag(R.id.tag_first)).substring(4, 6)));
						rb_01.setTextColor(getResources().getColor(R.color.highlight_text_color));
						rb_02.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_03.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_04.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_05.setTextColor(getResources().getColor(R.color.default_text_color));
						break;
					case R.id.rb_02:
						js.setStartTime((String) rb_02.getTag(R.id.tag_first));
						js.setEndTime((String) rb_02.getTag(R.id.tag_second));
						mWebView.loadUrl(mUrl);
						tv_info.setText(String.format(getResources().getString(R.string.poffice_history_pay_info), ((String) rb_02.getTag(R.id.tag_first)).substring(4, 6)));
						rb_02.setTextColor(getResources().getColor(R.color.highlight_text_color));
						rb_01.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_03.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_04.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_05.setTextColor(getResources().getColor(R.color.default_text_color));
						break;
					case R.id.rb_03:
						js.setStartTime((String) rb_03.getTag(R.id.tag_first));
						js.setEndTime((String) rb_03.getTag(R.id.tag_second));
						mWebView.loadUrl(mUrl);
						tv_info.setText(String.format(getResources().getString(R.string.poffice_history_pay_info), ((String) rb_03.getTag(R.id.tag_first)).substring(4, 6)));
						rb_03.setTextColor(getResources().getColor(R.color.highlight_text_color));
						rb_02.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_01.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_04.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_05.setTextColor(getResources().getColor(R.color.default_text_color));
						break;
					case R.id.rb_04:
						js.setStartTime((String) rb_04.getTag(R.id.tag_first));
						js.setEndTime((String) rb_04.getTag(R.id.tag_second));
						mWebView.loadUrl(mUrl);
						tv_info.setText(String.format(getResources().getString(R.string.poffice_history_pay_info), ((String) rb_04.getTag(R.id.tag_first)).substring(4, 6)));
						rb_04.setTextColor(getResources().getColor(R.color.highlight_text_color));
						rb_02.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_03.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_01.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_05.setTextColor(getResources().getColor(R.color.default_text_color));
						break;
					case R.id.rb_05:
						js.setStartTime((String) rb_05.getTag(R.id.tag_first));
						js.setEndTime((String) rb_05.getTag(R.id.tag_second));
						mWebView.loadUrl(mUrl);
						tv_info.setText(String.format(getResources().getString(R.string.poffice_history_pay_info), ((String) rb_05.getTag(R.id.tag_first)).substring(4, 6)));
						rb_05.setTextColor(getResources().getColor(R.color.highlight_text_color));
						rb_02.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_03.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_04.setTextColor(getResources().getColor(R.color.default_text_color));
						rb_01.setTextColor(getResources().getColor(R.color.default_text_color));
						break;
				}
			}
		});
	}

	/**
	 * The back button closes the activity, and the title text comes from the "titleContent" extra,
	 * which may be null if it was not passed.
	 */
	private void buildeTitle() {
		new TitleBarHelper(this)
				.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//返回
						finish();
					}
				})
				.setTitle(titleContent)
				.setContactNameClick(0, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
	}
}
