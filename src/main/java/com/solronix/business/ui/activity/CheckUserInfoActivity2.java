/*
 * Shows account details for the phone number passed in the "phoneNum" extra and acts as a menu of
 * web-based queries for that number. On creation it reads the number, builds the title bar and
 * views, then starts FeeTask and UserInfoTask. FeeTask fills the current-month charge and balance,
 * and UserInfoTask fills the customer name and stores userData and cityCode for later clicks. Each
 * tappable row opens a web activity with a built URL, a title and the phone number, and some rows
 * also pass data loaded by UserInfoTask. On code 401 either task starts ReLoginTask, and on other
 * non-200 codes it shows an error text resolved by ErrorMessages.
 */
package com.solronix.business.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.http.HttpUserDataDomain;
import com.solronix.business.domain.http.HttpUserDomain;
import com.solronix.business.domain.http.HttpUserFeeDomain;
import com.solronix.business.tools.StatusBarUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.FeeDetailsWebActivity;
import com.solronix.business.web.HistoryBillWebActivity;
import com.solronix.business.web.MyFeeWebActivity;
import com.solronix.business.web.MyInfoWebActivity;
import com.solronix.business.web.MyPackageWebActivity;
import com.solronix.business.web.PackageInfoWebActivity;
import com.solronix.business.web.PayHistoryWebActivity;
import com.solronix.business.widget.supertoast.SuperToast;

public class CheckUserInfoActivity2 extends BaseActivity  implements View.OnClickListener {


    private TextView phoneView,userNameView,balanceView,payView,huafeiView,historyBillView;
    private TextView yidingView,yuliangView,jiaofeiView,xiangdanView;
    private RelativeLayout infoLayout;

