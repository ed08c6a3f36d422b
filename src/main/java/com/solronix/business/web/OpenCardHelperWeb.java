/*
 * Shows a help web page in a WebView, with the JSInterface bridge visible to the page as
 * "Android". onCreate reads the launch extras, initUI builds the bridge and the view, and then the
 * WebView client is installed. onResume loads the start URL. The bridge posts coded messages to
 * mHandler on the main thread, which shows a text dialog from the page, refreshes the page's token
 * or broadcasts a login alarm. After each finished load, the page's action() function is called
 * with no argument.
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
import android.widget.RelativeLayout;

import com.solronix.business.R;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

public class OpenCardHelperWeb extends BaseActivity {

    // properties of context
    private Context context;
    private RelativeLayout im_header_layout;

    private JSInterface js;

    // properties of view
    private ProgressBar progressBar = null;

    // properties of webview
    static public Boolean isNeedProgress = true;
    /**
     * Static and shared by all instances, and each getParams_2 call overwrites it; when true,
     * initUI hides the header.
     */
    private static Boolean isRequestByHelp = false;
    private boolean isNeedTitle;
    WebSettings mWebSettings = null;
    WebView mWebView = null;
    String mUrl = null;
    /**
     * Set from the "titleContent" extra, null if that extra is absent.
     */
    private String titleContent = "";

    /**
     * Bound to the main thread's looper; codes not listed are ignored.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3000:
                    try {
                        // The page's text in msg.obj is shown in a dialog. OK closes the activity
                        // only when arg1 is 200; otherwise the activity stays open. A failure
                        // while building or showing the dialog is only logged.
                        final int code = msg.arg1;
                        DialogUtils.createTextDialog(OpenCardHelperWeb.this, new DialogUtils.DialogCallback() {
                            @Override
                            public boolean onOkClick(View v) {
                                if (code == 200) {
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

                            @Override
                            public void onInitDialog(Dialog materialDialog, ViewGroup viewGroup) {

                            }
                        }, "提示", (String) msg.obj).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 7777:
                    // The same millisecond time feeds the token call and resetToken, so the page
                    // gets the token with the time it came from, plus the user id from
                    // getBase64UserId.
                    long date = System.currentTimeMillis();
                    String token = js.getTokenByTime(date);
                    String userId = js.getBase64UserId();
                    mWebView.loadUrl("javascript:resetToken('" + token + "','" + date + "','" + userId + "')");
                    break;
                // Codes 9000, 9011, 1000 and 7000 send one alarm broadcast action through
                // appContext and differ only in the "msg" extra.
                case 9000:
                    Intent errIntent = new Intent();
                    errIntent.setAction("com.solronix.business.broadcast.alarm");
                    errIntent.putExtra("msg", "用户名或密码错误，请重新登录！");
                    appContext.sendBroadcast(errIntent);
                    break;
                case 9011:
                    Intent tokenInvalidIntent = new Intent();
                    tokenInvalidIntent.setAction("com.solronix.business.broadcast.alarm");
                    tokenInvalidIntent.putExtra("msg", "登录信息已失效，请重新登录！");
                    appContext.sendBroadcast(tokenInvalidIntent);
                    break;
                case 1000:
                    Intent anotherLoginIntent = new Intent();
                    anotherLoginIntent.setAction("com.solronix.business.broadcast.alarm");
                    anotherLoginIntent.putExtra("msg", "您的帐号在别处登录，请重新登录！");
                    appContext.sendBroadcast(anotherLoginIntent);
                    break;
                case 7000:
                    Intent userNotExistIntent = new Intent();
                    userNotExistIntent.setAction("com.solronix.business.broadcast.alarm");
                    userNotExistIntent.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
                    appContext.sendBroadcast(userNotExistIntent);
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_my_info_web);
        setDefaultHeadContentView();
        context = getApplicationContext();

        // getParams_2 must run before initUI, which reads isRequestByHelp and isNeedTitle. initUI
        // must run before setWebviewClient and onResume, which use mWebView and mWebSettings.
        getParams_2();
        initUI();
        setWebviewClient();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When offline, cached copies are used even if they are stale, and the network is the
        // fallback.
        if (NetworkUtils.isNetworkConnected(this.context)) {
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Reloads the start URL on every resume, including a return from another activity.
        mWebView.loadUrl(mUrl);
    }

    private void initUI() {
        // Built here so it exists before addJavascriptInterface registers it; it receives the
        // "phoneNum" extra through setOpertator.
        js = new JSInterface(this.getApplicationContext(),mHandler);
        js.setOpertator(getIntent().getStringExtra("phoneNum"));
        im_header_layout = (RelativeLayout) findViewById(R.id.im_header_layout);
        mWebView = (WebView) findViewById(R.id.webView1);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.requestFocus();
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.addJavascriptInterface(js, "Android");
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSaveFormData(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);
        if (isRequestByHelp) {
            im_header_layout.setVisibility(View.GONE);
        }
        if (isNeedTitle) {
            buildeTitle();
        }
    }

    private void buildeTitle() {
        // Kept local, since no handler case changes the title later.
        TitleBarHelper titleBuilder = new TitleBarHelper(this);
        titleBuilder
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finishes directly. The hardware back key keeps its default behavior
                        // because onBackPressed is not overridden here.
                        finish();
                    }
                })
                .setTitle(titleContent)
                .setContactNameClick(0,new View.OnClickListener() {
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
                // Runs after every finished load, with no argument passed to action().
                mWebView.loadUrl("javascript:action()");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is consumed, so the WebView never follows links itself. tel:
                // links are dropped, and others go to WebLinks.follow with the start URL.
                if (url != null && url.startsWith("tel:")) {
                    // tel: links are not loaded
                } else {
                    WebLinks.follow(OpenCardHelperWeb.this, view, url, mUrl);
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
                if (isNeedProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error replaces the page with the bundled error.html asset.
                view.loadUrl("file:///android_asset/error.html");
            }
        });
    }

    private void getParams_2() {
        Intent mIntent = getIntent();
        mUrl = mIntent.getStringExtra("url");
        // The default is false here, which replaces the static field's initial true for every
        // instance.
        isNeedProgress = mIntent.getBooleanExtra("isNeedProgress", false);
        isRequestByHelp = mIntent.getBooleanExtra("isRequestByHelp", false);
        titleContent = mIntent.getStringExtra("titleContent");
        isNeedTitle = mIntent.getBooleanExtra("isNeedTitle", true);
    }
}
