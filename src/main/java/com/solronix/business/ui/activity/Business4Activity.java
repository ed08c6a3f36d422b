/*
 * Shows the hand-business page in a WebView for the result chosen in Business3Activity. initData
 * takes the webResult and phoneNum extras from the launching intent and gives them to JSInterface
 * before the page loads. Setup order, cache choice on resume, link routing and most handler codes
 * follow Business3Activity; here code 2000 closes the screen and 4000 opens
 * MainTabFragmentActivity. jsInterface, webView and webSettings are shared state, all created in
 * onCreate.
 */
package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.domain.User;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

public class Business4Activity extends BaseActivity{

	private TitleBarHelper titleBar;
	private WebView webView;
	private Context context;
	private JSInterface jsInterface;
	WebSettings webSettings;
	private String handBusinessUrl;
	private ProgressBar progressBar;
	/**
	 * Static, shared by all instances; onPageStarted checks it before showing the bar.
	 */
	public static Boolean showProgress = true;
	private String phoneNum;
	
    private AppVersionStore userRepository;
	private User user;
	
	/**
	 * Given to JSInterface in onCreate; what selects the action, arg1 is the dialog code, and obj
	 * must be a String wherever it is cast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final int code = msg.arg1;
			switch (msg.what) {
			// These four alarm cases send the same broadcast action and change only the fixed
			// "msg" text.
			case 9000:
				Intent intent9000 = new Intent();
				intent9000.setAction("com.solronix.business.broadcast.alarm");
				intent9000.putExtra("msg", "用户名或密码错误，请重新登录！");
				appContext.sendBroadcast(intent9000);
				break;
			case 9011:
				Intent intent9011 = new Intent();
				intent9011.setAction("com.solronix.business.broadcast.alarm");
				intent9011.putExtra("msg", "登录信息已失效，请重新登录！");
				appContext.sendBroadcast(intent9011);
				break;
			case 7777:
				// One timestamp both produces the token and goes to the page's resetToken, so the
				// two stay consistent.
				long currentTime = System.currentTimeMillis();
				String token = jsInterface.getTokenByTime(currentTime);
				String userId = jsInterface.getBase64UserId();
				Business4Activity.this.webView.loadUrl("javascript:"
						+ "resetToken('" + token + "','" + currentTime + "','"
						+ userId + "')");
				break;
			case 1000:
				Intent intent1000 = new Intent();
				intent1000.setAction("com.solronix.business.broadcast.alarm");
				intent1000.putExtra("msg", "您的帐号在别处登录,请重新登录!");
				appContext.sendBroadcast(intent1000);
				break;
			case 5000:
				// Starts the re-login task and toasts the message text at once.
				new ReLoginTask(appContext).execute("");
				Toast.makeText(appContext, (String)msg.obj, Toast.LENGTH_LONG).show();
				break;
			case 7000:
				Intent intent7000 = new Intent();
				intent7000.setAction("com.solronix.business.broadcast.alarm");
				intent7000.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
				appContext.sendBroadcast(intent7000);
				break;
			case 1://重新记录新的登录信息
    			String userInfo = (String)msg.obj;
    			if (user != null) {
    				user.setUpdateTime(System.currentTimeMillis());
    				userRepository.updateUser(user);
    			}
    			break;
			case 2000:
				// When launched from Business3Activity, closing returns there, and its onResume
				// reloads the list.
				finish();
				break;
			case 3000:
				try {
					DialogUtils.DialogCallback callback = new DialogUtils.DialogCallback() {
						
						@Override
						public void onInitDialog(Dialog dialog, ViewGroup view) {
						}
						
						@Override
						public boolean onOkClick(View view) {
							// Only an arg1 of 200 closes the screen on OK; any other code leaves
							// the activity open.
							if (code == 200) {
								finish();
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
					};
					DialogUtils.createTextDialog(Business4Activity.this, callback, "提示", (String)msg.obj).show();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			case 4000:
				// Starts the main tab screen without calling finish() or setting intent flags.
				Intent intent = new Intent(Business4Activity.this,
						MainTabFragmentActivity.class);
				startActivity(intent);
				break;
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_business4);
        setDefaultHeadContentView();
        userRepository = AppVersionStore.getInstance(getApplicationContext());
        // jsInterface must be created before initData stores the intent values in it and before
        // initViews registers it; initViews must run before setupWebClient because it assigns
        // webView.
        jsInterface = new JSInterface(getApplicationContext(), handler);
        setupTitleBar();
        initData();
        initViews();
        setupWebClient();
    }
	@Override
	protected void onResume() {
		super.onResume();
		// Connected uses normal caching, while offline prefers cached copies; the page is reloaded
		// on every resume, including right after onCreate's first load.
		if (NetworkUtils.isNetworkConnected(context)) {
			webSettings
					.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webSettings
					.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		webView.loadUrl(handBusinessUrl);
	}
    private void setupTitleBar() {
        titleBar = new TitleBarHelper(this);
        titleBar.setBackButton(R.drawable.cceim_ic_return_title,
                null, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                       finish();
                    }
                }).setTitle(getString(R.string.ymeng_package_details_title))
                .setContactNameClick(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
    }

	// 初始化方法
	private void initData() {
		context = getApplicationContext();
		handBusinessUrl = ServerEndpoints.buildUrl("/eas/handBusiness.html", 3, 1);
		Intent intent = getIntent();
		// Either extra is null if the launcher omitted it, and that null is passed to jsInterface
		// unchanged.
		String webResult = intent.getStringExtra("webResult");
		phoneNum = intent.getStringExtra("phoneNum");
		this.jsInterface.setBusiness(webResult);
		this.jsInterface.setPhoneNum(phoneNum);
	}

	// 初始化UI方法
	private void initViews() {
		this.webView = (WebView) findViewById(R.id.business4_web);
		this.webView
				.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.requestFocus();
		this.webView.setWebChromeClient(new WebChromeClient());
		// Exposes jsInterface to the page as "Android"; JavaScript is enabled just below.
		this.webView.addJavascriptInterface(this.jsInterface, "Android");
		this.webSettings = this.webView
				.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings
				.setSaveFormData(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings
				.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		this.webView.loadUrl(handBusinessUrl);
		progressBar = (ProgressBar) findViewById(R.id.business4_pb);
		progressBar.setVisibility(View.GONE);
	}

	// 初始化WebViewClient
	private void setupWebClient() {
		this.webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				// action() is called in the page after each finished load, the asset error page
				// included.
				Business4Activity.this.webView.loadUrl("javascript:action()");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: links are swallowed without dialing or opening anything.
				if (url != null && url.startsWith("tel:")) {
					return true;
				}
				// Same-host http/https pages and bundled assets stay in this WebView; other links
				// go to an ACTION_VIEW intent, and a missing handler is only logged.
				if (url == null || isAppPage(url)) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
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
				if (showProgress) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Swaps in the bundled error page after a load error reported through this
				// callback.
				view.loadUrl("file:///android_asset/error.html");
			}
		});

	}

	private boolean isAppPage(String url) {
		if (url.startsWith("file:///android_asset/")) {
			return true;
		}
		Uri target = Uri.parse(url);
		String baseHost = Uri.parse(handBusinessUrl).getHost();
		String scheme = target.getScheme();
		return baseHost != null && baseHost.equalsIgnoreCase(target.getHost())
				&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
	}
}
