/*
 * Shows one web page in a WebView and connects it to native code through a JSInterface that the
 * page reaches as "Android". onCreate reads the launch extras, builds the view and the bridge, and
 * then installs the WebViewClient. onResume chooses a cache mode from the network state and loads
 * mUrl, so the page reloads every time the activity comes back to the foreground. The bridge is
 * handed mHandler, and messages sent to mHandler either show a dialog, broadcast a re-login alarm,
 * or push a fresh token into the page through its resetToken function.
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

public class MyInfoWebActivity extends BaseActivity {

    private Context context;
    private RelativeLayout im_header_layout;
    private ProgressBar progressBar = null;
    WebSettings mWebSettings = null;
    WebView mWebView = null;
    /**
     * Static, so every instance shares it. readIntentParams overwrites it with false whenever the
     * extra is missing, so the initial true lasts only until the first launch.
     */
    public static Boolean isNeedProgress = true;// 是否需要加载进度条
    /**
     * Static and shared like isNeedProgress. When true, initUI hides the header layout.
     */
    private static Boolean isRequestByHelp = false;
    /**
     * Taken from the "url" extra and loaded as-is on every resume. WebLinks.follow also receives
     * it for each link the page opens.
     */
    String mUrl = null;
    private JSInterface js;

    private String titleContent = "";

    /**
     * Becomes true when the "isNeedTitle" extra is absent, so a title bar is built unless the
     * caller turns it off.
     */
    private boolean isNeedTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_my_info_web);
        setDefaultHeadContentView();
        context = this.getApplicationContext();
        // readIntentParams must run first, because initUI reads isRequestByHelp and isNeedTitle.
        // setWebviewClient must run after initUI, because mWebView is only assigned there.
        readIntentParams();
        initUI();
        setWebviewClient();

    }

    @Override
    protected void onResume(){
        super.onResume();

        // When online, normal HTTP caching applies. When offline, LOAD_CACHE_ELSE_NETWORK serves
        // any cached copy, so the page can still show without a connection.
        if(NetworkUtils.isNetworkConnected(context)){
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }else{
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Nothing in onCreate loads a page, so this call is also the first load.
        mWebView.loadUrl(mUrl);

    }

    private void initUI(){

        // The bridge must exist before addJavascriptInterface below. Its operator comes from the
        // "phoneNum" extra.
        js = new JSInterface(getApplicationContext(), mHandler);
        js.setOpertator(getIntent().getStringExtra("phoneNum"));

        im_header_layout = (RelativeLayout)findViewById(R.id.im_header_layout);
        mWebView = (WebView)findViewById(R.id.webView1);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.requestFocus();
        mWebView.setWebChromeClient(new WebChromeClient());

        // Registered before the first loadUrl in onResume, so the very first page already sees the
        // object.
        mWebView.addJavascriptInterface(js, "Android");

        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSaveFormData(true);
        mWebSettings.setLoadWithOverviewMode(true); // 自适应屏幕
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        // The bar starts hidden. onPageStarted shows it only while isNeedProgress is true, and
        // onPageFinished hides it again.
        progressBar.setVisibility(View.GONE);
        if(isRequestByHelp){
            im_header_layout.setVisibility(View.GONE);
        }

        // titleContent is null when the "titleContent" extra is missing, because readIntentParams
        // replaces the "" default.
        if (isNeedTitle) buildeTitle();
    }

    private void buildeTitle(){
        new TitleBarHelper(this)
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        finish();
                    }
                }).setTitle(titleContent)
                .setContactNameClick(0, new View.OnClickListener(){
                    @Override
                    public void onClick(View v){

                    }
                });
    }

    private void setWebviewClient(){
        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);

                // Runs after every finished load, including the bundled error page loaded by
                // onReceivedError.
                mWebView.loadUrl("javascript:action()");

            }

            public boolean shouldOverrideUrlLoading(WebView view, String url){

                // 如果页面中链接，如果希望点击链接继续在当前browser中响应，
                // 而不是新开Android的系统browserz中响应该链接，必须覆盖 WebViewClient对象
                if(url != null && url.startsWith("tel:")){

                }else{
                    WebLinks.follow(MyInfoWebActivity.this, view, url, mUrl);
                }
                return true;

            }

            @Override
            public void onLoadResource(WebView view, String url){
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                super.onPageStarted(view, url, favicon);
                if(isNeedProgress)progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl){
                super.onReceivedError(view, errorCode, description, failingUrl);
                 // Replaces the failed page with the bundled error asset. Finishing that load also
                 // triggers onPageFinished, and with it action().
                 view.loadUrl("file:///android_asset/error.html");
            }

        });

    }

    /**
     * The no-argument Handler constructor binds to the looper of the creating thread, here the
     * main thread, so handleMessage may touch views and dialogs.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch(msg.what){
                case 3000:
                    // msg.obj is cast to String for the dialog text. A failure such as a
                    // ClassCastException is caught and only printed.
                    try{
                        final int code = msg.arg1;
                        DialogUtils.createTextDialog(MyInfoWebActivity.this, new
                                DialogUtils.DialogCallback(){
                            @Override
                            public boolean onOkClick(View v){
                                // OK closes the activity only when arg1 is 200. Any other code
                                // leaves the user on the page.
                                if(code == 200){
                                    finish();
                                }
                                return true;
                            }

                            @Override
                            public boolean onCancelClick(View v){
                                return false;
                            }

                            @Override
                            public boolean onNeutralClick(View v){
                                return false;
                            }

                            @Override
                            public void onInitDialog(Dialog dialog, ViewGroup root){
                            }
                        }, "提示", (String)msg.obj).show();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;

                // Cases 1000, 9011, 9000 and 7000 all broadcast the same alarm action through
                // appContext, which is inherited from BaseActivity. Only the re-login text in the
                // "msg" extra differs.
                case 1000:
                    Intent mintent = new Intent();
                    mintent.setAction("com.solronix.business.broadcast.alarm");
                    mintent.putExtra("msg", "您的帐号在别处登录，请重新登录！");
                    appContext.sendBroadcast(mintent);
                    break;
                case 9011:
                    Intent mintent1 = new Intent();
                    mintent1.setAction("com.solronix.business.broadcast.alarm");
                    mintent1.putExtra("msg", "登录信息已失效，请重新登录！");
                    appContext.sendBroadcast(mintent1);
                    break;
                case 9000:
                    Intent mintent2 = new Intent();
                    mintent2.setAction("com.solronix.business.broadcast.alarm");
                    mintent2.putExtra("msg", "用户名或密码错误，请重新登录！");
                    appContext.sendBroadcast(mintent2);
                    break;
                case 7000:
                    Intent mintent3 = new Intent();
                    mintent3.setAction("com.solronix.business.broadcast.alarm");
                    mintent3.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
                    appContext.sendBroadcast(mintent3);
                    break;
                case 7777: // 刷新token
                    // The same millisecond value both derives the token and is passed to the page,
                    // so the page receives the time the token was built for. All three values are
                    // placed inside single-quoted JS arguments as they are.
                    long time = System.currentTimeMillis();
                    String token = js.getTokenByTime(time);
                    String id = js.getBase64UserId();
                    mWebView.loadUrl("javascript:resetToken('" + token + "','" + time + "','" + id + "')");
                    break;
                default:
                    break;
            }
        }
    };

    private void readIntentParams(){
        Intent intent = getIntent();
        mUrl = intent.getStringExtra("url");
        // getBooleanExtra returns its default when the key is missing. isNeedProgress and
        // isRequestByHelp become false, and isNeedTitle becomes true.
        isNeedProgress = intent.getBooleanExtra("isNeedProgress", false);
        isRequestByHelp = intent.getBooleanExtra("isRequestByHelp", false);
        titleContent = intent.getStringExtra("titleContent");
        isNeedTitle = intent.getBooleanExtra("isNeedTitle", true);
    }
}
