/*
 * Shows the feedback page in a WebView and connects it to the app through a JSInterface exposed as
 * "Android". The interface is given this activity's handler, and handler messages are dispatched
 * by their what code. Those codes refresh the page's token, persist a user update, show a result
 * dialog, broadcast re-login prompts, or run the page's action() script. onCreate must set up
 * jsInterface, the url and webSettings before the WebView loads. onResume reads the settings and
 * reloads the page.
 */
package com.solronix.business.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

public class FeedbackActivity extends BaseActivity {

	private Context context;
	private ProgressBar progressBar;
	private WebView webView;

	private WebSettings webSettings;
	private String url;
	private User user;

	private AppVersionStore userDao;
    /**
     * Static, so one value is shared by every instance. When true, the progress bar is shown at
     * each page start.
     */
    public static Boolean showLoading = true;

	private JSInterface jsInterface;
	/**
	 * Receives messages on the main thread, including those posted through jsInterface, so WebView
	 * and dialog calls made here are on the UI thread.
	 */
	private final Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
                // Hands the page a fresh token, its timestamp and the Base64 user id through the
                // page's resetToken function. The values are quoted into the JavaScript string.
                case 7777:
                    long currentTimeMillis = System.currentTimeMillis();
                    String token = jsInterface.getTokenByTime(currentTimeMillis);
                    String userId = jsInterface.getBase64UserId();
                    webView.loadUrl("javascript:resetToken('" + token + "','" + currentTimeMillis + "','" + userId + "')");
                    break;
				// Stamps user with the current time and saves it through userDao, but only when
				// user has been set.
				case 1:
					String userInfo = (String) msg.obj;
					if (user != null) {
						user.setUpdateTime(System.currentTimeMillis());
						userDao.updateUser(user);
					}
					break;
				// Shows msg.obj as a text dialog. Its OK button closes the activity only when arg1
				// is 200, and any other code just dismisses the dialog.
				case 3000:
					try {
						final int code = msg.arg1;
						DialogUtils.createTextDialog(FeedbackActivity.this, new DialogUtils.DialogCallback() {

							@Override
							public boolean onOkClick(View view) {
								if (code == 200) {
									FeedbackActivity.this.finish();
								}
								return true;
							}

							@Override
							public boolean onNeutralClick(View view) {
								return false;
							}

							@Override
							public void onInitDialog(Dialog dialog, ViewGroup viewGroup) {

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
				// Codes 1000, 7000, 9000 and 9011 each send the same alarm broadcast through
				// appContext and differ only in the re-login message text.
				case 1000:
					Intent relogin = new Intent();
					relogin.setAction("com.solronix.business.broadcast.alarm");
					relogin.putExtra("msg", "您的帐号在别处登录，请重新登录！");
					appContext.sendBroadcast(relogin);
					break;
                case 7000:
					Intent loginerr = new Intent();
					loginerr.setAction("com.solronix.business.broadcast.alarm");
					loginerr.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
					appContext.sendBroadcast(loginerr);
					break;
                case 9000:
					Intent loginerror = new Intent();
					loginerror.setAction("com.solronix.business.broadcast.alarm");
					loginerror.putExtra("msg", "用户名或密码错误，请重新登录！");
					appContext.sendBroadcast(loginerror);
					break;
                case 9011:
					Intent timeerror = new Intent();
					timeerror.setAction("com.solronix.business.broadcast.alarm");
					timeerror.putExtra("msg", "登录信息已失效，请重新登录！");
					appContext.sendBroadcast(timeerror);
					break;
				// Posted two seconds after every page finish; it hides the spinner and then calls
				// the page's action() function.
				case 11111:
						progressBar.setVisibility(View.GONE);
					webView.loadUrl("javascript:action()");
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setChildContentView(R.layout.activity_feedback);
		setDefaultHeadContentView();


		// jsInterface must exist before initWebView, because addJavascriptInterface registers it
		// there.
		userDao = AppVersionStore.getInstance(getApplicationContext());
		jsInterface = new JSInterface(getApplicationContext(), handler);

		// 设置title
		setupTitleBar();

		// 初始化数据
		initData();

		// 初始化widget
		initWebView();
		// The client is attached after the first loadUrl in initWebView, and onResume loads url
		// again after onCreate.
		initWebViewClient();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(NetworkUtils.isNetworkConnected(context)){
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}else{
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		// Each return to the foreground reloads the feedback page from the start.
		webView.loadUrl(url);
	}

	/**
	 * 设置title
	 *
	 */
	private void setupTitleBar() {
		TitleBarHelper titleBar = new TitleBarHelper(FeedbackActivity.this);
		titleBar.setBackButton(R.drawable.cceim_ic_return_title,null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The soft keyboard is hidden before finishing, so it does not stay open over the
				// previous screen.
				InputMethodManager im = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(im.isActive()){
					im.hideSoftInputFromWindow(webView.getApplicationWindowToken(),0) ;
				}
				FeedbackActivity.this.finish();
			}
		}).setTitle("意见反馈")
				.setContactNameClick(0, null);

	}

	/**
	 * 初始化数据
	 *
	 */
	private void initData() {
		context = getApplicationContext();
		url = ServerEndpoints.buildUrl("/eas/advice.html", 3, 1);
	}

    /**
     * 初始化webview
     *
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = (WebView) findViewById(R.id.feedback_web);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false);
        webView.requestFocus();
        WebChromeClient chromeClient = new WebChromeClient();
        webView.setWebChromeClient(chromeClient);
        // Page scripts reach jsInterface under the name "Android"; its calls post messages to the
        // handler above.
        webView.addJavascriptInterface(jsInterface, "Android");

        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.loadUrl(url);

        progressBar = (ProgressBar) findViewById(R.id.feedback_pb);
        progressBar.setVisibility(View.GONE);
    }

    private void initWebViewClient() {

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The two-second delay gives the page's scripts time to run before action() is
				// called.
				handler.sendEmptyMessageDelayed(11111, 2000L);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returns true in every case, so the WebView never follows links on its own. tel:
				// links are swallowed, links to other hosts are blocked, and links on the same
				// host as url load in this WebView.
				if (url == null || !url.startsWith("tel:")) {
					if (url != null && !WebLinks.isSameHost(url, FeedbackActivity.this.url)) {
						return true;
					}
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
				// The bar is hidden again only by message 11111, two seconds after the page
				// finishes.
				if(showLoading){
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView webView, int i, String s, String s1) {
				super.onReceivedError(webView, i, s, s1);
				// On a load error, the bundled error page from the app's assets replaces the page.
				webView.loadUrl("file:///android_asset/error.html");
			}
		});

    }

}
