/*
 * Shows the web page named by the intent's "url" under a title bar. A JSInterface, given the
 * "phoneNum" extra through setOpertator and posting to mHandler, is exposed to the page as
 * "Android". Every finished page load calls the page's action(). mHandler shows a prompt that
 * closes the activity on OK when arg1 is 200, pushes a fresh token into the page, or broadcasts
 * session alerts. The cache mode follows connectivity, and the page is reloaded on every resume.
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

import com.solronix.business.R;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

public class CheckUserInfoWeb extends BaseActivity {
	private JSInterface js;
	private Context context;
	private ProgressBar progressBar = null;
	WebSettings mWebSettings = null;
	WebView mWebView = null;
	String mUrl = null;
	/**
	 * The "" default is overwritten in getParams_2, and getStringExtra returns null when the extra
	 * is missing.
	 */
	private String titleContent = "";
	private String phoneNum;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setChildContentView(R.layout.activity_my_info_web);
		setDefaultHeadContentView();
		context = this.getApplicationContext();
		getParams_2();
		// Runs after getParams_2 because the title text is read there; initUI likewise needs mUrl
		// and phoneNum, and setWebviewClient needs the mWebView that initUI assigns.
		buildeTitle();
		initUI();
		setWebviewClient();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Online uses normal caching, offline prefers the cache. The page is then requested again
		// on every resume, including the first one right after onCreate has already loaded it.
		if (NetworkUtils.isNetworkConnected(context)) {
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		mWebView.loadUrl(mUrl);
	}

	private void initUI() {
		// mHandler is a field initializer, so it already exists here. The operator is set before
		// the interface is exposed and the page is loaded.
		js = new JSInterface(getApplicationContext(), mHandler);
		js.setOpertator(phoneNum);
		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.requestFocus();
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(js, "Android");
		mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setSaveFormData(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		mWebView.loadUrl(mUrl);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
	}

	private void buildeTitle() {
		new TitleBarHelper(this).setBackButton(Integer.valueOf(R.drawable.cceim_ic_return_title), null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}).setTitle(titleContent).setContactNameClick(Integer.valueOf(0), new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
	}

	private void setWebviewClient() {
		mWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				// Unlike AgencyRechargeWeb, action() is called with no arguments.
				mWebView.loadUrl("javascript:action()");
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith("tel:")) {
				} else {
					// tel: links do nothing, and everything else goes through WebLinks.follow with
					// mUrl as the base. Returning true stops the WebView from loading the URL
					// itself.
					WebLinks.follow(CheckUserInfoWeb.this, view, url, mUrl);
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
				// The bar is shown on every page start; there is no isNeedProgress check here.
				progressBar.setVisibility(View.VISIBLE);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// A load error swaps in the bundled error page.
				view.loadUrl("file:///android_asset/error.html");
			}
		});
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 3000:
					try {
						// Copied into a final local so the OK callback can test it later. Only 200
						// closes the activity; any other code leaves the screen open.
						final int code = msg.arg1;
						DialogUtils.createTextDialog(CheckUserInfoWeb.this, new DialogUtils.DialogCallback() {
							@Override
							public void onInitDialog(Dialog dialog, ViewGroup dialogView) {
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
						}, "提示", (String) msg.obj).show();
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				case 7777:
					// The same time value both derives the token and is passed to resetToken, so
					// the page gets a matching pair.
					long time = System.currentTimeMillis();
					String token = js.getTokenByTime(time);
					String userId = js.getBase64UserId();
					mWebView.loadUrl("javascript:resetToken('"+token+"','"+time+"','"+userId+"')");
					break;
				// Cases 1000, 7000, 9011 and 9000 send the same broadcast action with different
				// text in "msg". There is no default branch, so other codes are ignored.
				case 1000:
					//发送广播，提示用户帐号在别处登录
					Intent intentLoginOther = new Intent();
					intentLoginOther.setAction("com.solronix.business.broadcast.alarm");
					intentLoginOther.putExtra("msg", "您的帐号在别处登录，请重新登录！");
					appContext.sendBroadcast(intentLoginOther);
					break;
				case 7000:
					Intent intentUserNO = new Intent();
					intentUserNO.setAction("com.solronix.business.broadcast.alarm");
					intentUserNO.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
					appContext.sendBroadcast(intentUserNO);
					break;
				case 9011:
					//发送广播，提示登录信息已失效
					Intent intentBecomeInvalid = new Intent();
					intentBecomeInvalid.setAction("com.solronix.business.broadcast.alarm");
					intentBecomeInvalid.putExtra("msg", "登录信息已失效，请重新登录！");
					appContext.sendBroadcast(intentBecomeInvalid);
					break;
				case 9000:
					Intent intentPasswordError = new Intent();
					intentPasswordError.setAction("com.solronix.business.broadcast.alarm");
					intentPasswordError.putExtra("msg", "用户名或密码错误，请重新登录！");
					appContext.sendBroadcast(intentPasswordError);
					break;
			}
		}
	};

	private void getParams_2() {
		Intent intent = getIntent();
		mUrl = intent.getStringExtra("url");
		titleContent = intent.getStringExtra("titleContent");
		phoneNum = intent.getStringExtra("phoneNum");
	}
}
