/*
 * Shows a URL taken from the launching Intent inside a JavaScript-enabled WebView, with an
 * optional title bar and a progress bar. onCreate reads the Intent extras first, then builds the
 * view, which starts loading the URL, and then attaches the WebViewClient. That client drives the
 * progress bar, sends followed links through WebLinks and calls the page's action function after
 * each load. Page script reaches native code through the JSInterface exposed as "Android", which
 * posts numbered messages to mHandler. The handler answers with a token refresh sent back into the
 * page, session broadcasts, re-login, closing the screen or opening the main tab screen.
 */
package com.solronix.business.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

public class CommonWebActivity extends BaseActivity {
    /**
     * Static, so every instance shares the value read from the latest launching Intent;
     * onPageStarted shows the progress bar only while it is true.
     */
    public static Boolean isNeedProgress = true;
    /**
     * Static and set from the Intent; when true, initUI hides the header layout.
     */
    private static Boolean isRequestByHelp = false;
    private Context context;
    private ProgressBar progressBar = null;
    private WebSettings mWebSettings = null;
    private WebView mWebView = null;
    private String mUrl = null;
    private RelativeLayout im_header_layout;

    private JSInterface js;

    private boolean isNeedTitle;
    private String titleContent = "";
    /**
     * Launch timestamp from the Intent; a nonzero value is appended to the URL as a time query
     * parameter.
     */
    private long timestamp ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_common_web);
        setDefaultHeadContentView();
        context = getApplicationContext();
        // getParams_2 must run before initUI, because initUI loads mUrl and reads isRequestByHelp,
        // isNeedTitle and titleContent.
        getParams_2();
        initUI();
        // initUI has already called loadUrl, so this client is attached after the first load has
        // been requested.
        setWebviewClient();
    }

    private void initUI() {
        im_header_layout = (RelativeLayout) this.findViewById(R.id.im_header_layout);
        //js接口
        js = new JSInterface(getApplicationContext(), mHandler);


        mWebView = (WebView) findViewById(R.id.webView1);

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // 垂直方向上的滚动条是否显示
        mWebView.setVerticalScrollBarEnabled(false);

        // 获取触摸焦点
        mWebView.requestFocus();

        mWebView.setWebChromeClient(new WebChromeClient());
        // Exposes js to page script under the name "Android"; JavaScript is enabled below before
        // loadUrl is called.
        mWebView.addJavascriptInterface(js, "Android");

        // webView支持
        mWebSettings = mWebView.getSettings();
        // 如果访问的页面中有JavaScript，则WebView必须设置支持JavaScript，否则显示空白页面
        mWebSettings.setJavaScriptEnabled(true);// 如果加载的浏览器需要JavaScript的支持，用这个方法可以在你的页面上正常运用JavaScript的功能
        mWebSettings.setSaveFormData(true);//设置webview保存表单数据
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 支持内容重新布局,打开网页时不放大内容,用户可自己按比例放大缩小网页到适合的大小
        // WebView的Cache模式
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//根据cache-control决定是否从网络上取数据

        // Zoom is allowed through the built-in controls, starting from the FAR zoom density.
        mWebSettings.setSupportZoom(true);
        mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR); // 初始缩放值
        mWebSettings.setBuiltInZoomControls(true);

        mWebView.setDownloadListener(new MyWebViewDownLoadListener());
        // Loads the URL prepared by getParams_2; the download listener was set just before, so
        // download links reaching the WebView go to onDownloadStart.
        mWebView.loadUrl(mUrl);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // Starts hidden; onPageStarted shows it and onPageFinished hides it again.
        progressBar.setVisibility(View.GONE);
        if (isRequestByHelp){
            im_header_layout.setVisibility(View.GONE);
        }

        // isNeedTitle defaults to true when the Intent lacks the extra.
        if(isNeedTitle){
            buildeTitle();
        }
    }

    /**
     * Sets up the title bar: the back button closes the activity, and the title text is
     * titleContent, which is null when the extra is missing.
     */
    private void buildeTitle() {
        TitleBarHelper tbh=new TitleBarHelper(this);
        tbh.setBackButton(R.drawable.cceim_ic_return_title,null,new
                View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).setTitle(titleContent).setContactNameClick(0, new
                View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
    }
    private void setWebviewClient(){
        // WebView加载web资源
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view1, String url) {
                super.onPageFinished(view1, url);
                progressBar.setVisibility(View.GONE);
                // Runs after every finished load, not just the first, and calls the page's global
                // action function with the argument 1112.
                mWebView.loadUrl("javascript:action(" + 1112 + ")");
            }

            // 拦截链接
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the page tries to open goes to WebLinks.follow together with the
                // starting URL; returning true keeps the WebView from loading it on its own.
                WebLinks.follow(CommonWebActivity.this, view, url, mUrl);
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
                if (isNeedProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 获取参数
     */
    private void getParams_2() {
        // Records a usage event before the extras are read.
        ActionStatistics.getInstance(appContext).record("13080000");
        Intent intent = this.getIntent();
        timestamp=intent.getLongExtra("timestamp",0);
        mUrl = intent.getStringExtra("url");
        if(!TextUtils.isEmpty(mUrl)) {
            if (!mUrl.startsWith("http://") && !mUrl.startsWith("https://")) {
                mUrl = "http://" + mUrl;
            }
        }
        if (timestamp!=0){
            mUrl=mUrl+"?time="+timestamp;
        }
        // Defaults to false here, replacing the static initial value of true on every launch.
        isNeedProgress = intent.getBooleanExtra("isNeedProgress", false);
        isRequestByHelp = intent.getBooleanExtra("isRequestByHelp", false);
        titleContent=intent.getStringExtra("titleContent");
        isNeedTitle=intent.getBooleanExtra("isNeedTitle",true);
        LogHelper.log("WEB_URL:"+mUrl);
    }

    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        boolean isKeyDown = false;
        // Back returns to the previous page while the WebView has history; only on the first page
        // does the key reach the activity's default handling.
        if ((keyCoder == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            isKeyDown = true;
        } else {
            isKeyDown = super.onKeyDown(keyCoder, event);
        }
        return isKeyDown;
    }

    /**
     * Handles the numbered messages that JSInterface posts. 7777 calls the page's resetToken with
     * a fresh token, its timestamp and the Base64 user id. 1000, 7000, 9000 and 9011 each send the
     * alarm broadcast with their own message text. 2000 closes the screen, 5000 starts ReLoginTask
     * and shows msg.obj as a toast, and 4000 opens MainTabFragmentActivity. Any other code is
     * ignored.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 7777:
                    long stampTime = System.currentTimeMillis();
                    // The token and the timestamp sent to the page both come from the same
                    // stampTime, so they match.
                    String token = js.getTokenByTime(stampTime);
                    String name = js.getBase64UserId();
                    mWebView.loadUrl("javascript:resetToken('" + token + "','" + stampTime
                            + "','" + name + "')");
                    break;
                case 1000:
                    Intent intent = new Intent();
                    intent.setAction("com.solronix.business.broadcast.alarm");
                    intent.putExtra("msg", "您的帐号在别处登录，请重新登录！");
                    appContext.sendBroadcast(intent);
                    break;

                case 2000:
                    CommonWebActivity.this.finish();
                    break;
                case 5000:// 重新请求权限
                    new ReLoginTask(appContext).execute("");
                    // msg.obj must be a String, or the cast throws.
                    Toast.makeText(appContext, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
                case 7000:
                    Intent intent3 = new Intent();
                    intent3.setAction("com.solronix.business.broadcast.alarm");
                    intent3.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
                    appContext.sendBroadcast(intent3);
                    break;

                case 4000: // 跳转到首页
                    Intent intent4 = new Intent(context, MainTabFragmentActivity.class);
                    startActivity(intent4);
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
                    break;
            }
        }
    };

    /**
     * Passes any download the page starts to the system as an ACTION_VIEW intent for the URL,
     * after logging the request details; no file is written here.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Log.i("tag", "url=" + url);
            Log.i("tag", "userAgent=" + userAgent);
            Log.i("tag", "contentDisposition=" + contentDisposition);
            Log.i("tag", "mimetype=" + mimetype);
            Log.i("tag", "contentLength=" + contentLength);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

}
