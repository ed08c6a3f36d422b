/*
 * Displays a server-hosted performance page in a JavaScript-enabled WebView and reloads it every
 * time the screen resumes. getParams_2 builds the URL once from a fixed path plus the current
 * time, and the Intent's "type" extra is passed to the page's action function after each load. The
 * page calls back through the JSInterface named "Android", which posts numbered messages to
 * mHandler. These messages show dialogs, send session broadcasts, close the screen, or start
 * GetPermission, which refreshes the stored tabs, functions and permissions and then closes the
 * screen. Load errors switch the view to a bundled error page.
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
import com.solronix.business.api.HttpApi;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.config.UserCustomization;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.domain.event.NoteHolder;
import com.solronix.business.domain.http.contacts.Permission;
import com.solronix.business.domain.http.permission.HttpPermissionDomain;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.ui.fragment.WorkbenchFragment;
import com.solronix.business.web.js.JSInterface;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ConcernDetailWeb extends BaseActivity {
	private Context context;
	private ProgressBar progressBar;
	private WebSettings mWebSettings;
	private WebView mWebView;
	private String mUrl;
	private JSInterface js;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setChildContentView(R.layout.activity_my_info_web);
		context = getApplicationContext();
		// getParams_2 runs first, so mUrl and type exist when initUI loads the page and when the
		// client later uses them.
		getParams_2();
		initUI();
		setWebviewClient();
	}

	private void initUI() {
		// js接口
		js = new JSInterface(getApplicationContext(), mHandler);

		mWebView = (WebView) findViewById(R.id.webView1);

		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// 垂直方向上的滚动条是否显示
		mWebView.setVerticalScrollBarEnabled(false);

		// 获取触摸焦点
		mWebView.requestFocus();

		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(js, "Android");

		// webView支持
		mWebSettings = mWebView.getSettings();
		// 如果访问的页面中有JavaScript，则WebView必须设置支持JavaScript，否则显示空白页面
		mWebSettings.setJavaScriptEnabled(true);// 如果加载的浏览器需要JavaScript的支持，用这个方法可以在你的页面上正常运用JavaScript的功能
		mWebSettings.setSaveFormData(true);// 设置webview保存表单数据
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 支持内容重新布局,打开网页时不放大内容,用户可自己按比例放大缩小网页到适合的大小

		// onResume, which always follows onCreate, loads mUrl again after choosing the cache mode.
		mWebView.loadUrl(mUrl);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);

	}

	private void setWebviewClient() {
		// WebView加载web资源
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view1, String url) {
				super.onPageFinished(view1, url);
				progressBar.setVisibility(View.GONE);
				// type is inserted without quotes, so the page evaluates it as a script
				// expression; a missing extra produces action(null).
				mWebView.loadUrl("javascript:action(" + type + ")");
			}

			// 拦截链接
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: links are consumed without any action, and every other link goes to
				// WebLinks.follow with the starting URL; returning true keeps the WebView from
				// loading either kind itself.
				if (url != null && url.startsWith("tel:")){
					// tel: 链接不加载
				}else {
					WebLinks.follow(ConcernDetailWeb.this, view, url, mUrl);
				}

				return true;
			}

			// 加载时调用
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shown on every page start, including the error page loaded below.
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces the failed page with a bundled asset; that is also a page load, so
				// onPageFinished calls action on it too.
				view.loadUrl("file:///android_asset/error.html");
			}
		});
	}

	/**
	 * Picks the cache policy from current connectivity before reloading: LOAD_DEFAULT when online,
	 * and any cached copy, even an expired one, when offline. The reloaded URL keeps the time
	 * parameter set at creation.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (NetworkUtils.isNetworkConnected(context)){
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}else{
			// 无网络时优先使用缓存
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		mWebView.loadUrl(mUrl);
	}

	/**
	 * 获取参数
	 */
	private void getParams_2() {
		// The time query gives each screen instance its own URL; the two integer arguments go to
		// ServerEndpoints.buildUrl unchanged.
		mUrl = ServerEndpoints.buildUrl("/eas/index_performance.html?time="+System.currentTimeMillis(),
				3, 1);
		type = this.getIntent().getStringExtra("type");
		LogHelper.log( "Concern Detail url:" + mUrl + ", Type = " + type);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending messages so none run after the activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Handles the same codes as the other web screen, plus 3000, which shows a dialog. Here 5000
	 * starts GetPermission instead of a re-login.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 7777:
					long stampTime = System.currentTimeMillis();
					String token = js.getTokenByTime(stampTime);
					String name = js.getBase64UserId();
					mWebView.loadUrl("javascript:resetToken('" + token + "','"
							+ stampTime + "','" + name + "')");
					break;
				case 1000:
					Intent intent = new Intent();
					intent.setAction("com.solronix.business.broadcast.alarm");
					intent.putExtra("msg", "您的帐号在别处登录，请重新登录！");
					appContext.sendBroadcast(intent);
					break;

				case 2000:
					ConcernDetailWeb.this.finish();
					break;

				case 3000:
					try {
						// Copied into a final local so the dialog callback can read it later; only
						// an arg1 of 200 makes the OK button close the screen. Exceptions while
						// the dialog is built, such as a non-String msg.obj, are printed and
						// dropped.
						final int code = msg.arg1;
						DialogUtils.DialogCallback callback = new DialogUtils.DialogCallback() {
							@Override
							public boolean onCancelClick(View rootView) {
								return false;
							}

							@Override
							public boolean onNeutralClick(View rootView) {
								return false;
							}

							@Override
							public boolean onOkClick(View rootView) {
								if (code == 200){
									ConcernDetailWeb.this.finish();
								}
								return true;
							}

							@Override
							public void onInitDialog(Dialog dialog, ViewGroup contentLayout) {

							}

						};
						DialogUtils
								.createTextDialog(ConcernDetailWeb.this,
										callback, "提示", (String) msg.obj)
								.show();
					} catch (Exception e) {
						e.printStackTrace();

					}
					break;
				case 5000:// 重新请求权限
					// The task is built with appContext, and the toast text must be a String in
					// msg.obj.
					new GetPermission(appContext).execute("");
					Toast.makeText(appContext, (String) msg.obj,
							Toast.LENGTH_LONG).show();
					break;
				case 7000:
					Intent intent3 = new Intent();
					intent3.setAction("com.solronix.business.broadcast.alarm");
					intent3.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
					appContext.sendBroadcast(intent3);
					break;

				case 9000: // 用户名或者密码错误
					Intent intent6 = new Intent();
					intent6.setAction("com.solronix.business.broadcast.alarm");
					intent6.putExtra("msg", "用户名或密码错误，请重新登录！");
					appContext.sendBroadcast(intent6);
					break;
				case 9011:
					Intent intent7 = new Intent();
					intent7.setAction("com.solronix.business.broadcast.alarm");
					intent7.putExtra("msg", "登录信息已失效，请重新登录！");
					appContext.sendBroadcast(intent7);
			}
		}
	};

	/**
	 * Fetches the permission list in the background and, on a 200 response, stores the result and
	 * closes the activity.
	 */
	private class GetPermission extends
			BaseAsyncTask<String, Integer, HttpPermissionDomain> {

		private AppVersionStore commDBDAO;

		public GetPermission(Context context) {
			commDBDAO = AppVersionStore.getInstance(context);
		}

		@Override
		protected HttpPermissionDomain doInBackground(String... params) {
			HttpPermissionDomain httpdomain = null;

			// Without a stored registration no request is made; onPostExecute then receives null
			// and changes nothing.
			RegistrationInfo info = RegistrationStore
					.getInfo(appContext);
			if (info == null) {
				return null;
			}
			long stampTime = System.currentTimeMillis();
			// The token and the timestamp sent with it come from the same stampTime.
			String signData = info.generateToken(stampTime);
			// The stored structure sign, not the raw user id, is sent as the userId argument.
			String userId = UserInfoStore.getInstance(
					context, info.getUserId()).getStructureSign();
			String timestamp = String.valueOf(stampTime);
			httpdomain = HttpApi.getPermissionList(
					signData, userId, timestamp);
			return httpdomain;
		}

		@Override
		protected void onPostExecute(HttpPermissionDomain result) {
			super.onPostExecute(result);
			// Only a 200 code changes anything; on 200 the screen closes even when getData() is
			// null.
			if (result != null
					&& result.getCode() == 200){
				if (result.getData() != null){
					UserCustomization.saveTabsAndFunctions(
							result.getData().getTabs(),
							result.getData().getMoreFunctions());
					RegistrationInfo info = RegistrationStore
							.getInfo(appContext);
					if (info != null)
					{
						UserInfoStore.getInstance(
								context, info.getUserId())
								.saveStructureSign(result.getData().getSign(),
										result.getData().getFlag());
						// Old permissions are cleared before the new ones are saved, so a null or
						// empty list leaves none stored, and in that case no event is posted.
						commDBDAO.clearPermissions(
								info.getUserId());
						List<Permission> perlist = result.getData()
								.getPermission();
						if (perlist != null && perlist.size() > 0){
							commDBDAO.savePermissions(
									info.getUserId(),perlist);
							// Posts a NoteHolder carrying WorkbenchFragment's simple name on the
							// default EventBus, only after new permissions were saved.
							EventBus.getDefault().post(
									new NoteHolder(WorkbenchFragment.class.getSimpleName()));
						}
					}
				}
				try {
					ConcernDetailWeb.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