    /**
     * The number passed by CheckUserInfoActivity1. It is shown in the header and sent by both
     * tasks and every click intent.
     */
    private String phoneNum;
    /**
     * Both cityCode and userData stay null until UserInfoTask returns code 200, so clicks before
     * then pass null values.
     */
    private String cityCode;
    private HttpUserDataDomain userData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // loadPhoneNum must run before initViews, because initViews displays phoneNum and starts
        // the tasks that send it.
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.init(this);
        }
        setChildContentView(R.layout.activity_check_userinfo);
        setDefaultHeadContentView();
        loadPhoneNum();
        initTitleBar();//初始化标题
        initViews();
    }

    /**
     * 获取手机号码信息
     */
    private void loadPhoneNum() {
        // Null when the extra is absent, in which case the header is empty and the tasks send a
        // null number.
        phoneNum = getIntent().getStringExtra("phoneNum");
    }

    private void initTitleBar() {
        TitleBarHelper titleBarHelper = new TitleBarHelper(this);

        // The back button finishes the screen, the contact-name click is cleared, and the title
        // info is disabled before the title text is set.
        titleBarHelper.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setContactNameClick(0, null).setTitleInfoEnabled(false);
        titleBarHelper.setTitle("用户信息查询");
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        phoneView = (TextView) findViewById(R.id.activity_check_userinfo_phone);
        userNameView = (TextView) findViewById(R.id.activity_check_userinfo_user);
        balanceView = (TextView) findViewById(R.id.activity_check_userinfo_balance);
        payView = (TextView) findViewById(R.id.activity_check_userinfo_pay);
        huafeiView = (TextView) findViewById(R.id.activity_check_userinfo_huafei);
        historyBillView = (TextView) findViewById(R.id.activity_check_userinfo_history_dill);
        yidingView = (TextView) findViewById(R.id.activity_check_userinfo_yiding);
        yuliangView = (TextView) findViewById(R.id.activity_check_userinfo_yuliang);
        jiaofeiView = (TextView) findViewById(R.id.activity_check_userinfo_jiaofei);
        xiangdanView = (TextView) findViewById(R.id.activity_check_userinfo_xiangdan);
        infoLayout = (RelativeLayout) findViewById(R.id.activity_check_userinfo_rl);
        phoneView.setText(phoneNum);

        // One listener, this activity, serves all seven rows, and onClick tells them apart by view
        // id.
        huafeiView.setOnClickListener(this);
        historyBillView.setOnClickListener(this);
        yidingView.setOnClickListener(this);
        yuliangView.setOnClickListener(this);
        jiaofeiView.setOnClickListener(this);
        xiangdanView.setOnClickListener(this);
        infoLayout.setOnClickListener(this);


        // With the default AsyncTask.execute, the tasks run one after another on a single
        // background thread, so the fee query is sent before the user query.
        new FeeTask().execute("");//用户话费查询
        new UserInfoTask().execute("");//获取用户信息
    }


    /**
     * 系统点击事件处理
     */
    @Override
    public void onClick(View view) {
        // Every case follows the same pattern of a fixed path passed to ServerEndpoints.buildUrl
        // with the same two numbers, a title and phoneNum. Only the charge and package-balance
        // rows add loaded data.
        switch (view.getId()) {
            //话费信息查询
            case R.id.activity_check_userinfo_huafei:
                Intent myFeeWebActivity = new Intent(getApplicationContext(), MyFeeWebActivity.class);
                myFeeWebActivity.putExtra("url", ServerEndpoints.buildUrl("/eas/charge.html",
                        3, 1));
                myFeeWebActivity.putExtra("titleContent", "实时话费查询");
                myFeeWebActivity.putExtra("phoneNum", phoneNum);
                // userData is whatever UserInfoTask stored, or null if that query has not yet
                // succeeded.
                myFeeWebActivity.putExtra("userData", userData);
                startActivity(myFeeWebActivity);
                break;
            //历史账单查询
            case R.id.activity_check_userinfo_history_dill:
                Intent historyBillWebActivity = new Intent(getApplicationContext(), HistoryBillWebActivity.class);
                historyBillWebActivity.putExtra("url", ServerEndpoints.buildUrl("/eas/billHistory.html",
                        3, 1));
                historyBillWebActivity.putExtra("titleContent", "历史账单查询");
                historyBillWebActivity.putExtra("phoneNum", phoneNum);
                startActivity(historyBillWebActivity);
                break;
            //订购套餐查询
            case R.id.activity_check_userinfo_yiding:
                Intent myPackageWebActivity = new Intent(getApplicationContext(), MyPackageWebActivity.class);
                myPackageWebActivity.putExtra("url", ServerEndpoints.buildUrl("/eas/mealDetail.html",
                        3, 1));
                myPackageWebActivity.putExtra("titleContent", "已定套餐查询");
                myPackageWebActivity.putExtra("phoneNum", phoneNum);
                startActivity(myPackageWebActivity);
                break;

            //用户信息查询
            case R.id.activity_check_userinfo_rl:
                Intent myInfoWebActivity = new Intent(getApplicationContext(), MyInfoWebActivity.class);
                myInfoWebActivity.putExtra("url", ServerEndpoints.buildUrl("/eas/myInfo.html",
                        3, 1));
                myInfoWebActivity.putExtra("titleContent", "用户信息详情");
                myInfoWebActivity.putExtra("phoneNum", phoneNum);
                startActivity(myInfoWebActivity);
                break;


            //套餐余量查询
            case R.id.activity_check_userinfo_yuliang:
                Intent packageInfoWebActivity = new Intent(getApplicationContext(), PackageInfoWebActivity.class);
                packageInfoWebActivity.putExtra("url", ServerEndpoints.buildUrl("/eas/mealReset.html",
                        3, 1));
                packageInfoWebActivity.putExtra("titleContent", "套餐余量查询");
                // The package-balance page also gets cityCode and the customer name. The name is
                // guarded so a missing userData sends null rather than throwing.
                packageInfoWebActivity.putExtra("cityCode", cityCode);
                packageInfoWebActivity.putExtra("userName", userData != null ? userData.getCustName() : null);
                packageInfoWebActivity.putExtra("phoneNum", phoneNum);
                startActivity(packageInfoWebActivity);
                break;
            //缴费历史查询
            case R.id.activity_check_userinfo_jiaofei:
                Intent payHistoryWebActivity = new Intent(getApplicationContext(), PayHistoryWebActivity.class);
                payHistoryWebActivity.putExtra("url", ServerEndpoints.buildUrl("/eas/paymentHistory.html",
                        3, 1));
                payHistoryWebActivity.putExtra("titleContent", "缴费历史查询");
                payHistoryWebActivity.putExtra("phoneNum", phoneNum);
                startActivity(payHistoryWebActivity);
                break;
            //详单查询
            case R.id.activity_check_userinfo_xiangdan:
                Intent feeDetailsWebActivity = new Intent(getApplicationContext(), FeeDetailsWebActivity.class);
                feeDetailsWebActivity.putExtra("url", ServerEndpoints.buildUrl("/eas/billDetails.html",
                        3, 1));
                feeDetailsWebActivity.putExtra("titleContent", "详单查询");
                feeDetailsWebActivity.putExtra("phoneNum", phoneNum);
                startActivity(feeDetailsWebActivity);
                break;
            default:
                break;
        }
    }












    /**
     * 获取用户信息
     */
    private class UserInfoTask extends AsyncTask<String, Void, HttpUserDomain> {

        @Override
        protected HttpUserDomain doInBackground(String... params) {
            return queryUser(params);
        }

        @Override
        protected void onPostExecute(HttpUserDomain httpUserDomain) {
            handleUserResult(httpUserDomain);
        }

        /**
         * Returns null without a request when no registration info is stored. Otherwise one
         * timestamp t both seeds the token and is sent as a string with the user id and phoneNum.
         */
        protected HttpUserDomain queryUser(String... params) {
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
            if (registrationInfo == null) {
                return null;
            }
            long t = System.currentTimeMillis();
            String token = registrationInfo.generateToken(t);
            HttpUserDomain feeUserInfo = HttpApi.getFeeUserInfo(token, registrationInfo.getUserId(), phoneNum, t + "");
            return feeUserInfo;
        }

        /**
         * A null result, from no registration or a failed call, changes nothing on screen and
         * shows no message.
         */
        protected void handleUserResult(HttpUserDomain result) {
            super.onPostExecute(result);
            if (result != null) {
                if (result.code == 200) {
                    // On success, userData and cityCode are kept for later row clicks and the
                    // customer name is shown at once.
                    userData = result.data;
                    userNameView.setText(result.data.custName);
                    cityCode = result.data.getCityCode();
                } else if(result.getCode() == 401){
                    ReLoginTask reLoginTask = new ReLoginTask(appContext);
                    reLoginTask.execute(new String[]{""});
                    com.solronix.business.widget.supertoast.c.a(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), SuperToast.a_2.f, 5000).a();
                }else {
                    com.solronix.business.widget.supertoast.c.a(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), SuperToast.a_2.f, 5000).a();
                }
            }
        }

    }



    /**
     * 获取本月话费和余额
     */
    private class FeeTask extends AsyncTask<String, Void, HttpUserFeeDomain> {

        @Override
        protected HttpUserFeeDomain doInBackground(String... params) {
            return queryFee(params);
        }

        @Override
        protected void onPostExecute(HttpUserFeeDomain hpFeeDomain) {
            handleFeeResult(hpFeeDomain);
        }

        /**
         * Same token scheme as queryUser: no request is made without registration info, and t
         * feeds both the token and the last argument.
         */
        protected HttpUserFeeDomain queryFee(String... params) {
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
            if (registrationInfo == null) {
                return null;
            }
            long t = System.currentTimeMillis();
            String token = registrationInfo.generateToken(t);
            HttpUserFeeDomain feeInfo = HttpApi.getFirstFee(token, registrationInfo.getUserId(), phoneNum, t + "");
            return feeInfo;
        }

        protected void handleFeeResult(HttpUserFeeDomain result) {
            super.onPostExecute(result);
            if (result != null) {
                if (result.code == 200) {
                    // An empty charge string leaves the view unchanged. Otherwise the integer is
                    // divided by 100.00, so "1234" shows 12.34 and "100" shows 1.0.
                    if (!TextUtils.isEmpty(result.getCurMonthFee())) {
                        // Integer.valueOf throws NumberFormatException for a non-integer string,
                        // such as one with a decimal point, and this runs on the main thread.
                        int iFee = Integer.valueOf(result.getCurMonthFee());
                        Double dFee = iFee / 100.00;
                        payView.setText(String.valueOf(dFee));
                    }
                    // The remaining balance uses the same conversion: "5" becomes 0.05 on the
                    // balance view.
                    if (!TextUtils.isEmpty(result.getRemainFee())) {
                        int iFee = Integer.valueOf(result.getRemainFee());
                        Double dFee = iFee / 100.00;
                        balanceView.setText(String.valueOf(dFee));
                    }

                } else if(result.getCode() == 401){
                    ReLoginTask reLoginTask = new ReLoginTask(appContext);
                    reLoginTask.execute(new String[]{""});
                    com.solronix.business.widget.supertoast.c.a(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), SuperToast.a_2.f, 5000).a();
                }else {
                    com.solronix.business.widget.supertoast.c.a(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), SuperToast.a_2.f, 5000).a();
                }
            }
        }

    }

}
