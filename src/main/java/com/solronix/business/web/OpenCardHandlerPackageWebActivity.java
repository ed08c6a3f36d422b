/*
 * Hosts a web page for choosing a card package or option packages, and returns the choice to the
 * caller as an "info" extra with RESULT_OK. onCreate reads the launch extras into fields and into
 * a JSInterface bridge that the page sees as "Android", then sets up the view and the WebView
 * client. onResume loads the start URL. The bridge posts coded messages to mHandler on the main
 * thread, which retitles the bar, asks for confirmation, refreshes the page's token or broadcasts
 * a login alarm. Back navigation goes to the page's goback() function instead of finishing the
 * activity.
 */
package com.solronix.business.web;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solronix.business.R;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

public class OpenCardHandlerPackageWebActivity extends BaseActivity {

    private Context context;
    private RelativeLayout im_header_layout;

    private JSInterface js;
    private TitleBarHelper mTitleBuilder;

    // properties of view
    private ProgressBar progressBar = null;

    // properties of webview
    static public Boolean isNeedProgress = true;
    /**
     * Static, so every instance shares it and each getParams_2 call overwrites it; when true,
     * initUI hides the header layout.
     */
    private static Boolean isRequestByHelp = false;
    private boolean isNeedTitle;
    private WebSettings mWebSettings = null;
    private WebView mWebView = null;
    private String mUrl = null;
    /**
     * Titles from the launch extras, null if an extra is absent; message 8200 restores mTitleOne
     * and message 4105 shows mTitleDetail.
     */
    private String mTitleOne = "";
    private String mTitleDetail = "";
    /**
     * Only handed to the bridge setters in getParams_2; the activity itself never reads these
     * three.
     */
    private String mMealID = "";
    private String mPackageIDs = "";
    private String mFeeType = "";
    /**
     * Sent to the page's action() call after every finished page load.
     */
    private String mOption = "";

