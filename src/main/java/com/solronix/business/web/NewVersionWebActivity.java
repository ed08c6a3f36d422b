/*
 * Loads a web page for the installed app version into a WebView and links it to native code
 * through a JavaScript bridge. onCreate runs in a fixed order: loadParams builds the page URL from
 * a server path, the installed versionName and ".html", and reads the "type" extra; initUI creates
 * the bridge, configures the WebView and loads the URL with a time query; then the title bar and
 * the WebViewClient are set. Each onResume picks a cache mode from the network state and loads
 * mUrl again. After each page load the client calls the page's action function with type. The page
 * reports back through the "Android" bridge, which posts codes to mHandler.
 */
package com.solronix.business.web;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

public class NewVersionWebActivity extends BaseActivity {
    // 显示进度条
    private ProgressBar progressBar = null;
    /**
     * Both are filled in initUI. onCreate always finishes before onResume, so onResume can change
     * the cache mode and reload through them.
     */
    WebSettings mWebSettings = null;
    WebView mWebView = null;

    /**
     * Holds the server path plus the version name and ".html", with "?time=" and the current
     * milliseconds added in initUI. For versionName "2.3.0" it ends in "android-v2.3.0.html?time="
     * followed by the millis. It is also the base URL passed to WebLinks.follow.
     */
    String mUrl = null;
    private JSInterface js;
    private Context context;

