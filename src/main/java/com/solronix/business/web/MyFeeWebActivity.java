/*
 * Shows a fee page, loaded from the "url" extra, under a header with the phone number, the
 * customer type name and a recharge button. The title bar is optional. onCreate reads every extra
 * first, then creates the JSInterface before initUI, because initUI registers it with the WebView.
 * After the client is set, it passes the bridge the phone number. The page script reports back
 * through mHandler, which shows result dialogs, broadcasts login alarms or pushes a fresh token
 * into the page.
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.http.HttpUserDataDomain;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

public class MyFeeWebActivity extends BaseActivity {
	private Button btn_recharge;

	private ProgressBar progressBar = null;

	WebSettings mWebSettings = null;
	WebView mWebView = null;
	private RelativeLayout im_header_layout;

	private TextView tv_userid, tv_username;
	String mUrl = null;
	private JSInterface js;
	private boolean isNeedTitle;

	private Context context;
	private String titleContent = "";

	/**
	 * 是否显示进度条
	 */
	public static Boolean isNeedProgress = true;

	/**
	 * 是否根据帮助进入详情
	 */
	private static Boolean isRequestByHelp = false;

	/**
	 * 手机号码
	 */
	private String phoneNum;
	private AppVersionStore mDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setChildContentView(R.layout.activity_my_fee_web);
		setDefaultHeadContentView();
		context=this.getApplicationContext();
		getParams_2();
		js=new JSInterface(getApplicationContext(), mHandler);
		mDao = AppVersionStore.getInstance(getApplicationContext());
		initUI();
		setWebviewClient();
		// Bridge setup runs after initUI and setWebviewClient, so the first page load starts
		// before the operator number is handed to the bridge.
		js.getToken();
		js.setOpertator(phoneNum);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-evaluated on each resume: online uses normal caching, offline prefers cached copies.
		if (NetworkUtils.isNetworkConnected(context)) {
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//无网络时优先读取本地缓存
		}
		// mUrl is reloaded as given, with no cache-busting suffix, so whether a fresh copy is
		// fetched depends on the cache mode set above.
		mWebView.loadUrl(mUrl);
	}

	private void initUI() {
		im_header_layout = (RelativeLayout) findViewById(R.id.im_header_layout);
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
		btn_recharge = (Button) findViewById(R.id.btn_recharge);
		btn_recharge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// by name: RechargeFeeActivity joins the build with the recharge screens
				Intent intent = new Intent().setClassName(getApplicationContext(),
						"com.solronix.business.ui.activity.RechargeFeeActivity");
				// The recharge screen is started on top; this activity stays and reloads its page
				// in onResume when the user returns.
				startActivity(intent);
			}
		});
		tv_userid = (TextView) findViewById(R.id.tv_useid);
		tv_username = (TextView) findViewById(R.id.tv_usename);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		if (isRequestByHelp) {
			im_header_layout.setVisibility(View.GONE);
		}
		// The title bar is built only when isNeedTitle is true, which is the default when the
		// extra is missing.
		if (isNeedTitle) {
			buildeTitle();
		}

		// Shows the phone number from the intent; a missing extra leaves the field empty.
		tv_userid.setText(phoneNum);
		HttpUserDataDomain httpUserDataDomain = (HttpUserDataDomain) getIntent()
				.getSerializableExtra("userData");
		// The "userData" extra is optional; without it the name field keeps its layout text.
		if (httpUserDataDomain != null) {
			tv_username.setText(httpUserDataDomain.getCustomerTypeName());
		}
	}

	private void buildeTitle(){
		TitleBarHelper title=new TitleBarHelper(this);
		// The title's back button finishes directly, unlike pages that delegate back navigation to
		// the script.
		title.setBackButton(R.drawable.cceim_ic_return_title, null, new
				View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Closes without asking the page, so any unsaved page state is discarded.
						finish();
					}
				}).setTitle(titleContent).setContactNameClick(0, new View
				.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}


	private void setWebviewClient() {
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				// action is called with no argument after every finished load, including the
				// bundled error page.
				mWebView.loadUrl("javascript:action()");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: 链接不在页面内打开
				if (url != null && !url.startsWith("tel:")) {
					// Only links on the same host as the intent URL are followed inside this view.
					// Returning true drops every other link, tel: ones included.
					if (WebLinks.isSameHost(url, mUrl)) {
						view.loadUrl(url);
					}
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
				// Read on each page start, so it reflects whichever instance last wrote the static
				// flag.
				if (isNeedProgress)
					progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {

				super.onReceivedError(view, errorCode, description, failingUrl);
				// The error page replaces the failed URL; the next resume requests mUrl again.
				view.loadUrl("file:///android_asset/error.html");
			}
		});

	}

	private void getParams_2(){
		Intent intent=getIntent();
		mUrl = intent.getStringExtra("url");
		isNeedProgress = intent.getBooleanExtra("isNeedProgress",false);
		isRequestByHelp = intent.getBooleanExtra("isRequestByHelp",false);
		// A missing extra sets titleContent to null, replacing the empty-string default before the
		// title is built.
		titleContent = intent.getStringExtra("titleContent");
		isNeedTitle = intent.getBooleanExtra("isNeedTitle",true);
		phoneNum=intent.getStringExtra("phoneNum");
	}


	/**
	 * Handles the same bridge codes as the other web screens, except that 2000 and 5000 fall
	 * through to the default branch and are ignored.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 3000:
					final int code = msg.arg1;
					try {
						DialogUtils.createTextDialog(MyFeeWebActivity.this, new DialogUtils.DialogCallback() {
							@Override
							public void onInitDialog(Dialog dialog, ViewGroup view) {

							}

							@Override
							public boolean onOkClick(View view) {
								// A result code of 200 closes the page after OK; any other code
								// only dismisses the dialog.
								if (code == 200) {
									MyFeeWebActivity.this.finish();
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
					// Token and time come from one timestamp, so resetToken receives values that
					// belong together.
					String token =js.getTokenByTime(time);
					String encodeUserId=js.getBase64UserId();
					mWebView.loadUrl("javascript:resetToken('"
							+token +"','"+time +"','"+encodeUserId+"')");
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
