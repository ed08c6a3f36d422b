/*
 * Shows a bill web page in a WebView for one of five recent months, picked through a radio group
 * whose labels and tags onResume builds by stepping back one month at a time from the time
 * captured at creation. The chosen month goes into a JSInterface object (setStartTime/setEndTime),
 * which page script sees as "Android", and the intent's url is then loaded again. The page side
 * reaches back through mHandler, which the JSInterface is built with: message codes send logout
 * broadcasts, show a dialog or push a fresh token into the page. onCreate must set up data, intent
 * params and views before the WebViewClient, and the first page load happens in onResume.
 */
package com.solronix.business.web;

import android.annotation.SuppressLint;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.tools.DateFormatter;
import com.solronix.business.tools.NetworkUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.js.JSInterface;

@SuppressLint("SetJavaScriptEnabled")
public class HistoryBillWebActivity extends BaseActivity {
    /**
     * Application context, used only for the network check in onResume.
     */
    private Context context;
    private ProgressBar progressBar = null;
    /**
     * Taken in initUI; onResume sets its cache mode again on every resume.
     */
    WebSettings mWebSettings = null;
    WebView mWebView = null;
    /**
     * Built in initData around mHandler and shared two ways: page script calls it as "Android",
     * and the month buttons write the selected range into it before each reload.
     */
    private JSInterface js;

