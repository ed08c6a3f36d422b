/*
 * Shows a web page with three tab buttons and connects the page to native code through a
 * JSInterface that the page reaches as "Android". onCreate reads the extras, creates the bridge
 * with mHandler and the phone number, and only then calls initUI, which registers the bridge and
 * starts a cache-first load of mUrl. After that, setWebviewClient installs the client. onResume
 * loads mUrl again with a cache mode chosen from connectivity. Each button stores a query type
 * from "1" to "3" on the bridge, highlights itself and resets the other two, records a statistics
 * event, and reloads mUrl. mHandler turns bridge messages into a dialog, a re-login broadcast or a
 * token refresh.
 */
package com.solronix.business.web;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

public class MyPackageWebActivity extends BaseActivity implements View.OnClickListener{

    private JSInterface js;
    private ProgressBar progressBar = null;
    WebSettings mWebSettings = null;
    WebView mWebView = null;
    String mUrl = null;
    /**
     * Static and shared by all instances. readIntentParams sets it to false whenever the
     * "isNeedProgress" extra is missing.
     */
    public static Boolean isNeedProgress = true;// 是否需要加载进度条
    /**
     * Static like isNeedProgress. When true, initUI hides the header layout.
     */
    private static Boolean isRequestByHelp = false;
    /**
     * Read from the "phoneNum" extra and passed to js.setOpertator in onCreate.
     */
    private String phoneNum;
    private String titleContent = "";
    private RelativeLayout im_header_layout;
    /**
     * Becomes true when the extra is absent, so the title bar is built by default.
     */
    private boolean isNeedTitle;

    private TextView tv_username;
    private TextView tv_userid;

    private Button btn_1;
    private Button btn_2;
    private Button btn_3;

