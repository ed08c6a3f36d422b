/*
 * Shows the version-history page in a WebView and lets the page's script talk back to the activity
 * through a JSInterface registered as "Android". onCreate runs getParams_2, then initUI, then
 * initTitle, then setWebviewClient. getParams_2 must come first, since initUI appends to mUrl and
 * loads it; initUI must precede the other two, which use mWebView. Each finished page is handed
 * the "type" extra. The bridge posts codes to mHandler, which shows dialogs, broadcasts login
 * alarms, refreshes the page token, closes the activity or starts a re-login.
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
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

/**
 * 新功能介绍界面
 */
public class HistoryVersionWebActivity extends BaseActivity {

	private ProgressBar progressBar = null;

	WebSettings mWebSettings = null;
	WebView mWebView = null;
	String mUrl = null;
	private JSInterface js;
	private Context context;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setChildContentView(R.layout.activity_my_info_web);
		setDefaultHeadContentView();
		// The application context is kept for network checks and re-login; dialogs use the
		// activity itself.
		context=this.getApplicationContext();
		getParams_2();
		initUI();
		initTitle();
		setWebviewClient();
	}

	private void initTitle() {
		TitleBarHelper title=new TitleBarHelper(this);
		title.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button never finishes the activity itself; it only asks the page script
				// to step back.
				mWebView.loadUrl("javascript:historyBack()");
			}
		}).setTitle("历史版本介绍").setContactNameClick(0,null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The cache mode is chosen on every resume, so a connection lost while paused switches the
		// next load to the local cache.
		if (NetworkUtils.isNetworkConnected(context)) {
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//无网络时优先读取本地缓存
		}
		// onResume follows onCreate, so on first start the page is requested twice: once by initUI
		// and once here.
		mWebView.loadUrl(mUrl);
	}

	private void initUI() {
		// The JS bridge gets mHandler, so its callbacks reach the UI-thread switch below rather
		// than touching views directly.
		js=new JSInterface(getApplicationContext(), mHandler);
		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.requestFocus();
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(js,"Android");
		mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setSaveFormData(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// The timestamp is added only once per instance, e.g. "...all_android.html?time=12345".
		// Every later reload in onResume repeats that same query, and same-host checks compare
		// against this value.
		mUrl = mUrl +"?time=" +System.currentTimeMillis();
		mWebView.loadUrl(mUrl);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
	}

	private void setWebviewClient() {
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				// type is pasted into the script as it is, so "2" gives action(2) and a missing
				// extra gives action(null).
				mWebView.loadUrl("javascript:action(" + type + ")");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: 链接不在页面内打开
				if (url != null && !url.startsWith("tel:") && WebLinks.isSameHost(url, mUrl)) {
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
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {

				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error replaces the page with the bundled error page, which then becomes
				// the current page.
				view.loadUrl("file:///android_asset/error.html");
			}
		});
	}

	private void getParams_2(){
		mUrl= ServerEndpoints.buildUrl("/omc/versionDoc/all_android.html",4,1);
		LogHelper.log("History Version New Funtion Introduction Url:" + mUrl);

		type=getIntent().getStringExtra("type");
	}

	/**
	 * Created during field initialisation on the main thread, so it handles messages on the main
	 * looper.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 3000:
					// Copied to a final local so the dialog callback can still test it after msg
					// is recycled.
					final int code = msg.arg1;
					try {
						DialogUtils.createTextDialog(HistoryVersionWebActivity.this, new DialogUtils.DialogCallback() {
							@Override
							public void onInitDialog(Dialog dialog, ViewGroup view) {

							}

							@Override
							public boolean onOkClick(View view) {
								// Only a result code of 200 closes the activity; any other code
								// just dismisses the dialog.
								if (code == 200) {
									HistoryVersionWebActivity.this.finish();
								}
								return true;
							}

							@Override
							public boolean onNeutralClick(View view) {
								return false;
							}

							@Override
							public boolean onCancelClick(View view) {
								return false;
							}
						}, "提示", (String) msg.obj).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 9000:
					// Login failures are reported app-wide through the same broadcast action, with
					// a message asking the user to log in again.
					Intent intent2 = new Intent();
					intent2.setAction("com.solronix.business.broadcast.alarm");
					intent2.putExtra("msg", "用户名或密码错误，请重新登录！");
					appContext.sendBroadcast(intent2);
					break;
				case 7000:
					Intent intent3 = new Intent();
					intent3.setAction("com.solronix.business.broadcast.alarm");
					intent3.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
					appContext.sendBroadcast(intent3);
					break;
				case 9011:
					Intent intent5 = new Intent();
					intent5.setAction("com.solronix.business.broadcast.alarm");
					intent5.putExtra("msg", "登录信息已失效，请重新登录！");
					appContext.sendBroadcast(intent5);
					break;
				case 7777:
					//刷新页面中的token
					long time = System.currentTimeMillis();
					// The token is derived from the same time value that is sent to resetToken, so
					// the page receives a matching pair.
					String token =js.getTokenByTime(time);
					String encodeUserId=js.getBase64UserId();
					mWebView.loadUrl("javascript:resetToken('"
							+token +"','"+time +"','"+encodeUserId+"')");
					break;
				case 2000:
					//关闭该页面
					HistoryVersionWebActivity.this.finish();
					break;
				case  5000:
					// Re-login runs only when saved registration info exists; otherwise the
					// message is ignored and no toast is shown.
					if (RegistrationStore.getInfo(context) != null) {
						ReLoginTask task=new ReLoginTask(context);
						task.execute("");
						Toast.makeText(context, (String)msg.obj, Toast.LENGTH_LONG).show();
					}
					break;
				case 1000:
					Intent intent = new Intent();
					intent.setAction("com.solronix.business.broadcast.alarm");
					intent.putExtra("msg", "您的帐号在别处登录，请重新登录！");
					appContext.sendBroadcast(intent);
					break;
				default:
					break;
			}
		}
	};
}
