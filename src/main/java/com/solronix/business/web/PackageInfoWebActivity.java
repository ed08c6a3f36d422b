/*
 * Shows a user's package details above a WebView page: the caller passes the URL, flags, phone
 * number, city code and user name as extras, and the local store supplies the user record and its
 * last-update time. onCreate reads the extras, builds the JavaScript bridge with the city code and
 * operator, then initUI configures the WebView, starts a first load and fills the text views from
 * the stored user. The page reports back through the bridge, which posts messages to mHandler:
 * message 1 writes the package text, stamps the user's update time and saves it, while other codes
 * refresh the token, broadcast re-login alerts or show a dialog.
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
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.User;
import com.solronix.business.tools.DateFormatter;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

/**
 * Web page showing a user's package information, bridged to JavaScript through {@link JSInterface}.
 */
public class PackageInfoWebActivity extends BaseActivity {
    private Context context;
    private JSInterface js;
    /**
     * Static and public, so all instances share it; getParams_2 resets it from the intent with
     * false as the default.
     */
    public static Boolean isNeedProgress = true;
    private ProgressBar progressBar = null;
    WebSettings mWebSettings = null;
    WebView mWebView = null;
    String mUrl = null;
    /**
     * Static as well; when true, initUI hides the header layout.
     */
    private static Boolean isRequestByHelp = false;
    private RelativeLayout im_header_layout;
    private String titleContent = "";
    private boolean isNeedTitle;
    
    private TextView tv_userid,tv_username,tv_packagename,tv_time;
    private User usr;
    private AppVersionStore mDao;
    private String phoneNum;
    
    /**
     * The order is required: getParams_2 sets mUrl and the flags, and both mDao and js must exist
     * before initUI, which registers js on the WebView and looks up the user through mDao with
     * js.getUserId().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_package_info_web);
        setDefaultHeadContentView();
        context = getApplicationContext();
        getParams_2();
        mDao = AppVersionStore.getInstance(getApplicationContext());
        // The phone number is shown in tv_userid and also handed to the bridge through
        // setOpertator.
        phoneNum = getIntent().getStringExtra("phoneNum");
        js = new JSInterface(getApplicationContext(), mHandler);
        js.setCityCode(getIntent().getStringExtra("cityCode"));
        js.setOpertator(phoneNum);

        initUI();
        setWebviewClient();
    }

    /**
     * Runs after onCreate and on every return, reloading mUrl with LOAD_DEFAULT when online or
     * LOAD_CACHE_ELSE_NETWORK when offline, which serves a cached copy even if stale.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (NetworkUtils.isNetworkConnected(context)) {
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        mWebView.loadUrl(mUrl);
    }

    /**
     * Sets up the WebView as the handle page does, but also fixes cache-first mode and starts
     * loading mUrl here; onResume then loads it again with a mode chosen by connectivity.
     */
    private void initUI() {
        im_header_layout = (RelativeLayout) findViewById(R.id.im_header_layout);
        mWebView = (WebView) findViewById(R.id.webView1);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.requestFocus();
        mWebView.setWebChromeClient(new WebChromeClient());
        // Page scripts reach the bridge's exposed methods under the global name "Android".
        mWebView.addJavascriptInterface(js, "Android");
        mWebSettings = mWebView.getSettings();
        /** 支持Java与JavaScript交互 */
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSaveFormData(true);

        mWebSettings.setLoadWithOverviewMode(true);// 让网页自适应
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.loadUrl(mUrl);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);
        
        if(isRequestByHelp){
            im_header_layout.setVisibility(View.GONE);
        }

        if(isNeedTitle){
            buildeTitle();
        }
        
