/*
 * Second step of a fast-pay flow, where the user confirms a payment with a texted code. The phone
 * number and an order id come from the launching Intent, and a 90-second countdown on the resend
 * button starts at once. Pressing resend runs OrderCreateTask, which requests a new order from the
 * Intent's payment details; a successful reply replaces orderId. Pressing done runs
 * VerifyCodeTask, which sends the typed code with the current orderId. Both tasks build a
 * time-based token from RegistrationStore and report 401 by starting ReLoginTask. A successful
 * verify shows a dialog whose button closes the activity.
 */
package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.HttpFastPayOrderGetDomain;
import com.solronix.business.domain.http.HttpFastPayOrderGetResult;
import com.solronix.business.domain.http.HttpPay19Fu;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.StatusBarUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class FastPay3Activity extends BaseActivity {

    private TextView phoneText;
    private EditText codeEditText;
    private Button codeButton;
    private Button doneButton;
    private Button payDoneButton;
    private Dialog payDoneDialog;
    private String phone;
    private String orderId;
    private ProgressDialog progressDialog;

    //还剩多少秒
    private int countdown = 90;

    /**
     * Ticks once a second on the main thread. Each tick shows the current value and then
     * decrements it, so from 90 the button reads 90秒, 89秒 and so on, and the tick that shows 1秒
     * leaves countdown at 0. That same tick overwrites the label with 90秒 and re-enables the
     * button, so no further message is posted.
     */
    private Handler countdownHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            codeButton.setText(countdown-- + "秒");
            if (countdown > 0) {
                countdownHandler.sendEmptyMessageDelayed(0,1000);
            } else {
                codeButton.setText("90秒");
                codeButton.setEnabled(true);
                codeButton.setTextColor(getResources().getColor(R.color.white));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.init(this);
        }
        setChildContentView(R.layout.activity_fast_pay3);
        setDefaultHeadContentView();
        // orderId starts as the Intent value and is replaced only when OrderCreateTask succeeds,
        // so VerifyCodeTask always uses the most recently created order.
        phone = getIntent().getStringExtra("phone");
        orderId = getIntent().getStringExtra("orderId");

        setupTitleBar();
        initViews();
    }

    /**
     * 设置title
     */
    private void setupTitleBar() {
        TitleBarHelper titleBar = new TitleBarHelper(this);
        titleBar.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FastPay3Activity.this.finish();
            }
        })
                .setContactNameClick(0, null)
                .setTitleInfoEnabled(false);
        titleBar.setTitle("短信验证");
    }

    private void initViews() {
        phoneText = (TextView) findViewById(R.id.activity_fast_pay3_phone);
        codeEditText = (EditText) findViewById(R.id.activity_fast_pay3_et);
        codeButton = (Button) findViewById(R.id.activity_fast_pay3_code_btn);
        doneButton = (Button) findViewById(R.id.activity_fast_pay3_done);
        // A code was already sent before this screen opened, so resend starts disabled and the
        // countdown begins immediately.
        codeButton.setEnabled(false);
        codeButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
        countdownHandler.sendEmptyMessageDelayed(0,1000);
        phoneText.setText("为了保障您的资金安全，该笔交易需要短信确认，验证码已发送至手机："+phone);
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Done is enabled only while the field holds at least one character; the
                // four-character minimum is checked on click.
                if(s.length()>0){
                    doneButton.setEnabled(true);
                    doneButton.setTextColor(getResources().getColor(R.color.white));
                }else{
                    doneButton.setEnabled(false);
                    doneButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                }
            }
        });
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取短信验证码
                new OrderCreateTask().execute("");
                // The countdown is reset before the first message is posted. Resend stays disabled
                // until the countdown ends, so two countdown chains never run together.
                countdown =90;
                codeButton.setEnabled(false);
                codeButton.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
                countdownHandler.sendEmptyMessageDelayed(0, 1000);
            }
        });
        //获取到短信验证码输入完成
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes shorter than four characters are rejected locally with a toast and no
                // request is sent.
                if(codeEditText.getText().length()<4){
                    Toast.makeText(FastPay3Activity.this,"验证码错误",Toast.LENGTH_LONG).show();
                }else {
                    // The progress dialog is created once and reused. Either task's result handler
                    // dismisses it, but only VerifyCodeTask's path shows it.
                    if (progressDialog == null) {
                        progressDialog = DialogUtils.createProgressDialog(FastPay3Activity.this, null, "正在向服务器发起请求，请稍等", false);
                    }
                    progressDialog.show();
                    new VerifyCodeTask().execute("");

                }
            }
        });
    }
    /**
     * Builds the success dialog lazily and keeps it for reuse. The click listener is re-attached
     * on every call, and its button dismisses the dialog and then finishes the activity.
     */
    private void showPayDoneDialog(){
        if (payDoneDialog == null) {
            payDoneDialog = new Dialog(this, R.style.DisableDialogBorder);
            payDoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(appContext).inflate(R.layout.dialog_yuanmeng_pay, null);
            payDoneButton = (Button) view.findViewById(R.id.dialog_yuanmeng_pay_btn);
            payDoneDialog.setContentView(view);
        }
        payDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    payDoneDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
                FastPay3Activity.this.finish();

            }
        });
        try {
            payDoneDialog.show();
            WindowManager.LayoutParams p = payDoneDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
            // Integer division runs before the multiply. For example, a screenWidth of 1080 gives
            // 1080/5*4 = 864 pixels.
            p.width = (DisplayUtils.screenWidth / 5) * 4;
            payDoneDialog.getWindow().setAttributes(p); // 设置生效
        } catch (Exception e) {
            e.printStackTrace();
            // If showing or resizing fails, the cached dialog is dropped so the next call rebuilds
            // it from scratch.
            payDoneDialog = null;
        }

    }

    /**
     * 创建订单
     */
    private class OrderCreateTask extends AsyncTask<String,Integer, HttpFastPayOrderGetResult> {

        /**
         * These fields are read from the Intent when the task is constructed on the UI thread,
         * before doInBackground runs.
         */
        String money = getIntent().getStringExtra("money");
        String bankCard = getIntent().getStringExtra("bankCard");
        String userName = getIntent().getStringExtra("name");
        String idCard = getIntent().getStringExtra("idCard");
        String pcId = getIntent().getStringExtra("pc_id");
        String acctType = getIntent().getStringExtra("acct_type");
        String acctAttr = getIntent().getStringExtra("acct_attr");
        String rechargeNum = getIntent().getStringExtra("recharge_num");

        @Override
        protected HttpFastPayOrderGetResult doInBackground(String... params) {
            return requestOrder(params);
        }

        @Override
        protected void onPostExecute(HttpFastPayOrderGetResult result) {
            handleOrderResult(result);
        }

        protected HttpFastPayOrderGetResult requestOrder(String... params) {

            // With no stored registration there is no token to sign with, so the task returns null
            // and the result handler shows nothing.
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
            if (null == registrationInfo) {
                return null;
            }
            // The same timestamp feeds the token and the request's time argument, so the two stay
            // paired.
            long currentTimeMillis = System.currentTimeMillis();
            String token = registrationInfo.generateToken(currentTimeMillis);
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            // The amount is normalised to two decimal places, so "12.5" becomes "12.50" and "3"
            // becomes "3.00".
            String apply_money_web = decimalFormat.format(new BigDecimal(money));
            HttpFastPayOrderGetDomain httpFastPayOrderGetDomain = new HttpFastPayOrderGetDomain(token, apply_money_web, pcId, bankCard, phone, acctType, acctAttr, userName, idCard, rechargeNum);
            HttpFastPayOrderGetResult httpFastPayOrderGetResult = com.solronix.business.api.HttpApi.getFastPayOrder(httpFastPayOrderGetDomain, currentTimeMillis + "");
            return httpFastPayOrderGetResult;
        }

        protected void handleOrderResult(HttpFastPayOrderGetResult result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
            if (null != result) {
                if (result.code == 200) {
                    // Only a 200 reply changes state here: the new order id is what the next
                    // verify request will send.
                    orderId = result.getOrder_id();

                } else if (result.code == 401) {
                    // A 401 starts a re-login in the background and still shows the mapped error
                    // toast. Any other non-200 code shows only the toast.
                    new ReLoginTask(appContext).execute("");
                    SuperToastFactory.create(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), SuperToast.ToastStyle.ERROR, 5000).show();
                } else {
                    SuperToastFactory.create(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), SuperToast.ToastStyle.ERROR, 5000).show();
                }
            }
        }
    }

    //确认短信验证码
    private class VerifyCodeTask extends AsyncTask<String,Integer,HttpBase>{
        /**
         * The typed code is captured when the task is constructed on the UI thread, so later edits
         * do not affect this request.
         */
        String verifyCode = codeEditText.getText().toString();
        @Override
        protected HttpBase doInBackground(String... params) {
            return requestVerifyCode(params);
        }

        @Override
        protected void onPostExecute(HttpBase httpBase) {
            handleVerifyResult(httpBase);
        }

        protected HttpBase requestVerifyCode(String... params) {
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
            if (null == registrationInfo) {
                return null;
            }
            long currentTimeMillis = System.currentTimeMillis();
            HttpPay19Fu httpPay19Fu = new HttpPay19Fu();
            httpPay19Fu.setToken(registrationInfo.generateToken(currentTimeMillis));
            // orderId is read on the background thread at request time, so it reflects any id
            // stored by an earlier successful OrderCreateTask.
            httpPay19Fu.setOrder_id(orderId);
            httpPay19Fu.setVerifyCode(verifyCode);
            HttpBase resultSmsCode = com.solronix.business.api.HttpApi.payFast19(httpPay19Fu, currentTimeMillis + "");
            return resultSmsCode;
        }

        protected void handleVerifyResult(HttpBase result) {
            super.onPostExecute(result);
            // The progress dialog shown by the done button is dismissed before the outcome is
            // handled. IllegalArgumentException from dismiss is ignored.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
            if (null != result) {
                if (result.code == 200) {
                    // The success dialog is the only path that closes the activity after a
                    // payment.
                    showPayDoneDialog();
                } else if (result.code == 401) {
                    new ReLoginTask(appContext).execute("");
                    SuperToastFactory.create(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), SuperToast.ToastStyle.ERROR, 5000).show();
                } else {
                    SuperToastFactory.create(appContext, ErrorMessages.getInstance().getMessage(result.code, result.msg), SuperToast.ToastStyle.ERROR, 5000).show();
                }
            }
        }

    }





}
