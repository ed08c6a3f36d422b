/*
 * Shows the help page in a WebView and acts on requests from its JavaScript. onCreate builds the
 * URL, configures the WebView with the JSInterface bridge under the name "Android" and installs
 * the page client. onResume then reloads the page with a cache mode chosen by connectivity.
 * JSInterface posts to handler, which answers token requests through the page's resetToken, shows
 * result dialogs or broadcasts a re-login alarm.
 */
package com.solronix.business.ui.activity;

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
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.User;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.WebLinks;
import com.solronix.business.web.js.JSInterface;

/**
 * 帮助
 */
public class HelpActivity extends BaseActivity {



	private AppVersionStore userDao;
	private JSInterface jsInterface;





	private ProgressBar progressBar;
	/**
	 * Static and public, so it is shared by every instance; while it is false, page starts no
	 * longer show the progress bar.
	 */
	public static Boolean showProgressOnPageStart = true;

	private Context context;
	WebSettings webSettings;
	private String url;
	private TitleBarHelper titleBar;
	private User user;


	private WebView webView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setChildContentView(R.layout.activity_help);
		setDefaultHeadContentView();
		userDao = AppVersionStore.getInstance(getApplicationContext());
		// handler is a field initializer, so it already exists when passed here. jsInterface must
		// be built before initWebView registers it.
		jsInterface = new JSInterface(this.getApplicationContext(), handler);

		initTitleBar();

		initUrl();

		initWebView();

		initWebViewClient();

	}


	@Override
	protected void onResume() {
		super.onResume();



		// context is set in initUrl during onCreate, which always runs before onResume. Online
		// loads use normal caching, and offline loads prefer the cache.
		if(NetworkUtils.isNetworkConnected(context)) {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		}else {

			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		}

		// Reloads the URL on every resume, including the first one right after onCreate's own
		// load.
		webView.loadUrl(url);


	}

	private void initTitleBar() {
		titleBar = new TitleBarHelper(HelpActivity.this);
		titleBar.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}).setTitle("帮助").setContactNameClick(0, new View.OnClickListener(){
			@Override
			public void onClick(View v) {

			}
		});
	}

	private void initUrl() {
		context = getApplicationContext();

		url = ServerEndpoints.buildUrl("/omc/info/help.html",4,1);
	}
	private void initWebView() {
		webView = (WebView) this.findViewById(R.id.help_web);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(false);
		webView.requestFocus();
		webView.setWebChromeClient(new WebChromeClient());
		webView.addJavascriptInterface(jsInterface, "Android");
		// 取得WebView的设置
		webSettings = webView.getSettings();
		// 启用Javascript支持
		webSettings.setJavaScriptEnabled(true);
		// 存入表单数据
		webSettings.setSaveFormData(true);
		//设置加载后自动适合手机大小
		webSettings.setLoadWithOverviewMode(true);
		// 设置排版引擎
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// 缓存
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);


		// The current time is appended only once, so this load and every later onResume load use
		// the same query, e.g. ".../help.html?time=12345".
		url = url + "?time="+System.currentTimeMillis();
		webView.loadUrl(url);

		progressBar = (ProgressBar) findViewById(R.id.help_pb);

		progressBar.setVisibility(View.GONE);
	}

	private void initWebViewClient() {
		webView.setWebViewClient(new WebViewClient() {


			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);


				progressBar.setVisibility(View.GONE);
				// Calls the page's action() after every finished load, including loads of the
				// error page.
				webView.loadUrl("javascript:action()");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Always returns true, so the WebView never navigates by itself: tel: links are
				// ignored, and every other URL goes to WebLinks.follow together with this page's
				// URL.
				if(url != null && url.startsWith("tel:")){
					// 电话链接不在 WebView 中加载
				}else{
					WebLinks.follow(HelpActivity.this, view, url, HelpActivity.this.url);
				}
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url,
									  Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if(showProgressOnPageStart) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error replaces the page with the bundled asset error.html.
				view.loadUrl("file:///android_asset/error.html");
			}
		});
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 7777:

					long timeStamp = System.currentTimeMillis();

					String sign = jsInterface.getTokenByTime(timeStamp);
					String usid = jsInterface.getBase64UserId();

					// Replies with a fresh token built from the current time: with sign S, time
					// 12345 and id U, the page gets resetToken('S','12345','U').
					webView.loadUrl("javascript:resetToken('" + sign + "','" + timeStamp + "','" + usid + "')");

					break;
				case 1:
					String json = (String) msg.obj;

					if (user != null) {
						user.setUpdateTime(System.currentTimeMillis());
						userDao.updateUser(user);
					}


					break;

				case 3000:
					try {

						// arg1 carries the result code and obj the text shown; pressing OK closes
						// the page only when the code is 200.
						int code = msg.arg1;

						Dialog dialog = DialogUtils.createTextDialog(HelpActivity.this, new DialogUtils.DialogCallback() {
							@Override
							public void onInitDialog(Dialog dialog, ViewGroup contentContainer) {

							}

							@Override
							public boolean onOkClick(View v) {
								// 成功则关闭页面
								if(code == 200) {
									finish();


								}
								return true;
							}

							@Override
							public boolean onCancelClick(View v) {
								return false;
							}

							@Override
							public boolean onNeutralClick(View v) {
								return false;
							}
						}, "提示",(String)msg.obj);

						dialog.show();

					}catch (Exception e){
						e.printStackTrace();
					}
					break;

				// Codes 1000, 7000, 9000 and 9011 each broadcast the same alarm action and differ
				// only in the message text.
				case 1000: {
					Intent intent = new Intent();
					intent.setAction("com.solronix.business.broadcast.alarm");
					intent.putExtra("msg","您的帐号在别处登录，请重新登录！");
					appContext.sendBroadcast(intent);
					break;
				}

				case 7000: {
					Intent intent = new Intent();
					intent.setAction("com.solronix.business.broadcast.alarm");
					intent.putExtra("msg","用户不存在，请联系管理员后重新登录！");
					appContext.sendBroadcast(intent);
					break;
				}

				case 9000: {
					Intent intent = new Intent();
					intent.setAction("com.solronix.business.broadcast.alarm");
					intent.putExtra("msg","用户名或密码错误，请重新登录！");
					appContext.sendBroadcast(intent);
					break;
				}

				case 9011: {
					Intent intent = new Intent();
					intent.setAction("com.solronix.business.broadcast.alarm");
					intent.putExtra("msg","登录信息已失效，请重新登录！");
					appContext.sendBroadcast(intent);
					break;
				}


				default:
					break;
			}



		}

	};


}
