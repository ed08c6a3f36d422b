/*
 * Hosts a WebView that shows the package list page, with three tabs that choose a query type for
 * it. onCreate builds a JSInterface around the handler, stores the intent's phoneNum in it, wires
 * views and settings, and installs the WebViewClient. onResume reloads the page under a cache mode
 * chosen from connectivity. The handler turns message codes into alarm broadcasts, a token refresh
 * in the page, a re-login, a dialog or a jump to Business4Activity. Tab clicks, the handler and
 * both page loads share jsInterface and webView.
 */
package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.domain.User;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

public class Business3Activity extends BaseActivity implements
		View.OnClickListener {

	private TitleBarHelper titleBar;
	private WebView webView;
	private Context context;
	private JSInterface jsInterface;
	private String packageListUrl;
	/**
	 * Set in initViews and read again in onResume, so onResume depends on onCreate having run
	 * initViews first.
	 */
	WebSettings webSettings;
	private ProgressBar progressBar;
	private String phoneNum;
	private RelativeLayout tabLayout1;
	private RelativeLayout tabLayout2;
	private RelativeLayout tabLayout3;
	private View indicatorView1;
	private View indicatorView2;
	private View indicatorView3;
	private TextView tabText1;
	private TextView tabText2;
	private TextView tabText3;
	/**
	 * Static, so one value governs the progress bar of every instance; onPageStarted shows the bar
	 * only while it is true.
	 */
	public static Boolean showProgress = true;
	
    private AppVersionStore userRepository;
	private User user;
   
	/**
	 * Handed to JSInterface in onCreate; msg.what picks the action, msg.arg1 is the code the 3000
	 * dialog checks, and msg.obj must be a String wherever it is cast here or the cast throws.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final int code = msg.arg1;
			switch (msg.what) {
			// Codes 9000, 9011, 1000 and 7000 send the same alarm broadcast action and differ only
			// in the fixed text under the "msg" extra.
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
				// One millisecond value both seeds the token and is passed to the page, so token
				// and time stay in step; resetToken receives three quoted string arguments.
				long currentTime = System.currentTimeMillis();
				String token = jsInterface.getTokenByTime(currentTime);
				String userId = jsInterface.getBase64UserId();
				Business3Activity.this.webView.loadUrl("javascript:"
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
				// Starts the re-login task and shows the message text as a long toast without
				// waiting for the task.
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
    			// Runs only when user is non-null; the stored record then gets the current time as
    			// its update time.
    			if (user != null) {
    				user.setUpdateTime(System.currentTimeMillis());
    				userRepository.updateUser(user);
    			}
    			break;
			case 2000:
				// Hands the message text to Business4Activity as webResult, together with this
				// screen's phoneNum, which that screen passes on to its own JSInterface.
				Intent intent = new Intent(Business3Activity.this,
						Business4Activity.class);
				intent.putExtra("webResult", (String)msg.obj);
				intent.putExtra("phoneNum", phoneNum);
				startActivity(intent);
				break;
			case 3000:
				try {
					DialogUtils.DialogCallback callback = new DialogUtils.DialogCallback() {
						
						@Override
						public void onInitDialog(Dialog dialog, ViewGroup view) {
						}
						
						@Override
						public boolean onOkClick(View view) {
							// code is msg.arg1 captured when the message arrived, so OK closes
							// this screen only when that value was 200; an arg1 of 500, for
							// example, leaves the activity open.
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
					DialogUtils.createTextDialog(Business3Activity.this, callback, "提示", (String)msg.obj).show();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;

			default:
				break;
				
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_business3);
        setDefaultHeadContentView();
        userRepository = AppVersionStore.getInstance(getApplicationContext());
        // Order matters: jsInterface must exist before initData sets values on it and before
        // initViews registers it, and initViews assigns webView, which setupWebClient then uses.
        jsInterface = new JSInterface(getApplicationContext(), handler);
        setupTitleBar();
        initData();
        initViews();
        setupWebClient();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Connected means normal cache rules; offline means cached copies are used even if stale.
		// Reloading here means every return to this screen, such as back from Business4Activity,
		// refreshes the list with the query type the last tab left in jsInterface.
		if (NetworkUtils.isNetworkConnected(context)) {
			webSettings
					.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webSettings
					.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		webView.loadUrl(packageListUrl);
	}

    private void setupTitleBar() {
        titleBar = new TitleBarHelper(this);
        titleBar.setBackButton(R.drawable.cceim_ic_return_title,
                null, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                       finish();
                    }
                }).setTitle(getString(R.string.ymeng_package_handle_title))
                .setContactNameClick(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
    }

	// 初始化方法
	private void initData() {
		// Also the context onResume uses for its connectivity check.
		context = getApplicationContext();
		packageListUrl = ServerEndpoints.buildUrl("/eas/packageList.html", 3, 1);
		Intent intent = getIntent();
		phoneNum = intent.getStringExtra("phoneNum");
		// The first tab is the default selection, so query type 1 is stored here before any click.
		this.jsInterface.setQryType("1");
		this.jsInterface.setPhoneNum(phoneNum);
	}

	// 初始化UI方法
	private void initViews() {
		this.webView = (WebView) findViewById(R.id.business3_web);
		tabLayout1 = (RelativeLayout)findViewById(R.id.business3_rl1);
		tabLayout2 = (RelativeLayout)findViewById(R.id.business3_rl2);
		tabLayout3 = (RelativeLayout)findViewById(R.id.business3_rl3);
		indicatorView1 = (View)findViewById(R.id.business3_view1);
		indicatorView2 = (View)findViewById(R.id.business3_view2);
		indicatorView3 = (View)findViewById(R.id.business3_view3);
		tabText1 = (TextView)findViewById(R.id.business3_tv_1);
		tabText2 = (TextView)findViewById(R.id.business3_tv_2);
		tabText3 = (TextView)findViewById(R.id.business3_tv_3);
		tabLayout1.setOnClickListener(this);
		tabLayout2.setOnClickListener(this);
		tabLayout3.setOnClickListener(this);
		this.webView
				.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.requestFocus();
		this.webView.setWebChromeClient(new WebChromeClient());
		// The page reaches jsInterface as the JavaScript object "Android"; this needs JavaScript
		// enabled, which the settings below turn on.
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
		// This first load is issued before setupWebClient installs the client, and onResume loads
		// the same URL again right after onCreate.
		this.webView.loadUrl(packageListUrl);
		progressBar = (ProgressBar) findViewById(R.id.business3_pb);
		progressBar.setVisibility(View.GONE);
	}

	// 初始化WebViewClient
	private void setupWebClient() {
		this.webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				// Calls the page's action() after every finished load, including tab reloads and
				// the error page.
				Business3Activity.this.webView.loadUrl("javascript:action()");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: links are consumed and nothing is launched.
				if (url != null && url.startsWith("tel:")) {
					return true;
				}
				// Pages of this app stay inside the WebView; any other URL goes to an ACTION_VIEW
				// intent, and if no app handles it the exception is only printed.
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
				// Replaces the failed page with the bundled asset error page, whose finish still
				// triggers action().
				view.loadUrl("file:///android_asset/error.html");
			}
		});
	}

	private boolean isAppPage(String url) {
		if (url.startsWith("file:///android_asset/")) {
			return true;
		}
		Uri target = Uri.parse(url);
		String baseHost = Uri.parse(packageListUrl).getHost();
		String scheme = target.getScheme();
		return baseHost != null && baseHost.equalsIgnoreCase(target.getHost())
				&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
	}

	@Override
	public void onClick(View v) {
		// Each case gives its own tab text and bar the highlight colour, resets the other two to
		// grey text and a transparent bar, stores its query type and reloads the same URL; only
		// the stored type differs between tabs.
		switch (v.getId()) {
		case R.id.business3_rl1:
			tabText1.setTextColor(Color.parseColor("#FF8247"));
			indicatorView1.setBackgroundColor(Color.parseColor("#FF8247"));
			tabText2.setTextColor(Color.parseColor("#424242"));
			indicatorView2.setBackgroundColor(Color.parseColor("#00000000"));
			tabText3.setTextColor(Color.parseColor("#424242"));
			indicatorView3.setBackgroundColor(Color.parseColor("#00000000"));
			jsInterface.setQryType("1");
			webView.loadUrl(packageListUrl);
			break;
		case R.id.business3_rl2:
			tabText2.setTextColor(Color.parseColor("#FF8247"));
			indicatorView2.setBackgroundColor(Color.parseColor("#FF8247"));
			tabText1.setTextColor(Color.parseColor("#424242"));
			indicatorView1.setBackgroundColor(Color.parseColor("#00000000"));
			tabText3.setTextColor(Color.parseColor("#424242"));
			indicatorView3.setBackgroundColor(Color.parseColor("#00000000"));
			jsInterface.setQryType("2");
			webView.loadUrl(packageListUrl);
			break;
		case R.id.business3_rl3:
			tabText3.setTextColor(Color.parseColor("#FF8247"));
			indicatorView3.setBackgroundColor(Color.parseColor("#FF8247"));
			tabText2.setTextColor(Color.parseColor("#424242"));
			indicatorView2.setBackgroundColor(Color.parseColor("#00000000"));
			tabText1.setTextColor(Color.parseColor("#424242"));
			indicatorView1.setBackgroundColor(Color.parseColor("#00000000"));
			jsInterface.setQryType("3");
			webView.loadUrl(packageListUrl);
			break;
		}
	}
}