    private AppVersionStore mDao; // 数据库接口
    /**
     * Application context, used for broadcasts, resource lookups and ActionStatistics. Its
     * lifetime is not tied to this activity.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mContext = this.getApplicationContext();
        setChildContentView(R.layout.activity_my_package_web);
        setDefaultHeadContentView();
        // Must come before the bridge is created, since setOpertator needs phoneNum filled in
        // here.
        readIntentParams();

        mDao = AppVersionStore.getInstance(getApplicationContext());

        // Created before initUI, which hands js to addJavascriptInterface. mHandler is already set
        // at this point because field initializers run before onCreate.
        js = new JSInterface(getApplicationContext(), mHandler);
        js.setOpertator(phoneNum);

        initUI();
        // Runs after initUI has already started loading mUrl, so that first load begins before
        // this custom client is in place.
        setWebviewClient();

    }

    @Override
    protected void onResume(){
        super.onResume();

        // Online uses normal caching. Offline falls back to any cached copy.
        if(NetworkUtils.isNetworkConnected(getApplicationContext())){
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }else{
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Each resume reloads mUrl, including the first one that directly follows the load started
        // in initUI.
        mWebView.loadUrl(mUrl);


    }

    private void initUI(){
        im_header_layout = (RelativeLayout)findViewById(R.id.im_header_layout);
        mWebView = (WebView)findViewById(R.id.webView1);

        // 添加滚动条
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // 隐藏垂直滚动条
        mWebView.setVerticalScrollBarEnabled(false);

        mWebView.requestFocus();
        mWebView.setWebChromeClient(new WebChromeClient());

        // Registered before the loadUrl a few lines below, so the page can call Android from its
        // first load.
        mWebView.addJavascriptInterface(js, "Android");


        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSaveFormData(true);// 保存表格数据
        mWebSettings.setLoadWithOverviewMode(true);// 自适应屏幕
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // Forces cache-first for this initial load whatever the connectivity. onResume then
        // replaces the mode.
        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // mUrl is null if the "url" extra was not supplied.
        mWebView.loadUrl(mUrl);

        progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        // Hidden until onPageStarted shows it, which happens only when isNeedProgress is true.
        progressBar.setVisibility(View.GONE);

        if(isRequestByHelp){
            im_header_layout.setVisibility(View.GONE);
        }

        // titleContent may be null, since readIntentParams assigns the raw extra.
        if (isNeedTitle) buildeTitle();

        // 初始化按钮
        btn_1 = (Button)findViewById(R.id.btn_1);
        // The layout must contain btn_1, btn_2 and btn_3, because all three get a listener right
        // away.
        btn_2 = (Button)findViewById(R.id.btn_2);
        btn_3 = (Button)findViewById(R.id.btn_3);

        // 点击事件
        btn_1.setOnClickListener(this);
        btn_2.setOnClickListener(this);
        btn_3.setOnClickListener(this);
    }

    private void buildeTitle(){
        new TitleBarHelper(this)
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        finish();// 销毁当前activity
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

                // Calls the page's action() after every finished load, including the error asset
                // and each reload triggered by a tab button.
                mWebView.loadUrl("javascript:action()");


            }

            public boolean shouldOverrideUrlLoading(WebView view, String url){

                // 如果页面中链接，如果希望点击链接继续在当前browser中响应，
                // 而不是新开Android的系统browserz中响应该链接，必须覆盖 WebViewClient对象
                if(url != null && url.startsWith("tel:")){

                }else{
                    WebLinks.follow(MyPackageWebActivity.this, view, url, mUrl);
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
                // 根据是否可需要显示
                if(isNeedProgress)progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl){
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Loads the bundled error page in place of the failed URL. Its onPageFinished then
                // fires as usual.
                view.loadUrl("file:///android_asset/error.html");
            }

        });

    }

    /**
     * Bound to the creating thread's looper, the main thread, so messages can safely update the
     * WebView and show dialogs.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);

            // A single variable is reused by the broadcast cases, but each case builds a new
            // Intent.
            Intent mintent = null;

            switch(msg.what){
                case 3000:
                    try{
                        // Captured as final so the OK callback can read it after handleMessage
                        // returns.
                        final int code = msg.arg1;
                        DialogUtils.createTextDialog(MyPackageWebActivity.this, new
                                DialogUtils.DialogCallback(){
                            @Override
                            public boolean onOkClick(View v){
                                // Only code 200 closes the activity when OK is pressed.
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

                // These four cases send the same alarm action and differ only in the re-login text
                // placed under "msg".
                case 1000:
                    mintent = new Intent();
                    mintent.setAction("com.solronix.business.broadcast.alarm");
                    mintent.putExtra("msg", "您的帐号在别处登录，请重新登录！");
                    mContext.sendBroadcast(mintent);
                    break;
                case 9011:
                    mintent = new Intent();
                    mintent.setAction("com.solronix.business.broadcast.alarm");
                    mintent.putExtra("msg", "登录信息已失效，请重新登录！");
                    mContext.sendBroadcast(mintent);
                    break;
                case 9000:
                    mintent = new Intent();
                    mintent.setAction("com.solronix.business.broadcast.alarm");
                    mintent.putExtra("msg", "用户名或密码错误，请重新登录！");
                    mContext.sendBroadcast(mintent);
                    break;
                case 7000:
                    mintent = new Intent();
                    mintent.setAction("com.solronix.business.broadcast.alarm");
                    mintent.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
                    mContext.sendBroadcast(mintent);
                    break;
                case 7777: // 刷新token
                    // One timestamp is used both to compute the token and as the time argument.
                    // For example, time 5000 gives resetToken('<token for 5000>','5000','<id>').
                    long time = System.currentTimeMillis();
                    String token = js.getTokenByTime(time);
                    String id = js.getBase64UserId();
                    mWebView.loadUrl("javascript:resetToken('" + token + "','" + time + "','" + id +
                            "')");
                    break;
                default:
                    break;
            }
        }
    };


    private void readIntentParams(){
        Intent intent = getIntent();
        mUrl = intent.getStringExtra("url");
        // Missing keys fall back to their defaults: false for the two flags, true for isNeedTitle,
        // and null for the strings.
        isNeedProgress = intent.getBooleanExtra("isNeedProgress", false);
        isRequestByHelp = intent.getBooleanExtra("isRequestByHelp", false);
        titleContent = intent.getStringExtra("titleContent");
        isNeedTitle = intent.getBooleanExtra("isNeedTitle", true);
        phoneNum = intent.getStringExtra("phoneNum");
        System.out.println("url:" + mUrl);
    }

    @Override
    public void onClick(View v){
        // Highlighting is rebuilt from scratch on every click. The pressed button gets the
        // highlight text color and orange background, and the other two get the default color and
        // white background.
        int id = v.getId();
        ColorStateList highlight_color;
        ColorStateList default_color;

        // Both color lists and both backgrounds are looked up again on every click, before the
        // switch picks a button.
        highlight_color = mContext.getResources().getColorStateList(R.color.highlight_text_color);
        default_color = mContext.getResources().getColorStateList(R.color.default_text_color);

        Drawable highlight_bg = mContext.getResources().getDrawable(R.color.orange);
        Drawable default_bg = mContext.getResources().getDrawable(R.color.white);

        // A click from any other view matches no case and changes nothing.
        switch(id){
            case R.id.btn_1:
                ActionStatistics.getInstance(mContext).record("13030001");
                // The query type is set on the bridge before the reload below, so the page loads
                // with the new type in place.
                js.setQryType("1");
                btn_1.setTextColor(highlight_color);
                btn_2.setTextColor(default_color);
                btn_3.setTextColor(default_color);
                if(Build.VERSION.SDK_INT >= 16){
                    btn_1.setBackgroundDrawable(highlight_bg);
                    btn_2.setBackgroundDrawable(default_bg);
                    btn_3.setBackgroundDrawable(default_bg);
                }else{
                    btn_1.setBackgroundDrawable(highlight_bg);
                    btn_2.setBackgroundDrawable(default_bg);
                    btn_3.setBackgroundDrawable(default_bg);
                }
                // Reloads mUrl with whatever cache mode the last onResume chose.
                mWebView.loadUrl(mUrl);
                break;
            case R.id.btn_2:
                ActionStatistics.getInstance(mContext).record("13030002");
                // For example, pressing btn_2 stores "2" and leaves btn_2 as the only orange
                // button.
                js.setQryType("2");
                btn_1.setTextColor(default_color);
                btn_2.setTextColor(highlight_color);
                btn_3.setTextColor(default_color);
                if(Build.VERSION.SDK_INT >= 16){
                    btn_1.setBackgroundDrawable(default_bg);
                    btn_2.setBackgroundDrawable(highlight_bg);
                    btn_3.setBackgroundDrawable(default_bg);
                }else{
                    btn_1.setBackgroundDrawable(default_bg);
                    btn_2.setBackgroundDrawable(highlight_bg);
                    btn_3.setBackgroundDrawable(default_bg);
                }
                mWebView.loadUrl(mUrl);
                break;
            case R.id.btn_3:
                ActionStatistics.getInstance(mContext).record("13030003");
                // Same pattern for the third tab: type "3", and only btn_3 is highlighted.
                js.setQryType("3");
                btn_1.setTextColor(default_color);
                btn_2.setTextColor(default_color);
                btn_3.setTextColor(highlight_color);
                if(Build.VERSION.SDK_INT >= 16){
                    btn_1.setBackgroundDrawable(default_bg);
                    btn_2.setBackgroundDrawable(default_bg);
                    btn_3.setBackgroundDrawable(highlight_bg);
                }else{
                    btn_1.setBackgroundDrawable(default_bg);
                    btn_2.setBackgroundDrawable(default_bg);
                    btn_3.setBackgroundDrawable(highlight_bg);
                }

                mWebView.loadUrl(mUrl); // 刷新界面显示，此处必须刷新
                break;
        }
    }

}
