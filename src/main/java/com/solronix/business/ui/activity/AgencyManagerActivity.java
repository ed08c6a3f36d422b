/*
 * Shows two agency recharge balances, a current balance and a sub-company total, and opens the
 * screens that act on them. Each figure is loaded by a background BalanceTask whose request-type
 * string picks both the HttpApi call and the TextView that receives the result. Both loads start
 * once in onCreate and run again on each later return to the foreground through onStart. The two
 * refresh buttons also show one shared progress dialog, which the next task that completes closes
 * and clears.
 */
package com.solronix.business.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.common.AmountFormats;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.http.HttpBalance;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.AgencyRechargeWeb;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

/**
 * 代充额度管理
 *
 */
public class AgencyManagerActivity extends BaseActivity implements View.OnClickListener {

    private TextView currentRefreshView;
    private TextView currentMoneyView;
    private TextView subRefreshView;
    private TextView subMoneyView;
    private ImageView currentGoView;
    private ImageView subGoView;
    private RelativeLayout checkLayout;

    private TitleBarHelper titleBar;
    /**
     * Created on the first refresh tap and set back to null by showBalance, so each refresh after
     * a completed task builds a new dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays false through the first onStart, which follows onCreate's own loads, so only later
     * starts trigger another pair of refresh requests.
     */
    private boolean hasStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_agency_manager);
        setDefaultHeadContentView();
        initViews();
        initTitleBar();
        // The two tasks are independent and may finish in either order; each writes only its own
        // TextView.
        new BalanceTask().execute("curGet");
        new BalanceTask().execute("subGet");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start after onCreate this is false, which avoids firing the same pair of
        // requests twice.
        if (hasStarted) {
            new BalanceTask().execute("curRefresh");
            new BalanceTask().execute("subRefresh");
        }
        hasStarted = true;
    }

    private void initViews() {
        currentRefreshView = (TextView) findViewById(R.id.agency_manager_refresh);
        currentMoneyView = (TextView) findViewById(R.id.agency_manager_money);
        subMoneyView = (TextView) findViewById(R.id.agency_manager_sub_money);
        subRefreshView = (TextView) findViewById(R.id.agency_manager_sub_refresh);
        currentGoView = (ImageView) findViewById(R.id.agency_manager_current_go);
        subGoView = (ImageView) findViewById(R.id.agency_manager_sub_go);
        checkLayout = (RelativeLayout) findViewById(R.id.agency_manager_check);

        // Both balance TextViews share this bundled asset typeface; loading fails at runtime if
        // the asset is absent.
        Typeface tf = Typeface.createFromAsset(getAssets(), "Redocn_2010020316273004.ttf");
        currentMoneyView.setTypeface(tf);
        subMoneyView.setTypeface(tf);

        currentRefreshView.setOnClickListener(this);
        subRefreshView.setOnClickListener(this);
        currentGoView.setOnClickListener(this);
        subGoView.setOnClickListener(this);
        checkLayout.setOnClickListener(this);
    }

    private void initTitleBar() {
        titleBar = new TitleBarHelper(this);
        // The back button closes this screen, and the contact-name slot is given no icon and no
        // click handler.
        titleBar.setBackButton(Integer.valueOf(R.drawable.cceim_ic_return_title),
                null,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .setContactNameClick(Integer.valueOf(0), null);
        titleBar.setTitle("代充额度管理");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agency_manager_current_go:
                Intent intent = new Intent(appContext, AllotActivity.class);
                intent.putExtra("isShow", true);
                // The extra holds the displayed formatted string, not the raw number, so
                // AllotActivity receives whatever text the view currently shows.
                intent.putExtra("collectBalance", currentMoneyView.getText());
                startActivity(intent);
                break;
            case R.id.agency_manager_refresh:
                new BalanceTask().execute("curRefresh");
                // A dialog left from an earlier tap that has not yet been cleared is reused rather
                // than replaced.
                if (progressDialog == null) {
                    progressDialog = DialogUtils.createProgressDialog(this,
                            null,
                            "正在获取可用额度，请稍等...",
                            false);
                }
                progressDialog.show();
                break;
            case R.id.agency_manager_sub_go:
                startActivity(new Intent(appContext, SubCompanyMoneyActivity.class));
                break;
            case R.id.agency_manager_sub_refresh:
                new BalanceTask().execute("subRefresh");
                if (progressDialog == null) {
                    progressDialog = DialogUtils.createProgressDialog(this, null, "正在获取可用额度，请稍等...", false);
                }
                progressDialog.show();
                break;
            case R.id.agency_manager_check:
                Intent intent1 = new Intent(appContext, AgencyRechargeWeb.class);
                // The path is passed to ServerEndpoints.buildUrl with the numbers shown; the web
                // page gets the same type and category values as extras.
                intent1.putExtra("url", ServerEndpoints.buildUrl("/eas/index_recharge.html",
                        3,
                        1));
                intent1.putExtra("type", 1);
                intent1.putExtra("category", 1);
                startActivity(intent1);
                break;
            default:
                break;
        }
    }

    /**
     * 余额查询
     */
    private class BalanceTask extends AsyncTask<String, Object, HttpBalance> {

        /**
         * Set in the background thread and read later in showBalance; it stays null when no
         * registration info exists, and the null result then skips all display code.
         */
        private String requesType;

        @Override
        protected HttpBalance doInBackground(String... strings) {
            return fetchBalance(strings);
        }

        @Override
        protected void onPostExecute(HttpBalance httpBalance) {
            showBalance(httpBalance);
        }

        /**
         * Dispatch on the first argument: curGet uses getBalance, curRefresh uses
         * getAccountBalance, subGet uses getCollectBalance, and any other string, such as
         * subRefresh, uses getCollectBalanceTotal.
         */
        protected HttpBalance fetchBalance(String... params) {
            RegistrationInfo registrationInfo =
                    RegistrationStore.getInfo(appContext);
            if (registrationInfo == null) {
                return null;
            }
            requesType = params[0];
            // One timestamp feeds both the token and the string sent with it, so the two values
            // passed to HttpApi always agree.
            long tempTimeStamp = System.currentTimeMillis();
            HttpBalance addup = null;
            if ("curGet".equals(requesType)) {
                addup = HttpApi.getBalance(registrationInfo.generateToken(tempTimeStamp), "" + tempTimeStamp);
            } else if ("curRefresh".equals(requesType)) {
                addup = HttpApi.getAccountBalance(registrationInfo.generateToken(tempTimeStamp), "" + tempTimeStamp);
            } else {
                if ("subGet".equals(requesType)) {
                    addup = HttpApi.getCollectBalance(registrationInfo.generateToken(tempTimeStamp), "" + tempTimeStamp);
                } else {
                    addup = HttpApi.getCollectBalanceTotal(registrationInfo.generateToken(tempTimeStamp), "" + tempTimeStamp);
                }
            }
            return addup;
        }

        protected void showBalance(HttpBalance httpBalance) {
            super.onPostExecute(httpBalance);
            // Skips all work once the activity is finishing, so no dialog or view of a closing
            // screen is touched.
            if (!isFinishing()) {
                // Whichever task completes next closes the dialog, whether or not it was the one
                // started by the refresh tap.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        // dismiss can throw IllegalArgumentException when the dialog's window is
                        // no longer attached; that case is ignored.
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }
                    progressDialog = null;
                }
                if (httpBalance != null) {
                    // Only code 200 updates a view; a null result, for example from missing
                    // registration info, leaves both views as they are.
                    if (httpBalance.code == 200) {
                        if ("curGet".equals(requesType) || "curRefresh".equals(requesType)) {
                            // Balances arrive in hundredths; for example a raw 12345 becomes
                            // 123.45 before MONEY_FORMAT formats it for currentMoneyView.
                            String balanceStr = "" + AmountFormats.Formats.MONEY_FORMAT.format(httpBalance.getBalance() / 100.0);
                            currentMoneyView.setText(balanceStr);
                        } else {
                            // Both sub requests show getCollectBalance, divided by 100.0 in the
                            // same way as the current balance.
                            String balanceStr = "" + AmountFormats.Formats.MONEY_FORMAT.format(httpBalance.getCollectBalance() / 100.0);
                            subMoneyView.setText(balanceStr);
                        }
                    } else if (httpBalance.code == 401) {
                        // 重新登录
                        new ReLoginTask(appContext).execute("");
                        // After starting ReLoginTask for code 401, the toast text comes from
                        // ErrorMessages, looked up by the response code and its message, and shows
                        // for 5000 ms.
                        SuperToastFactory.create(appContext, ErrorMessages.getInstance()
                                        .getMessage(httpBalance.code,
                                                httpBalance.msg),
                                SuperToast.a_2.f,
                                5000)
                                .show();
                    } else {
                        // Any code other than 200 and 401 only shows the same kind of toast, and
                        // no view is changed.
                        SuperToastFactory.create(appContext, ErrorMessages.getInstance()
                                        .getMessage(httpBalance.code,
                                                httpBalance.msg),
                                SuperToast.a_2.f,
                                5000)
                                .show();
                    }
                }
            }
        }
    }

}