    /**
     * Raw "type" extra, placed as it stands inside javascript:action(...). If the launching intent
     * has no such extra, the value is null and the call becomes action(null).
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_my_info_web);
        // Must be set before loadParams, which reads the package info through it.
        context = this.getApplicationContext();
        setDefaultHeadContentView();
        // Must run before initUI, because initUI appends the time query to mUrl and loads it.
        loadParams();
        initUI();
        initTitle();
        // Runs last because the client uses progressBar and mWebView, which initUI assigns.
        setWebviewClient();
    }

    // 初始化TitleBar
    private void initTitle() {
        TitleBarHelper titleBarHelper = new TitleBarHelper(NewVersionWebActivity.this);
        titleBarHelper.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button only closes this screen and leaves the activities below it in
                // place.
                finish();
            }
        }).setTitle("新功能介绍").setContactNameClick(0, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the network is connected, normal cache rules apply. Offline, any cached copy is
        // used even if it is stale, so a page seen before can still be shown.
        if (NetworkUtils.isNetworkConnected(context)) {
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Loads mUrl again on every resume, including the resume that follows onCreate's first
        // load in initUI.
        mWebView.loadUrl(mUrl);
    }

    private void initUI() {
        // The bridge gets mHandler, so calls from the page arrive as messages on the thread that
        // built the handler.
        js = new JSInterface(getApplicationContext(), mHandler);
        this.mWebView = (WebView) findViewById(R.id.webView1);
        this.mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.mWebView.setVerticalScrollBarEnabled(false);
        this.mWebView.requestFocus();
        this.mWebView.setWebChromeClient(new WebChromeClient());
        //Bind the Java to JS methods
        this.mWebView.addJavascriptInterface(js, "Android");
        // Kept in a field so onResume can switch the cache mode later.
        this.mWebSettings = this.mWebView.getSettings();
        this.mWebSettings.setJavaScriptEnabled(true);

        this.mWebSettings.setSaveFormData(true);
        this.mWebSettings.setLoadWithOverviewMode(true);

        this.mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        long mTimestamp = System.currentTimeMillis();

        // Adds the launch time as a query value, so each launch requests a different URL string.
        mUrl += "?time=" + mTimestamp;
        this.mWebView.loadUrl(mUrl);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // Stays hidden until onPageStarted shows it. onPageFinished hides it again.
        progressBar.setVisibility(View.GONE);
    }

    // 设置WebViewClient
    private void setWebviewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            /*
             * (non-Javadoc)
             * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // Runs after every finished load, error page included. For example, type "2"
                // produces javascript:action(2).
                mWebView.loadUrl("javascript:action(" + type + ")");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating by itself. Other links go to
                // WebLinks.follow with mUrl as the base, and tel: links are consumed with no
                // action taken.
                if (url == null || !url.startsWith("tel:")) {
                    WebLinks.follow(NewVersionWebActivity.this, view, url, mUrl);
                }
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            /*
             * (non-Javadoc)
             * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
             */
            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error replaces the content with the error page bundled in the assets.
                view.loadUrl("file:///android_asset/error.html");
            }

        });
    }

    /**
     * 获取传入参数
     */
    private void loadParams() {
        // Server base for the version document. The version name and ".html" are added below.
        mUrl = ServerEndpoints.buildUrl("/omc/versionDoc/android-v", 4, 1);

        // 获取App版本号
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // If the package lookup throws, mUrl keeps only the base path, without the version or
            // the suffix.
            mUrl += pinfo.versionName + ".html";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LogHelper.log("New Funtion Introduction Url:" + mUrl);

        Intent intent = getIntent();
        // Read after the URL is built. It is used only in onPageFinished.
        type = intent.getStringExtra("type");

    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes come from the JSInterface bridge, and each case picks a native reaction. Codes
            // that are not listed are ignored.
            super.handleMessage(msg);
            switch (msg.what) {
                case 7777:
                    long at = System.currentTimeMillis();
                    // Builds a fresh token for the current millisecond. It passes the token, that
                    // same time and the Base64 user id to the page's resetToken function as quoted
                    // strings.
                    String token = js.getTokenByTime(at);
                    String nc = js.getBase64UserId();
                    mWebView.loadUrl("javascript:resetToken('" + token + "','" + at + "','" + nc + "')");
                    break;
                case 9011: {
                    Intent intent = new Intent();
                    // Codes 9011, 1000, 9000 and 7000 each broadcast the same alarm action through
                    // appContext and differ only in the "msg" text.
                    intent.setAction("com.solronix.business.broadcast.alarm");
                    intent.putExtra("msg", "登录信息已失效，请重新登录！");
                    appContext.sendBroadcast(intent);
                }
                break;
                case 1000: {
                    // 这里是账号从别处登录的通知!
                    Intent intent = new Intent();
                    intent.setAction("com.solronix.business.broadcast.alarm");
                    intent.putExtra("msg", "您的帐号在别处登录，请重新登录！");
                    appContext.sendBroadcast(intent);
                }
                break;
                case 9000: {
                    Intent intent = new Intent();
                    intent.setAction("com.solronix.business.broadcast.alarm");
                    intent.putExtra("msg", "用户名或密码错误，请重新登录！");
                    appContext.sendBroadcast(intent);
                }
                break;
                case 7000: {
                    // 用户不存在，请联系管理员后重新登录
                    Intent intent = new Intent();
                    intent.setAction("com.solronix.business.broadcast.alarm");
                    intent.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
                    appContext.sendBroadcast(intent);
                }
                break;
                case 5000: {
                    // Code 5000 acts only when registration info is stored. It then starts
                    // ReLoginTask and toasts the text carried in msg.obj. Otherwise nothing
                    // happens.
                    if (RegistrationStore.getInfo(context) != null) {
                        new ReLoginTask(context).execute(new String[]{""});
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case 3000: {
                    try {
                        // 访问接口服务器状态码
                        final int code = msg.arg1;
                        DialogUtils.createTextDialog(NewVersionWebActivity.this, new DialogUtils.DialogCallback() {
                            @Override
                            public void onInitDialog(Dialog dialog, ViewGroup contentView) {

                            }

                            @Override
                            public boolean onOkClick(View contentView) {
                                if (code == 200) {
                                    finish();
                                }
                                return true;
                            }

                            @Override
                            public boolean onCancelClick(View contentView) {
                                return false;
                            }

                            @Override
                            public boolean onNeutralClick(View contentView) {
                                return false;
                            }
                        }, "提示", (String) msg.obj).show();
                    } catch (Exception e) {
                        // Errors while building or showing the dialog are printed and not passed
                        // on.
                        e.printStackTrace();
                    }
                }
                break;
                case 2000:
                    // Code 2000 closes the screen directly.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

}