        tv_userid = (TextView) findViewById(R.id.tv_useid);
        tv_username = (TextView) findViewById(R.id.tv_usename);
        tv_packagename = (TextView) findViewById(R.id.tv_packagename);
        tv_time = (TextView) findViewById(R.id.tv_time);
        // The user is looked up by the bridge's user id; with no record the screen finishes,
        // otherwise the phone number and the "userName" extra are shown, each as empty text when
        // missing, along with the record's update time.
        usr = mDao.getUserById(js.getUserId());
        if(usr==null){
        	finish();
        }else{
            tv_userid.setText(phoneNum==null?"":phoneNum);
            String userName = getIntent().getStringExtra("userName");
            tv_username.setText(userName==null?"":userName);
            // Case 1 formats with the same pattern except for a single space before the hour.
            tv_time.setText(DateFormatter.formatDate("yyyy年MM月dd日  HH时mm分", usr.getUpdateTime()));
        }

    }

    /**
     * The back button closes this screen, the title comes from the intent, and the contact-name
     * listener does nothing.
     */
    private void buildeTitle() {
        TitleBarHelper helper = new TitleBarHelper(this);
        helper.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        }).setTitle(titleContent).setContactNameClick(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }

        });
    }

    private void setWebviewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // Runs after every finished load, the error page included, and calls the page's
                // own action() function.
                mWebView.loadUrl("javascript:action()");

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only non-tel URLs that WebLinks.isSameHost matches against the start URL mUrl
                // are loaded, in this same view; every other link, null and tel: included, is
                // dropped, and true is always returned so the WebView never navigates on its own.
                if (url != null && !url.startsWith("tel:") && WebLinks.isSameHost(url, mUrl)) {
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
                if (isNeedProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Replaces the failed page with the error page from the app's assets.
                view.loadUrl("file:///android_asset/error.html");
            }
        });
    }

    /**
     * 从调用方获取参数
     */
    private void getParams_2() {
        // Unlike the handle page no "data" extra is read; missing booleans default to false for
        // progress and help mode and to true for the title, and a missing titleContent leaves the
        // field null.
        Intent i = this.getIntent();
        mUrl = i.getStringExtra("url");
        isNeedProgress = i.getBooleanExtra("isNeedProgress", false);
        isRequestByHelp = i.getBooleanExtra("isRequestByHelp", false);
        titleContent = i.getStringExtra("titleContent");
        isNeedTitle = i.getBooleanExtra("isNeedTitle", true);
    }

    /**
     * Built with the no-argument constructor, so messages run on the thread that creates the
     * activity; unlisted values of msg.what are ignored.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Makes a token for the current time and passes it to resetToken with that same
                // time and the Base64 user id, e.g. at time t the call is resetToken('<token for
                // t>','t','<id>').
                case 7777:

                    long currentTimeMillis = System.currentTimeMillis();
                    // 生成有时间的token
                    String token = js.getTokenByTime(currentTimeMillis);
                    String base64UserId = js.getBase64UserId();
                    mWebView.loadUrl("javascript:resetToken('" + token
                            + "','" + currentTimeMillis + "','" + base64UserId + "')");
                    break;
                // This case and the next three each broadcast the same alarm action through
                // appContext, differing only in the re-login message in the "msg" extra.
                case 9000:
                    android.content.Intent intent = new android.content.Intent();
                    intent.setAction("com.solronix.business.broadcast.alarm");
                    intent.putExtra("msg","用户名或密码错误，请重新登录！");
                    appContext.sendBroadcast(intent);
                    break;
                case 1000:
                    android.content.Intent intent1 = new android.content.Intent();
                    intent1.setAction("com.solronix.business.broadcast.alarm");
                    intent1.putExtra("msg", "您的帐号在别处登录，请重新登录！");
                    appContext.sendBroadcast(intent1);
                    break;
                case 7000:
                    android.content.Intent int_logout = new android.content.Intent();
                    int_logout.setAction("com.solronix.business.broadcast.alarm");
                    int_logout.putExtra("msg","用户不存在，请联系管理员后重新登录！");
                    appContext.sendBroadcast(int_logout);
                    break;
                case 9011:
                    android.content.Intent int_timeout = new android.content.Intent();
                    int_timeout.setAction("com.solronix.business.broadcast.alarm");
                    int_timeout.putExtra("msg", "登录信息已失效，请重新登录！");
                    appContext.sendBroadcast(int_timeout);
                    break;
                // msg.obj carries the package text; after showing it, the stored user gets the
                // current time as its update time and is saved through mDao, and the time view is
                // redrawn from that value, so the next onCreate shows when the page last reported.
                case 1:					//刷新 用户办理业务信息
                	String packageData = (String) msg.obj;
					tv_packagename.setText(packageData);
                	usr.setUpdateTime(System.currentTimeMillis());
                	mDao.updateUser(usr);
                	tv_time.setText(DateFormatter.formatDate("yyyy年MM月dd日 HH时mm分", usr.getUpdateTime()));
					break;
                // Shows a text dialog whose body is msg.obj; OK closes this screen only when arg1
                // is 200, and other values keep it open; a msg.obj that is not a String throws
                // ClassCastException inside the try and is only printed.
                case 3000:
                    try {
                        final int code = msg.arg1;
                        DialogUtils.createTextDialog(
                                PackageInfoWebActivity.this,
                                new DialogUtils.DialogCallback() {

                                    @Override
                                    public boolean onOkClick(View view) {
                                        if (code == 200) {
                                            PackageInfoWebActivity.this.finish();
                                        }
                                        return true;
                                    }

                                    @Override
                                    public boolean onNeutralClick(View view) {
                                        return false;
                                    }

                                    @Override
                                    public void onInitDialog(Dialog dialog,
                                            ViewGroup parentView) {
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
            }
        }
    };
}