    /**
     * rb_01 is the previous month and each later button is one month earlier. tag_first holds
     * year+month (rb_01) or year+month+"01" (the others), and tag_second holds year plus a
     * two-digit month.
     */
    private RadioButton rb_01, rb_02, rb_03,rb_04, rb_05;
    RadioGroup rd_group;
    TextView tv_info;
    /**
     * year and month are the cursor of onResume's month walk and are carried from one button's
     * step to the next.
     */
    String year, month, day,timeResult,titleContent;
    private  boolean isNeedProgress;
    private boolean isNeedTitle;
    private boolean isRequestByHelp;
    /**
     * Set once in initData, so resuming later never moves the five-month window.
     */
    private Long nowTime;
    private AppVersionStore mDao;
    // 用于页面加载的url
    String mUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initData creates js before initUI registers it, and initUI assigns
        // mWebView before setWebviewClient uses it. Nothing is loaded here; onResume does the
        // first load.
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_history_bill_web);
        setDefaultHeadContentView();
        initData();
        readIntentParams();
        initUI();
        setWebviewClient();
    }

    /**
     * A Handler built without a Looper binds to the creating thread, here the main thread, so
     * handleMessage may touch the WebView and views. Codes not listed are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Codes 1000, 9000, 7000 and 9011 all send the same alarm broadcast through
                // appContext and differ only in the message text; this activity does not finish
                // itself for them.
                case 1000:
                    Intent intent = new Intent();
                    intent.setAction("com.solronix.business.broadcast.alarm");
                    intent.putExtra("msg", "您的帐号在别处登录，请重新登录！");
                    appContext.sendBroadcast(intent);
                    break;
                case 3000:
                    try{
                        // arg1 is a status code; only 200 closes the activity once OK is pressed.
                        // The dialog text is msg.obj, which must be a String or the cast throws.
                        final int code = msg.arg1;
                        DialogUtils.createTextDialog(HistoryBillWebActivity.this, new DialogUtils.DialogCallback() {
                            @Override
                            public boolean onOkClick(View view) {
                                if (code == 200) {
                                    HistoryBillWebActivity.this.finish();
                                }
                                return true;
                            }

                            @Override
                            public boolean onNeutralClick(View view) {
                                return false;
                            }

                            @Override
                            public void onInitDialog(Dialog dialog, ViewGroup group) {
                            }

                            @Override
                            public boolean onCancelClick(View view) {
                                return false;
                            }
                        }, "提示", (String) msg.obj).show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 9000:
                    Intent intent1 = new Intent();
                    intent1.setAction("com.solronix.business.broadcast.alarm");
                    intent1.putExtra("msg", "用户名或密码错误，请重新登录！");
                    appContext.sendBroadcast(intent1);
                    break;
                case 7000:
                    Intent intent2 = new Intent();
                    intent2.setAction("com.solronix.business.broadcast.alarm");
                    intent2.putExtra("msg", "用户不存在，请联系管理员后重新登录！");
                    appContext.sendBroadcast(intent2);
                    break;
                case 9011:
                    Intent intent3 = new Intent();
                    intent3.setAction("com.solronix.business.broadcast.alarm");
                    intent3.putExtra("msg", "登录信息已失效，请重新登录！");
                    appContext.sendBroadcast(intent3);
                    break;
                case 7777:
                    // A new timestamp is taken for each refresh, and the token is derived from it
                    // by js. Both, plus the Base64 user id, are spliced into single-quoted
                    // JavaScript string arguments of the page's resetToken.
                    long nowTime = System.currentTimeMillis();
                    String tokenByTime = js.getTokenByTime(nowTime);
                    String base64Id = js.getBase64UserId();
                    mWebView.loadUrl("javascript:resetToken('" + tokenByTime + "','" + nowTime + "','"
                            + base64Id + "')");
                // Case 7777 has no break and falls into default, which only breaks.
                default:
                    break;
            }
        }
    };

    private void setWebviewClient() {
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished load, including error.html, so the page's action() is
                // invoked on that page too.
                progressBar.setVisibility(View.GONE);
                mWebView.loadUrl("javascript:action()");
            }

            // tel: links and links off the page's own host are swallowed, other urls are loaded in this WebView
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both branches return true, so the WebView never follows a link by itself; a
                // same-host url is opened only through the explicit loadUrl.
                if (url == null || !url.startsWith("tel:")) {
                    if (WebLinks.isSameHost(url, mUrl)) {
                        view.loadUrl(url);
                    }
                    return true;
                } else {
                    return true;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The bar appears only if the launching intent asked for it; onPageFinished hides
                // it again.
                if (isNeedProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Replaces the failed page with the bundled error page.
                view.loadUrl("file:///android_asset/error.html");
            }
        });
    }

    private void initData() {
        context = getApplicationContext();
        // mHandler is passed in so the JSInterface side can post the codes handled above; the
        // operator comes from the "phoneNum" extra.
        js = new JSInterface(getApplicationContext(), mHandler);
        js.setOpertator(getIntent().getStringExtra("phoneNum"));
        mDao = AppVersionStore.getInstance(getApplicationContext());
        // Fixed reference time for the month buttons.
        nowTime = System.currentTimeMillis();
    }

    private void initUI() {
        rb_01 = (RadioButton) findViewById(R.id.rb_01);
        rb_02 = (RadioButton) findViewById(R.id.rb_02);
        rb_03 = (RadioButton) findViewById(R.id.rb_03);
        rb_04 = (RadioButton) findViewById(R.id.rb_04);
        rb_05 = (RadioButton) findViewById(R.id.rb_05);
        rd_group = (RadioGroup) findViewById(R.id.rb_group);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // Hidden until onPageStarted shows it.
        progressBar.setVisibility(View.GONE);

        tv_info = (TextView) findViewById(R.id.tv_info);

        mWebView = (WebView) findViewById(R.id.webView1);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.requestFocus();// 获得焦点
        mWebView.setWebChromeClient(new WebChromeClient());

        // Exposes js to page script under the name "Android"; the first load comes later in
        // onResume, so the page sees it from the start.
        mWebView.addJavascriptInterface(js, "Android");

        mWebSettings = mWebView.getSettings();
        // Script must run for the action() and resetToken calls made from Java.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSaveFormData(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    }

    private void readIntentParams() {
        Intent intent = getIntent();
        // The only page this activity loads itself, apart from error.html and same-host links; the
        // extra is read a second time below with the same result.
        mUrl = intent.getStringExtra("url");
        // Progress bar is off unless requested; isNeedTitle defaults to true.
        isNeedProgress = intent.getBooleanExtra("isNeedProgress", false);
        isRequestByHelp = intent.getBooleanExtra("isRequestByHelp", false);
        titleContent = intent.getStringExtra("titleContent");
        isNeedTitle = intent.getBooleanExtra("isNeedTitle", true);
        mUrl = intent.getStringExtra("url");
        System.out.println("webload url :" + mUrl);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume: labels, tags and listener are rebuilt and the page is reloaded.
        // Because nowTime is fixed, the labels come out the same each time.
        timeResult = DateFormatter.formatDate("yyyy-MM-dd", nowTime);

        // "yyyy-MM-dd" splits into year, month and day parts.
        String[] times = timeResult.split("-");
        year = times[0];
        month = times[1];
        // Step back one month; a month of 1 becomes 0, which wraps to 12 and moves the year back
        // by one.
        int monthInt = Integer.parseInt(month);
        monthInt = monthInt - 1;
        if (monthInt <= 0) {
            monthInt += 12;
            year = (Integer.parseInt(year) - 1) + "";
        }
        // Pad single-digit months to two characters, so 2 becomes "02".
        if (9 >= monthInt) {
            month = "0" + monthInt;
        } else {
            month = "" + monthInt;
        }
        day = "01";
        // Label shows the month over the year.
        rb_01.setText(month + "月\n" + year);
        rb_01.setTextColor(getResources().getColor(R.color.highlight_text_color));
        rb_01.setChecked(true);
        // The untagged tag holds year+month+"01"; it is read only for the first tv_info text
        // below.
        rb_01.setTag(year + month + day);
        rb_01.setTag(R.id.tag_first, year + month);
        String mon = "" + Integer.parseInt(month);
        // The month is parsed and padded again, so tag_second equals year+month here.
        rb_01.setTag(R.id.tag_second, year + (mon.length() == 1 ? "0" + mon : mon));
        // After January the year is moved back early and month set to 13, so the next minus one
        // gives 12 and the wrap branch does not move the year again. Example: rb_01 at 01 of year
        // Y makes rb_02 12 of Y-1.
        if (Integer.parseInt(month) == 1) {
            year = (Integer.parseInt(year) - 1) + "";
            month = "13";
        }
        // Initial range for the first load: start from tag_first and end from tag_second, both
        // year+month for rb_01.
        js.setStartTime((String) rb_01.getTag(R.id.tag_first));
        js.setEndTime((String) rb_01.getTag(R.id.tag_second));

        // Same step for rb_02. Example with a current month of 03 in year Y: rb_01 "02/Y", rb_02
        // "01/Y", then month 13 and year Y-1, so rb_03 "12/Y-1", rb_04 "11/Y-1", rb_05 "10/Y-1".
        monthInt = Integer.parseInt(month) - 1;
        if (monthInt <= 0) {
            monthInt += 12;
            year = (Integer.parseInt(year) - 1) + "";
        }

        if (9 >= monthInt) {
            month = "0" + monthInt;
        } else {
            month = "" + monthInt;
        }

        rb_02.setText(month + "月\n" + year);
        // From rb_02 on, tag_first holds eight characters with day "01"; substring(4, 6) still
        // yields the month.
        rb_02.setTag(R.id.tag_first,  year + month + day);
        mon = "" + Integer.parseInt(month);
        rb_02.setTag(R.id.tag_second,  year + (mon.length() == 1 ? "0" + mon : mon));
        if (Integer.parseInt(month) == 1) {
            year = (Integer.parseInt(year) - 1) + "";
            month = "13";
        }

        monthInt = Integer.parseInt(month) - 1;
        if (monthInt <= 0) {
            monthInt += 12;
            year = (Integer.parseInt(year) - 1) + "";
        }

        if (9 >= monthInt) {
            month = "0" + monthInt;
        } else {
            month = "" + monthInt;
        }

        rb_03.setText(month + "月\n" + year);
        rb_03.setTag(R.id.tag_first, year + month + day);
        mon = "" + Integer.parseInt(month);
        rb_03.setTag(R.id.tag_second,  year + (mon.length() == 1 ? "0" + mon : mon));
        if (Integer.parseInt(month) == 1) {
            year = (Integer.parseInt(year) - 1) + "";
            month = "13";
        }

        monthInt = Integer.parseInt(month) - 1;
        if (monthInt <= 0) {
            monthInt += 12;
            year = (Integer.parseInt(year) - 1) + "";
        }

        if (9 >= monthInt) {
            month = "0" + monthInt;
        } else {
            month = "" + monthInt;
        }

        rb_04.setText(month + "月\n" + year);
        rb_04.setTag(R.id.tag_first, year + month + day);
        mon = "" + Integer.parseInt(month);
        rb_04.setTag(R.id.tag_second,  year + (mon.length() == 1 ? "0" + mon : mon));
        if (Integer.parseInt(month) == 1) {
            year = (Integer.parseInt(year) - 1) + "";
            month = "13";
        }

        monthInt = Integer.parseInt(month) - 1;

        if (monthInt <= 0) {
            monthInt += 12;
            year = (Integer.parseInt(year) - 1) + "";
        }

        if (9 >= monthInt) {
            month = "0" + monthInt;
        } else {
            month = "" + monthInt;
        }

        rb_05.setText(month + "月\n" + year);
        rb_05.setTag(R.id.tag_first, year + month + day);
        mon = "" + Integer.parseInt(month);
        rb_05.setTag(R.id.tag_second, year + (mon.length() == 1 ? "0" + mon : mon));

        if (Integer.parseInt(month) == 1) {
            year = (Integer.parseInt(year) - 1) + "";
            month = "13";
        }

        buildeTitle();
        // Online the WebView uses its normal cache rules; offline it takes cached content first,
        // even if stale.
        if (NetworkUtils.isNetworkConnected(context)) {
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // Reloads the page on every resume with the range set just above.
        mWebView.loadUrl(mUrl);

        // The format argument is the two month digits taken from rb_01's untagged tag.
        tv_info.setText(String.format(getResources().getString(R.string.poffice_history_bill_info), ((String) rb_01.getTag()).substring(4, 6)));
        // On the first resume no listener is set yet when rb_01 is checked above, so only the
        // loadUrl before this runs. Each resume replaces the listener.
        rd_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_01:
                        // Start and end both take tag_second, so a selection is always a single
                        // month (year plus two-digit month) before the page is reloaded.
                        js.setStartTime((String) rb_01.getTag(R.id.tag_second));
                        js.setEndTime((String) rb_01.getTag(R.id.tag_second));
                        mWebView.loadUrl(mUrl);
                        // Header month digits come from tag_first, characters 4 and 5.
                        tv_info.setText(String.format(getResources().getString(R.string.poffice_history_bill_info), ((String) rb_01.getTag(R.id.tag_first)).substring(4, 6)));
                        // Only the chosen button is highlighted; the other four are reset to the
                        // default colour.
                        rb_01.setTextColor(getResources().getColor(R.color.highlight_text_color));
                        rb_02.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_03.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_04.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_05.setTextColor(getResources().getColor(R.color.default_text_color));
                        break;
                    case R.id.rb_02:
                        // Same steps as rb_01, using rb_02's tags.
                        js.setStartTime((String) rb_02.getTag(R.id.tag_second));
                        js.setEndTime((String) rb_02.getTag(R.id.tag_second));
                        mWebView.loadUrl(mUrl);
                        tv_info.setText(String.format(getResources().getString(R.string.poffice_history_bill_info), ((String) rb_02.getTag(R.id.tag_first)).substring(4, 6)));
                        rb_02.setTextColor(getResources().getColor(R.color.highlight_text_color));
                        rb_01.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_03.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_04.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_05.setTextColor(getResources().getColor(R.color.default_text_color));
                        break;
                    case R.id.rb_03:
                        // Same steps as rb_01, using rb_03's tags.
                        js.setStartTime((String) rb_03.getTag(R.id.tag_second));
                        js.setEndTime((String) rb_03.getTag(R.id.tag_second));
                        mWebView.loadUrl(mUrl);
                        tv_info.setText(String.format(getResources().getString(R.string.poffice_history_bill_info), ((String) rb_03.getTag(R.id.tag_first)).substring(4, 6)));
                        rb_03.setTextColor(getResources().getColor(R.color.highlight_text_color));
                        rb_02.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_01.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_04.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_05.setTextColor(getResources().getColor(R.color.default_text_color));
                        break;
                    case R.id.rb_04:
                        // Same steps as rb_01, using rb_04's tags.
                        js.setStartTime((String) rb_04.getTag(R.id.tag_second));
                        js.setEndTime((String) rb_04.getTag(R.id.tag_second));
                        mWebView.loadUrl(mUrl);
                        tv_info.setText(String.format(getResources().getString(R.string.poffice_history_bill_info), ((String) rb_04.getTag(R.id.tag_first)).substring(4, 6)));
                        rb_04.setTextColor(getResources().getColor(R.color.highlight_text_color));
                        rb_02.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_03.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_01.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_05.setTextColor(getResources().getColor(R.color.default_text_color));
                        break;
                    case R.id.rb_05:
                        // Same steps as rb_01, using rb_05's tags.
                        js.setStartTime((String) rb_05.getTag(R.id.tag_second));
                        js.setEndTime((String) rb_05.getTag(R.id.tag_second));
                        mWebView.loadUrl(mUrl);
                        tv_info.setText(String.format(getResources().getString(R.string.poffice_history_bill_info), ((String) rb_05.getTag(R.id.tag_first)).substring(4, 6)));
                        rb_05.setTextColor(getResources().getColor(R.color.highlight_text_color));
                        rb_02.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_03.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_04.setTextColor(getResources().getColor(R.color.default_text_color));
                        rb_01.setTextColor(getResources().getColor(R.color.default_text_color));
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * 标题栏部分
     */
    private void buildeTitle() {
        // Rebuilt on each resume: the back button finishes the activity and the title comes from
        // the "titleContent" extra.
        new TitleBarHelper(this)
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HistoryBillWebActivity.this.finish();
                    }
                }).setTitle(titleContent)
        .setContactNameClick(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
    }
}