    /**
     * Created during field initialization, so it is bound to the main thread's looper; the bridge
     * posts to it, and unknown codes are ignored.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2000:
                    finish();
                    break;
                case 8200:
                    // The page sends the flag as a String: the exact text "false" closes the
                    // activity, and any other value restores the first title. Without a title bar
                    // nothing happens.
                    String isEnable = (String)msg.obj;
                    if(TextUtils.equals("false",isEnable)){
                        finish();
                    }else if (mTitleBuilder != null) {
                        mTitleBuilder.setTitle(mTitleOne)
                                .setContactNameClick(0,null);
                    }
                    break;
                case 4113:
                    String titlerightname = (String) msg.obj;
                    if (mTitleBuilder != null) {
                        mTitleBuilder.setTitle(titlerightname);
                    }
                    break;
                case 4105:
                    if (mTitleBuilder != null) {
                        mTitleBuilder.setTitle(mTitleDetail)
                                .setContactNameClick(0,null);
                    }
                    break;
                case 7777:
                    long date = System.currentTimeMillis();
                    // The same millisecond time goes into the token call and into resetToken, so
                    // the page gets the token together with the time it was derived from, plus the
                    // user id from getBase64UserId.
                    String token = js.getTokenByTime(date);
                    String userId = js.getBase64UserId();
                    mWebView.loadUrl("javascript:resetToken('" + token + "','" + date + "','" + userId + "')");
                    break;
                case 4101:
                    final String mealstr = (String) msg.obj;
                    // An empty meal string is never returned: this dialog has no confirm listener,
                    // so the activity stays open, and touching outside does not dismiss it.
                    if (mealstr.isEmpty()) {
                        Dialog monthlyConfirmDialog = DialogUtils.createStatusDialog(
                                OpenCardHandlerPackageWebActivity.this, 1, "您必须选择一个套餐！", null, null, null, null);
                        monthlyConfirmDialog.setCanceledOnTouchOutside(false);
                        try {
                            monthlyConfirmDialog.show();
                            WindowManager.LayoutParams params = monthlyConfirmDialog.getWindow().getAttributes();
                            // Integer division runs first, so a 1080 px screen gives 1080 / 5 =
                            // 216, times 4 = 864 px. A failure while showing or sizing the dialog
                            // is only logged.
                            params.width = DisplayUtils.screenWidth / 5 * 4;
                            monthlyConfirmDialog.getWindow().setAttributes(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Only the confirm listener returns the meal string under "info" and
                        // closes the activity.
                        Dialog monthlyConfirmDialog = DialogUtils.createStatusDialog(
                                OpenCardHandlerPackageWebActivity.this, 2, "您确定选择该套餐？", null, null,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.putExtra("info", mealstr);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                }, null);
                        monthlyConfirmDialog.show();
                    }
                    break;
                case 4102:
                    final String addoptionpack = (String) msg.obj;
                    // Unlike 4101, an empty string is allowed here and only changes the prompt, so
                    // confirming may return an empty "info" extra.
                    String message = addoptionpack.isEmpty() ? "您确定不选择可选包？"
                            : "您确定选择这些可选包？";
                    Dialog addOptionPackageConfirmDialog = DialogUtils.createStatusDialog(
                            OpenCardHandlerPackageWebActivity.this, 2, message, null, null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.putExtra("info", addoptionpack);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }, null);
                    addOptionPackageConfirmDialog.show();
                    break;
                // Codes 9000, 9011, 1000 and 7000 all send the same alarm broadcast action through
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
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_open_card_handler_package_web);
        setDefaultHeadContentView();
        context = getApplicationContext();
        // Must exist before getParams_2, which passes the extras to it, and before initUI, which
        // registers it with the WebView.
        js = new JSInterface(this.getApplicationContext(),mHandler);
        getParams_2();
        // initUI assigns mWebView and mWebSettings, which setWebviewClient and onResume need.
        initUI();
        setWebviewClient();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When online, pages load normally. When offline, cached copies are used even if they are
        // stale, and the network is the fallback.
        if (NetworkUtils.isNetworkConnected(this.context)) {
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Runs on every resume, so returning to the activity reloads the page from its start URL.
        mWebView.loadUrl(mUrl);
    }

    private void initUI() {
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
        // mTitleBuilder stays null without a title, which is why the handler cases check it.
        if (isNeedTitle) {
            buildeTitle();
        }
    }

    private void buildeTitle() {
        mTitleBuilder = new TitleBarHelper(this);
        mTitleBuilder
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Like the hardware back key, this defers to the page. The activity closes
                        // only through message 2000, through 8200 with "false", or through a
                        // confirmation dialog.
                        mWebView.loadUrl("javascript:goback()");
                    }
                })
                .setTitle(mTitleOne)
                .setContactNameClick(0,null);
    }

    private void setWebviewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // escape the option so it stays inside the JS string literal
                String option = mOption == null ? null : mOption.replace("\\", "\\\\").replace("'", "\\'");
                mWebView.loadUrl("javascript:action('" + option + "')");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is consumed by returning true, so the WebView never follows a
                // link itself. tel: links are dropped, and all others go to WebLinks.follow with
                // the start URL.
                if (url != null && url.startsWith("tel:")) {
                    // tel: links are not loaded
                } else {
                    WebLinks.follow(OpenCardHandlerPackageWebActivity.this, view, url, mUrl);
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
        mTitleOne = mIntent.getStringExtra("titleContent");
        mTitleDetail = mIntent.getStringExtra("detailTitleContent");
        isNeedTitle = mIntent.getBooleanExtra("isNeedTitle", true);
        String business = mIntent.getStringExtra("data");
        mMealID = mIntent.getStringExtra("mealID");
        mPackageIDs = mIntent.getStringExtra("packageIds");
        mFeeType = mIntent.getStringExtra("feeType");
        mOption = mIntent.getStringExtra("option");
        // The "data" extra is kept only by the bridge.
        js.setBusiness(business);
        js.setMealId(mMealID);
        js.setPackageIds(mPackageIDs);
        js.setFeeType(mFeeType);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never finishes the activity directly.
        mWebView.loadUrl("javascript:goback()");
    }
}
