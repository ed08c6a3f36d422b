/*
 * Shows the page named by the "url" extra in a WebView with an "Android" JavaScript bridge, and
 * carries out native actions for the page through handler codes. Those actions are token refresh,
 * login alert broadcasts, message dialogs, barcode scanning, opening the main tab screen, re-login
 * and closing. Scan results come back in onActivityResult. They are checked to be exactly 19
 * digits and then passed to the page's completeScanCard function. The page is loaded once in
 * initUI with cache-first mode, and onResume only changes the cache mode.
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;
import com.solronix.business.zxing.activity.CaptureActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumManagerWebActivity extends BaseActivity {
    private WebView web;
    Context context;
    private String URL;
    private ProgressBar progressBar;
    WebSettings mWebSettings;
    private JSInterface js;
    Dialog mAlarmDialog;

    /**
     * Public and static, so one value is shared by every instance and any code can change it. When
     * it is false, onPageStarted leaves the progress bar hidden.
     */
    public static Boolean isNeedProgress = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_card_manager);
        // Created before initUI, which registers it with the WebView. mHandler already exists
        // because field initializers run before onCreate.
        js = new JSInterface(getApplicationContext(), mHandler);
        initData();
        initUI();
        setWebviewClient();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the cache mode changes here, and the page is not reloaded on resume.
        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    // 初始化数据
    private void initData() {
        context = this.getApplicationContext();
        // Null if the launching intent has no "url" extra.
        URL = getIntent().getStringExtra("url");
    }

    private void initUI() {
        web = (WebView) this.findViewById(R.id.webView);
        web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        web.setVerticalScrollBarEnabled(false);
        web.requestFocus();
        web.setWebChromeClient(new WebChromeClient());
        //Bind the Java to JS methods
        web.addJavascriptInterface(js, "Android");
        mWebSettings = web.getSettings();
        mWebSettings.setJavaScriptEnabled(true);

        mWebSettings.setSaveFormData(true);
        mWebSettings.setLoadWithOverviewMode(true);

        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // Cache-first mode applies to the load below, because onResume changes the mode only after
        // onCreate returns.
        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        web.loadUrl(URL);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
    }

    // 设置WebViewClient
    private void setWebviewClient() {
        web.setWebViewClient(new WebViewClient() {
            /*
             * (non-Javadoc)
             * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // Calls the page's action function with no arguments after every finished load,
                // the error page included.
                web.loadUrl("javascript:action()");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null || !url.startsWith("tel:")) {
                    // Non-tel links are passed to WebLinks.follow with URL as the base. Returning
                    // true keeps the WebView from navigating by itself, so tel: links do nothing.
                    WebLinks.follow(NumManagerWebActivity.this, view, url, URL);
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
                if (isNeedProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error swaps in the bundled error page.
                view.loadUrl("file:///android_asset/error.html");
            }
        });
    }

    /**
     * 消息处理
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Bridge codes arrive here, and unknown codes are ignored. The token, broadcast,
            // re-login and close cases behave as in the other web activity.
            super.handleMessage(msg);
            switch (msg.what) {
                case 7777:
                    long at = System.currentTimeMillis();
                    String token = js.getTokenByTime(at);
                    String nc = js.getBase64UserId();
                    web.loadUrl("javascript:resetToken('" + token + "','" + at + "','" + nc + "')");
                    break;
                case 9011: {
                    Intent intent = new Intent();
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
                case 6000: {
                    // Code 6000 shows the text carried in msg.obj.
                    showDialog((String) msg.obj);
                }
                break;
                case 8000: {
                    Intent openCameraIntent = new Intent(context, CaptureActivity.class);
                    // 65552 is the request code that onActivityResult matches to find the scan
                    // result.
                    startActivityForResult(openCameraIntent, 65552);
                }
                break;
                case 4000: {
                    Intent intent = new Intent(context, MainTabFragmentActivity.class);
                    // Opens the main tab screen without finishing this activity.
                    startActivity(intent);
                }
                break;
                case 5000: {
                    // Re-login starts only when registration info is stored.
                    if (RegistrationStore.getInfo(context) != null) {
                        new ReLoginTask(context).execute(new String[]{""});
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case 2000:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 65552:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String scanResult = bundle.getString("result");
                        if (scanResult != null) {
                            // Only an exact 19-digit numeric string reaches the page. For example,
                            // "1234567890123456789" is sent to completeScanCard, while "12345" or
                            // a 19-character code that contains a letter brings up the error
                            // toast.
                            if (scanResult.isEmpty() || !isNumeric(scanResult) || scanResult.length() != 19) {
                                SuperToastFactory.create(context, "请扫描正确的一维码！", SuperToast.ToastStyle.ERROR, 4000).show();
                            } else {
                                web.loadUrl("javascript:completeScanCard('" + scanResult + "')");
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    //判断是否全是数字
    private boolean isNumeric(String str) {
        // matches() tests the whole string, and "*" also accepts an empty string. The length check
        // in onActivityResult therefore does the real filtering.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * Shows the page's message in a dialog.
     */
    private void showDialog(String message) {
        // Uses the activity rather than the application context, because a dialog needs an
        // activity window.
        DialogUtils.createIosDialog(this, message, null, "确定").show();
    }
}
