/*
 * Hosts a server commission page in a WebView and bridges it to native code. onCreate reads intent
 * extras and builds the page URL, sets up the WebView with the JSInterface bridge named Android,
 * then installs the WebViewClient. Each onResume picks a cache mode from connectivity and reloads
 * the URL. When a page finishes loading, the client calls the page's action function with the
 * depType and type extras. The bridge's coded messages reach mHandler, which broadcasts re-login
 * alarms, refreshes the page token, shows dialogs, closes the screen, or runs GetPermission to
 * refresh stored permissions and then finish.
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

/**
 * The type Commission detail web.
 */
public class CommissionDetailWeb extends BaseActivity {

    private WebView mWebView;
    private WebSettings mWebSettings;
    private ProgressBar progressBar;
    /**
     * Page address built once in readParams. Its time parameter is fixed when the activity is
     * created, so every onResume reloads exactly the same address.
     */
    private String mUrl;
    /**
     * Bridge object exposed to page script; message 7777 also uses it for the token and the user
     * id.
     */
    private JSInterface js;
    /**
     * Raw intent extras that onPageFinished splices unquoted into the action call. A missing extra
     * becomes the text null there.
     */
    private String depType;
    private String type;
    /**
     * Application context, used for the connectivity check and by GetPermission to open the user's
     * UserInfoStore.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_my_info_web);
        context = getApplicationContext();
        // Order matters: readParams sets mUrl before initUI loads it, and initUI assigns mWebView
        // and mWebSettings, which setWebviewClient and onResume both use.
        readParams();
        initUI();
        setWebviewClient();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Offline, LOAD_CACHE_ELSE_NETWORK lets previously cached page content be shown; online,
        // normal caching rules apply.
        if (NetworkUtils.isNetworkConnected(context)) {
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Runs on every resume, including the first one, so the page reloads each time the screen
        // returns to the foreground.
        mWebView.loadUrl(mUrl);
    }

    private void initUI() {
        // mHandler is passed to the bridge; handleMessage below dispatches on the message codes it
        // receives.
        js = new JSInterface(getApplicationContext(), mHandler);
        mWebView = (WebView) findViewById(R.id.webView1);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.requestFocus();
        mWebView.setWebChromeClient(new WebChromeClient());
        // Page script reaches the bridge as the global object Android, which needs the JavaScript
        // setting enabled just below.
        mWebView.addJavascriptInterface(js, "Android");
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSaveFormData(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // The first load starts here, before setWebviewClient installs the client, and onResume
        // loads the same URL again.
        mWebView.loadUrl(mUrl);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(ProgressBar.GONE);
    }

    private void setWebviewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Fires for every finished page, including the bundled error page, so action is
                // called there too. Example: depType 2 and type 5 produce javascript:action(2,5);
                // without quotes, the values are read as script expressions.
                progressBar.setVisibility(ProgressBar.GONE);
                mWebView.loadUrl("javascript:action(" + depType + "," + type + ")");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true below means the WebView never loads a link by itself. tel: links
                // are dropped, and every other URL is passed to WebLinks.follow together with
                // mUrl.
                if (url != null && url.startsWith("tel:")) {// tel: links are not loaded in the WebView
                } else {
                    WebLinks.follow(CommissionDetailWeb.this, view, url, mUrl);
                }
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {

                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                // Shown here and hidden again in onPageFinished, so it is visible while any page,
                // including the error page, is loading.
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);

                // Any reported load error replaces the current page with the bundled error page.
                view.loadUrl("file:///android_asset/error.html");
            }
        });
    }

    private void readParams() {
        // The current time in milliseconds is appended as a query parameter, so each new activity
        // instance requests a distinct address.
        String url = "/eas/index_commission.html?time=" + System.currentTimeMillis();
        mUrl = ServerEndpoints.buildUrl(url, 3, 1);
        Intent in = getIntent();
        depType = in.getStringExtra("depType");
        type = in.getStringExtra("type");
        LogHelper.log("Concern Detail url:" + mUrl + ", DepType = " + depType + ", Type = " + type);
    }


    /**
     * Background refresh of the user's permissions, started by message 5000. On a 200 reply it
     * stores the result and closes the activity.
     */
    private class GetPermission extends BaseAsyncTask<String, Integer, HttpPermissionDomain>{
        private AppVersionStore commDBDAO;
        public GetPermission(Context context){
            commDBDAO = AppVersionStore.getInstance(context);
        }
        @Override
        protected HttpPermissionDomain doInBackground(String... arg0) {
            // Without registration info there is no token, so the task returns null and
            // onPostExecute does nothing.
            RegistrationInfo ar = RegistrationStore.getInfo(appContext);
            if (ar == null) {
                return null;
            }
            // The same timestamp feeds generateToken and is sent as a string, keeping the token
            // and its time paired in one request.
            long at = System.currentTimeMillis();
            HttpPermissionDomain result = HttpApi.getPermissionList(ar.generateToken(at), UserInfoStore.getInstance(context,ar.getUserId()).getStructureSign(), String.valueOf(at));
            return result;
        }
        @Override
        protected void onPostExecute(HttpPermissionDomain result) {
            super.onPostExecute(result);
            if (result != null) {
                // Only code 200 is acted on. Any other code, or a null result, leaves stored data
                // unchanged and the screen open.
                if (result.getCode() == 200) {
                    if (result.getData() != null) {
                        UserCustomization.saveTabsAndFunctions(result.getData().getTabs(), result.getData().getMoreFunctions());
                        RegistrationInfo ar = RegistrationStore.getInfo(appContext);
                        if (ar != null) {
                            UserInfoStore.getInstance(context, ar.getUserId()).saveStructureSign(result.getData().getSign(), result.getData().getFlag());
                            // Permissions are cleared before saving. An empty or null list
                            // therefore leaves none stored for the user, and WorkbenchFragment is
                            // not notified.
                            commDBDAO.clearPermissions(ar.getUserId());
                            List<Permission> permissions = result.getData().getPermission();
                            if (permissions != null && permissions.size() > 0) {
                                commDBDAO.savePermissions(ar.getUserId(), permissions);
                                /****保存完权限后通知WorkbenchFragment******/
                                EventBus.getDefault().post(new NoteHolder(WorkbenchFragment.class.getSimpleName()));
                            }
                        }
                    }
                    // Finishing happens on any 200 reply, even when getData is null and nothing
                    // was saved.
                    try {
                        CommissionDetailWeb.this.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }


    /*****************************************************************************************
     * Web Bridge Handler
     *****************************************************************************************/
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // Codes 9000, 1000, 7000 and 9011 each send the same alarm broadcast action, differing
            // only in the fixed msg extra.
            switch (msg.what) {
                case 9000:
                    Intent alarm = new Intent();
                    alarm.setAction("com.solronix.business.broadcast.alarm");
                    alarm.putExtra("msg", "用户名或密码错误，请重新登录！");
                    appContext.sendBroadcast(alarm);
                    break;
                case 1000:
                    Intent alarm2 = new Intent();
                    alarm2.setAction("com.solronix.business.broadcast.alarm");
                    alarm2.putExtra("msg", "您的帐号在别处登录，请重新登录！");
                    appContext.sendBroadcast(alarm2);
                    break;
                case 7000:
                    Intent alarm3 = new Intent();
                    alarm3.setAction("com.solronix.business.broadcast.alarm");
                    alarm3.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
                    appContext.sendBroadcast(alarm3);
                    break;
                case 9011:
                    Intent alarm4 = new Intent();
                    alarm4.setAction("com.solronix.business.broadcast.alarm");
                    alarm4.putExtra("msg", "登录信息已失效，请重新登录！");
                    appContext.sendBroadcast(alarm4);
                    break;
                case 7777:
                    //resetToken
                    long timeStamp = System.currentTimeMillis();
                    // A fresh timestamp is taken for the token, then passed to the page's
                    // resetToken with the token and the Base64 user id, all as quoted strings.
                    String AndroidToken = js.getTokenByTime(timeStamp);
                    String userId = js.getBase64UserId();
                    mWebView.loadUrl("javascript:resetToken('" + AndroidToken + "','" + timeStamp + "','" + userId + "')");
                    break;

                case 2000:
                    finish();
                    break;

                case 5000:
                    // The refresh runs in the background while msg.obj is toasted at once; the
                    // activity closes later only if the refresh returns 200.
                    new GetPermission(appContext).execute("");
                    String Msg = (String) msg.obj;
                    Toast.makeText(appContext, Msg, Toast.LENGTH_LONG).show();
                    break;

                case 3000:
                    try {
                        // arg1 decides what OK does: 200 closes the activity, and any other value
                        // leaves it open.
                        int tag = msg.arg1;
                        DialogUtils.DialogCallback callback = new DialogUtils.DialogCallback() {
                            @Override
                            public void onInitDialog(Dialog dlg, ViewGroup contView) {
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
                            public boolean onOkClick(View v) {
                                if (tag == 200) {
                                    finish();
                                }
                                return true;
                            }
                        };
                        Dialog dlg = DialogUtils.createTextDialog(CommissionDetailWeb.this, callback, "提示", (String) msg.obj);
                        dlg.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops all pending messages so none is handled after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
