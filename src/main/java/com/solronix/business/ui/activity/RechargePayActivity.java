/*
 * Lets the user pay a phone recharge whose amount and number arrive as intent extras, choosing one
 * of eight methods by tapping a row. Row taps set payType, and the pay button switches on it to
 * start an order task, open another screen, or run the balance flow. Order tasks call HttpApi on a
 * worker thread and pass results to the main-thread handler by message code. The handler then
 * dismisses the shared loading dialog and starts the Alipay, WeChat or plugin payment. The balance
 * flow chains create-order, password-check and confirm tasks, and a broadcast receiver registered
 * for the activity's lifetime reports plugin results.
 */
package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.payeco.android.plugin.PayecoPluginLoadingActivity;
import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.common.AmountFormats;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.AliOrder;
import com.solronix.business.domain.RechargeActionDomain;
import com.solronix.business.domain.YiLianOrder;
import com.solronix.business.domain.http.HttpBalance;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.HttpOrderGet;
import com.solronix.business.domain.http.HttpWechatPayRspDomain;
import com.solronix.business.domain.http.YuanMengPayDomain;
import com.solronix.business.domain.http.contacts.Permission;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.NetworkUtils2;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.actionstatistics.ActionStatistics;
import com.solronix.business.tools.pay.AliPayTool;
import com.solronix.business.tools.pay.WeChatPayUtil;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener itself so every payment row shares one onClick, which keeps
 * exactly one method selected at a time.
 */
public class RechargePayActivity extends BaseActivity implements View.OnClickListener {
    private TitleBarHelper titleBar;
    private RelativeLayout rlSolronix, rlAlipay, rlWechatPay, rlDianxin, rlYidong, rlYilian, rlLiantong, rlFastPay;
    private Button btnPay, btnLockOk, btnLockCancel, btnYuanmengPay;
    private TextView tvMoney, tvNumber, tvBalance, tvSolronixHint;
    private EditText etLock;
    /**
     * loadingDialog is shared by the Alipay, Yilian and WeChat paths and is nulled after each
     * dismissal, so the next click builds a fresh one. requestDialog covers the password check and
     * confirm steps of the balance flow and is reused.
     */
    private ProgressDialog loadingDialog, requestDialog;
    private CheckBox cbSolronix, cbAlipay, cbYilian, cbYidong, cbLiantong, cbDianxin, cbFastPay, cbWechatPay;
    private Context context;
    /**
     * Starts at 0 and changes only through row taps in onClick or the role check in initData; the
     * pay button reads it at click time.
     */
    private int payType = 0;// 0:支付宝 1:易联 2:移动 3:联通 4:电信 5:远盟余额 6:快捷支付 7:微信
    private String phoneNum;
    /**
     * Read once in initData, which finishes the activity when it is null. The Alipay, Yilian and
     * WeChat tasks build tokens from this field, while the balance-flow tasks read the store
     * again.
     */
    private RegistrationInfo registrationInfo;
    private AppVersionStore permissionManager;
    /**
     * Both dialogs are built lazily on first use and then reused; each is set to null if showing
     * it throws, so the next call rebuilds it.
     */
    private Dialog lockDialog, yuanmengDialog;
    /**
     * Created in onCreate before registration and set to null on unregister, so a repeated
     * unregister is skipped.
     */
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setChildContentView(R.layout.recharge_fee_pay_activity);
        setDefaultHeadContentView();

        // Views must be looked up before initData, which writes the number and amount into them
        // and may reveal the balance row.
        initTitleBar();
        initViews();
        initData();
        // createReceiver has to run first, because registerPayReceiver registers whatever the
        // receiver field holds at that moment.
        createReceiver();
        registerPayReceiver();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterPayReceiver();
        super.onDestroy();
    }

    /**
     * Finishes at once when the amount is empty or no registration is stored. Example: with fee
     * "50" and a stored registration, the labels show "50" and the number. If any of the user's
     * permissions has role id "200902", the balance row and hint appear, the balance method is
     * preselected and the balance is loaded. The loop stops at the first match, so duplicate
     * matching permissions start only one BalanceTask.
     */
    private void initData() {
        context = getApplicationContext();
        permissionManager = AppVersionStore.getInstance(context);
        // Only the fee extra is checked; the number extra is shown and sent as given.
        String fee = getIntent().getStringExtra("fee");
        phoneNum = getIntent().getStringExtra("phoneNum");
        if (TextUtils.isEmpty(fee)) {
            this.finish();
            return;
        }

        registrationInfo = RegistrationStore.getInfo(context);
        if (registrationInfo == null) {
            this.finish();
            return;
        }
        tvNumber.setText(phoneNum);
        tvMoney.setText(fee);
        //远程电信
        for (Permission permission : permissionManager.getPermissions(registrationInfo.getUserId())) {
            if ("200902".equals(permission.getRoleId())) {
                tvSolronixHint.setVisibility(View.VISIBLE);
                rlSolronix.setVisibility(View.VISIBLE);
                payType = 5;
                new BalanceTask().execute("");
                break;
            }
        }
    }

    /**
     * The back arrow behaves like the hardware back key in onKeyDown: it reports RESULT_CANCELED
     * to the caller before finishing.
     */
    private void initTitleBar() {
        titleBar = new TitleBarHelper(this);
        titleBar.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }).setTitle(getString(R.string.recharge_two_title))
                .setContactNameClick(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
    }

    /**
     * Binds all views and the pay button. The balance row and its hint start hidden and are shown
     * only by the role check in initData.
     */
    private void initViews() {
        rlSolronix = (RelativeLayout) findViewById(R.id.recharge_fee_pay_solronix_rl);
        tvNumber = (TextView) findViewById(R.id.tv_number);
        tvMoney = (TextView) findViewById(R.id.tv_money);
        tvBalance = (TextView) findViewById(R.id.recharge_fee_pay_solronix_money);
        tvSolronixHint = (TextView) findViewById(R.id.recharge_fee_pay_solronix_tv);
        tvSolronixHint.setVisibility(View.GONE);
        rlSolronix.setVisibility(View.GONE);

        btnPay = (Button) findViewById(R.id.btn_fee_pay);
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount is read from the label at click time, which holds the fee extra set
                // by initData, so every branch below works on that string.
                String fee = tvMoney.getText().toString();
                switch (payType) {
                    case 0:// 0支付宝
                        ActionStatistics.getInstance(appContext).record("12020000");
                        // Created once and reused across clicks until the handler dismisses it and
                        // clears the field.
                        if (loadingDialog == null) {
                            loadingDialog = DialogUtils.createProgressDialog(RechargePayActivity.this, "付款", "正在努力的支付中,请稍候...", false);
                        }
                        // Showing can throw if the window is no longer valid. The field is then
                        // cleared so a later click recreates it, and the order request still runs.
                        try {
                            loadingDialog.show();
                        } catch (Exception e) {
                            loadingDialog = null;
                        }
                        // 请求服务器得到支付宝订单信息
                        new AliOrderTask().execute(fee, "远盟话费充值");
                        break;

                    case 1:// 1是易联
                        // Amounts under 50 stop here with a toast, before any statistic is
                        // recorded or dialog shown. Example: fee "30" is rejected; "50" goes on to
                        // the order request.
                        if (Integer.parseInt(fee) < 50) {
                            Toast.makeText(appContext, "充值金额小于50不允许使用银联支付充值，请选择其他支付方式", Toast.LENGTH_LONG).show();
                            break;
                        }
                        ActionStatistics.getInstance(appContext).record("12030000");
                        if (loadingDialog == null) {
                            loadingDialog = DialogUtils.createProgressDialog(RechargePayActivity.this, "获取订单", "正在获取订单中,请稍候...", false);
                        }
                        try {
                            loadingDialog.show();
                        } catch (Exception e) {
                            loadingDialog = null;
                        }
                        // Arguments are amount then subject; YiLianOrderTask passes them to
                        // HttpApi in the reverse order.
                        new YiLianOrderTask().execute(fee, "远盟话费充值");
                        break;
                    case 2:
                        ActionStatistics.getInstance(appContext).record("12040000");
                        // The test compares exact strings rather than values, so "50" passes while
                        // "50.00" or "050" fall to the toast.
                        if ("10".equals(fee) || "20".equals(fee) || "30".equals(fee) || "50".equals(fee)
                                || "100".equals(fee) || "200".equals(fee) || "300".equals(fee) || "500".equals(fee)) {
                            // 金额合法，可以进行充值
                            RechargeActionDomain rechargeActionDomain = new RechargeActionDomain("0", "移动卡充值" + fee + "元", 1, Integer.valueOf(fee), "1", 1);
                            // The carrier-card flow moves to FillRechargeNumberActivity with the
                            // number, the built RechargeActionDomain and card type 1; this screen
                            // stays open underneath.
                            Intent intent = new Intent();
                            intent.setClass(appContext, FillRechargeNumberActivity.class);
                            intent.putExtra("rechNumber", phoneNum);
                            intent.putExtra("rechargeActionDomain", rechargeActionDomain);
                            intent.putExtra("cardType", 1);
                            startActivity(intent);
                        } else {
                            // 输入的金额必须满足条件
                            Toast.makeText(appContext, "请输入10、20、30、50、100、200、300、500元的整数金额,进行移动卡充值", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3:
                        ActionStatistics.getInstance(appContext).record("12050000");
                        // Same as the case above, with a shorter list of accepted amounts and card
                        // type 2.
                        if ("20".equals(fee) || "30".equals(fee) || "50".equals(fee)
                                || "100".equals(fee) || "200".equals(fee) || "300".equals(fee) || "500".equals(fee)) {
                            // 金额合法，可以进行充值
                            RechargeActionDomain rechargeActionDomain = new RechargeActionDomain("0", "联通卡充值" + fee + "元", 1, Integer.valueOf(fee), "2", 1);
                            Intent intent = new Intent();
                            intent.setClass(appContext, FillRechargeNumberActivity.class);
                            intent.putExtra("rechNumber", phoneNum);
                            intent.putExtra("rechargeActionDomain", rechargeActionDomain);
                            intent.putExtra("cardType", 2);
                            startActivity(intent);
                        } else {
                            // 输入的金额必须满足条件
                            Toast.makeText(appContext, "请输入20、30、50、100、200、300、500元的整数金额,进行联通卡充值", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 4:
                        ActionStatistics.getInstance(appContext).record("12060000");
                        // Accepts only "20", "30", "50" and "100", as exact strings, and passes
                        // card type 3.
                        if ("20".equals(fee) || "30".equals(fee) || "50".equals(fee)
                                || "100".equals(fee)) {
                            // 金额合法，可以进行充值
                            RechargeActionDomain rechargeActionDomain = new RechargeActionDomain("0", "电信卡充值" + fee + "元", 1, Integer.valueOf(fee), "3", 1);
                            Intent intent = new Intent();
                            intent.setClass(appContext, FillRechargeNumberActivity.class);
                            intent.putExtra("rechNumber", phoneNum);
                            intent.putExtra("rechargeActionDomain", rechargeActionDomain);
                            intent.putExtra("cardType", 3);
                            startActivity(intent);
                        } else {
                            // 输入的金额必须满足条件
                            Toast.makeText(appContext, "请输入20、30、50、100元的整数金额,进行电信卡充值", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 5:// 远程充值
                        // 检查余额是否足够
                        // The balance shows only once it has loaded; until then it counts as none.
                        float balance = TextUtils.isEmpty(tvBalance.getText()) ? 0 : Float.parseFloat(tvBalance.getText().toString());
                        // Both sides are compared as floats. A loaded balance of "20.00" against
                        // fee "30" gives 20 < 30 and shows the toast; "30.00" against "30" passes
                        // and starts the order.
                        float rechargeMoney = Float.parseFloat(tvMoney.getText().toString());
                        if (balance < rechargeMoney) {
                            Toast.makeText(appContext, "余额不足，请充值！", Toast.LENGTH_LONG).show();
                        } else {
                            // Starts the balance flow: create order, then password prompt, then
                            // confirm. Each step is started only by the previous task's success.
                            new YuanmengCreateTask().execute("");
                        }
                        break;
                    case 6:// 快速支付
                        // Fast pay needs at least 30. For example, "25" shows the toast and "30"
                        // opens FastPay2Activity.
                        int money = Integer.parseInt(fee);
                        if (money < 30) {
                            Toast.makeText(appContext, "充值金额小于30不允许使用银行卡快捷支付充值，请选择其他支付方式", Toast.LENGTH_LONG).show();
                            break;
                        }
                        Intent i = new Intent();
                        i.setClass(appContext, FastPay2Activity.class);
                        i.putExtra("money", fee);
                        i.putExtra("rechNumber", phoneNum);
                        // Started for a result so that onActivityResult can close this screen when
                        // that activity reports RESULT_OK.
                        startActivityForResult(i, 0);
                        break;
                    case 7:// 微信
                        WeChatPayUtil weChatPayUtil = WeChatPayUtil.getInstance(RechargePayActivity.this);
                        // Checked before any dialog is shown, so an unsupported device only gets
                        // the toast.
                        if (!weChatPayUtil.isSupportWechatPay()) {
                            Toast.makeText(appContext, "支付失败，请检查是否启动或安装微信客户端！", Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (loadingDialog == null) {
                            loadingDialog = DialogUtils.createProgressDialog(RechargePayActivity.this, "付款", "正在努力的支付中,请稍候...", false);
                        }
                        try {
                            loadingDialog.show();
                        } catch (Exception e) {
                            loadingDialog = null;
                        }
                        // 微信充值金额单位为分
                        String weChatPayAmount = Integer.parseInt(fee) * 100 + "";
                        new WeChatOrderTask().execute(weChatPayAmount);
                        break;
                }
            }
        });
        cbSolronix = (CheckBox) findViewById(R.id.recharge_fee_pay_solronix_cb);
        cbAlipay = (CheckBox) findViewById(R.id.cb_list_item1);
        cbYilian = (CheckBox) findViewById(R.id.cb_list_item11);
        cbYidong = (CheckBox) findViewById(R.id.cb_list_item21);
        cbLiantong = (CheckBox) findViewById(R.id.cb_list_item31);
        cbDianxin = (CheckBox) findViewById(R.id.cb_list_item41);
        cbSolronix = (CheckBox) findViewById(R.id.recharge_fee_pay_solronix_cb);
        cbFastPay = (CheckBox) findViewById(R.id.fast_pay_cb);
        cbWechatPay = (CheckBox) findViewById(R.id.wechat_pay_cb);

        rlAlipay = (RelativeLayout) findViewById(R.id.rl_zhifubao);
        rlYilian = (RelativeLayout) findViewById(R.id.rl_yilian);
        rlYidong = (RelativeLayout) findViewById(R.id.rl_yidong);
        rlLiantong = (RelativeLayout) findViewById(R.id.rl_liantong);
        rlDianxin = (RelativeLayout) findViewById(R.id.rl_dianxin);
        rlFastPay = (RelativeLayout) findViewById(R.id.rl_fast_pay);
        rlWechatPay = (RelativeLayout) findViewById(R.id.rl_wechat_pay);
        // Every row routes to onClick, which picks the method by view id.
        rlSolronix.setOnClickListener(this);
        rlAlipay.setOnClickListener(this);
        rlYilian.setOnClickListener(this);
        rlYidong.setOnClickListener(this);
        rlLiantong.setOnClickListener(this);
        rlDianxin.setOnClickListener(this);
        rlFastPay.setOnClickListener(this);
        rlWechatPay.setOnClickListener(this);
    }

    /**
     * Built with no looper argument while the activity is constructed on the main thread, so
     * handleMessage runs there. The tasks send it code 1 for error text, 2 for an Alipay order, 3
     * for an Alipay result string, 4 for a WeChat order and 20 for a Yilian order.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Every branch that ends a loading phase dismisses and nulls the shared
                    // dialog. dismiss can throw IllegalArgumentException when the window is
                    // already detached; that is logged and ignored.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        try {
                            loadingDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        loadingDialog = null;
                    }
                    String message = (String) msg.obj;
                    // Empty text shows no toast, but the dialog has still been closed above.
                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 2: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        try {
                            loadingDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        loadingDialog = null;
                    }
                    // 支付宝
                    final AliOrder o = (AliOrder) msg.obj;
                    // The payment call runs on its own thread, and its returned string is posted
                    // back as code 3 so the result is handled on the handler's thread. An empty
                    // result posts nothing, so no toast or finish follows.
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            AliPayTool aliPayTool = AliPayTool.getInstance();
                            // The amount comes from AliOrderTask, which appended ".00" to the fee,
                            // so fee "50" goes into the order info as "50.00".
                            String orderInfo = aliPayTool.loadingAliPayOrderInfo(o.getTn(), "远盟话费充值", "远盟话费充值", o.getRechAmount() + "", o.getNotifyUrl(), o.getSign());
                            String result = aliPayTool.aliPay(orderInfo, RechargePayActivity.this);
                            if (!TextUtils.isEmpty(result)) {
                                Message msg = new Message();
                                msg.what = 3;
                                msg.obj = result;
                                handler.sendMessage(msg);
                            }
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                    break;
                }
                case 3: {
                    // Parses the raw result string and acts only on its status field.
                    com.solronix.business.tools.pay.Result result = new com.solronix.business.tools.pay.Result((String) msg.obj);
                    String resultInfo = result.getResultStatus();
                    // resultStatus 为“9000”代表支付成功
                    if (TextUtils.equals(resultInfo, "9000")) {
                        ActionStatistics.getInstance(appContext).record("12020001");
                        Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                        // Only a 9000 status sets RESULT_OK and finishes. Every other status only
                        // shows a toast and leaves the screen open for another try.
                        RechargePayActivity.this.setResult(RESULT_OK);
                        RechargePayActivity.this.finish();
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        if (TextUtils.equals(resultInfo, "8000")) {
                            Toast.makeText(RechargePayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        } else {
                            // 其他值就可以判断为支付失败
                            Toast.makeText(RechargePayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case 4: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        try {
                            loadingDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        loadingDialog = null;
                    }
                    HttpWechatPayRspDomain wechatPayRsp = (HttpWechatPayRspDomain) msg.obj;
                    // The server's order response is handed to the WeChat utility. A false return
                    // means payment could not be started and shows a toast; a true return leaves
                    // the screen as it is.
                    boolean isSuccess = WeChatPayUtil.getInstance(RechargePayActivity.this).pay(wechatPayRsp);
                    if (!isSuccess) {
                        Toast.makeText(appContext, "充值失败！", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 20: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        try {
                            loadingDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        loadingDialog = null;
                    }
                    // 易联
                    YiLianOrder order = (YiLianOrder) msg.obj;
                    // Opens the plugin with the order text. The "Broadcast" extra carries the same
                    // action string that registerPayReceiver filters on and onReceive checks.
                    Intent intent = new Intent(RechargePayActivity.this, PayecoPluginLoadingActivity.class);
                    intent.putExtra("upPay.Req", order.toString());
                    intent.putExtra("Broadcast", "com.merchant.demo.broadcast");
                    intent.putExtra("Environment", "01");
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reports RESULT_CANCELED before finishing, matching the title bar arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recharge_fee_pay_solronix_rl:// 远盟电信点击事件
                payType = 5;
                cbSolronix.setChecked(true);
                cbFastPay.setChecked(false);
                cbDianxin.setChecked(false);
                cbYilian.setChecked(false);
                cbYidong.setChecked(false);
                cbLiantong.setChecked(false);
                cbAlipay.setChecked(false);
                cbWechatPay.setChecked(false);
                break;
            case R.id.rl_zhifubao:// 支付宝点击事件

                payType = 0;
                cbAlipay.setChecked(true);
                cbFastPay.setChecked(false);
                cbYilian.setChecked(false);
                cbYidong.setChecked(false);
                cbLiantong.setChecked(false);
                cbDianxin.setChecked(false);
                cbSolronix.setChecked(false);
                cbWechatPay.setChecked(false);
                break;

            case R.id.rl_wechat_pay:// 微信点击事件
                payType = 7;
                cbWechatPay.setChecked(true);
                cbFastPay.setChecked(false);
                cbSolronix.setChecked(false);
                cbDianxin.setChecked(false);
                cbYilian.setChecked(false);
                cbYidong.setChecked(false);
                cbLiantong.setChecked(false);
                cbAlipay.setChecked(false);
                break;

            case R.id.rl_fast_pay:// 快速支付点击事件
                payType = 6;
                cbFastPay.setChecked(true);
                cbSolronix.setChecked(false);
                cbDianxin.setChecked(false);
                cbYilian.setChecked(false);
                cbYidong.setChecked(false);
                cbLiantong.setChecked(false);
                cbAlipay.setChecked(false);
                cbWechatPay.setChecked(false);
                break;
            case R.id.rl_yilian:// 银联点击事件
                payType = 1;
                cbYilian.setChecked(true);
                cbFastPay.setChecked(false);
                cbAlipay.setChecked(false);
                cbYidong.setChecked(false);
                cbLiantong.setChecked(false);
                cbDianxin.setChecked(false);
                cbSolronix.setChecked(false);

                cbWechatPay.setChecked(false);
                break;
            case R.id.rl_yidong:// 移动点击事件
                payType = 2;
                cbYidong.setChecked(true);
                cbFastPay.setChecked(false);
                cbAlipay.setChecked(false);
                cbYilian.setChecked(false);
                cbLiantong.setChecked(false);
                cbDianxin.setChecked(false);
                cbSolronix.setChecked(false);

                cbWechatPay.setChecked(false);
                break;
            case R.id.rl_liantong:// 联通点击事件
                payType = 3;
                cbLiantong.setChecked(true);
                cbFastPay.setChecked(false);
                cbYilian.setChecked(false);
                cbYidong.setChecked(false);
                cbAlipay.setChecked(false);
                cbDianxin.setChecked(false);
                cbSolronix.setChecked(false);

                cbWechatPay.setChecked(false);
                break;
            case R.id.rl_dianxin:// 电信点击事件
                payType = 4;
                cbDianxin.setChecked(true);
                cbFastPay.setChecked(false);
                cbYilian.setChecked(false);
                cbYidong.setChecked(false);
                cbLiantong.setChecked(false);
                cbAlipay.setChecked(false);
                cbSolronix.setChecked(false);

                cbWechatPay.setChecked(false);
                break;

            default:
                break;
        }
    }

    /**
     * 注册广播。
     */
    private void registerPayReceiver() {
        // This action must stay equal to the "Broadcast" extra sent with the plugin intent and to
        // the string compared in onReceive, or results are dropped.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.merchant.demo.broadcast");	//只有持有相同的action的接受者才能接收此广播
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(receiver, filter);
    }

    /**
     * 卸载广播。
     */
    private void unregisterPayReceiver() {
        if (receiver != null) {
            // Clearing the field makes a repeated call do nothing instead of unregistering twice.
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * 创建广播接受者
     */
    private void createReceiver() {
        // Handles payment-plugin results on the main thread. It records one of two statistics,
        // then shows the response's respDesc, or the raw text when that key is missing.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.merchant.demo.broadcast".equals(action)) {	//只接收action为com.merchant.demo.broadcast的广播
                    Bundle bData = intent.getExtras();
                    String upPayRsp = bData.getString("upPay.Rsp");	//名为“upPay.Rsp”的 value 为支付结果信息
                    Log.i("test", "接收到广播内容：" + upPayRsp);

                    // A null response counts as the second case; the statistic chosen depends only
                    // on whether the text contains "W101".
                    if (upPayRsp != null && upPayRsp.contains("W101")) {
                        ActionStatistics.getInstance(appContext).record("12030002");
                    } else {
                        ActionStatistics.getInstance(appContext).record("12030001");
                    }
                    try {
                        //将结果 String 转换为JSONObject
                        JSONObject jb = new JSONObject(upPayRsp == null ? "{}" : upPayRsp);
                        //当返回数据错误时，jb 中没有 respDesc 这个key
                        if(!jb.has("respDesc")){
                            // A null response was parsed as "{}" and lands here, so the toast text
                            // ends in "null".
                            Toast.makeText(RechargePayActivity.this, "返回数据有误:" + upPayRsp, Toast.LENGTH_LONG).show();
                            Log.e("test", "返回数据有误:" + upPayRsp);
                        }else{
                            //获取 respDesc 参数的值
                            String respDesc = jb.getString("respDesc");
                            Toast.makeText(RechargePayActivity.this, respDesc, Toast.LENGTH_LONG).show();
                        }
                    }catch(JSONException err){
                        // Malformed JSON is only logged, and the user sees no toast.
                        Log.e("test", "解析处理失败！", err);
                        err.printStackTrace();
                    }
                }else{
                    Log.e("test", "接收到广播，但与注册的名称不一致[" + action + "]");
                }
            }
        };
    }

    /**
     * 查询余额
     */
    private class BalanceTask extends AsyncTask<String, Integer, HttpBalance> {
        /**
         * Returns null when no registration is stored, and onPostExecute ignores that silently.
         * The token and the timestamp sent with it come from one clock read, so they match.
         */
        @Override
        protected HttpBalance doInBackground(String... params) {
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            HttpBalance httpBalance = null;
            if (info != null) {
                long reqTimestamp = System.currentTimeMillis();
                String token = info.generateToken(reqTimestamp);
                httpBalance = HttpApi.getAccountBalance(token, reqTimestamp + "");
            }
            return httpBalance;
        }

        @Override
        protected void onPostExecute(HttpBalance httpBalance) {
            super.onPostExecute(httpBalance);
            // On 200 the server value is divided by 100 before formatting; for example, 12345
            // becomes 123.45. Code 401 starts a re-login and shows the server text; other codes
            // show the mapped message. The label keeps its old text on any failure.
            if (null != httpBalance) {
                if (httpBalance.code == 200) {
                    String display = AmountFormats.Formats.decimalFormat.format(
                            httpBalance.getBalance() / 100.0F) + "";
                    tvBalance.setText(display);
                } else if (httpBalance.code == 401) {
                    new ReLoginTask(appContext).execute("");
                    Toast.makeText(appContext, httpBalance.msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, ErrorMessages.getInstance().getMessage(httpBalance.code, httpBalance.msg), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds the dialog once, then on every call clears the input and rebinds both buttons so OK
     * uses this call's orderId. OK with empty input only shows a toast. Otherwise it closes the
     * dialog, shows the request dialog and sends the MD5 of the typed password with the order id
     * to VerifyPasswordTask.
     */
    private void showPasswordDialog(final String orderId) {
        if (lockDialog == null) {
            lockDialog = new Dialog(this, R.style.DisableDialogBorder);
            lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View v = LayoutInflater.from(appContext).inflate(R.layout.im_lock_dialog, null);
            etLock = (EditText) v.findViewById(R.id.et_lock);
            btnLockCancel = (Button) v.findViewById(R.id.lock_cancle);
            btnLockOk = (Button) v.findViewById(R.id.lock_ok);
            lockDialog.setContentView(v);
        }
        etLock.setText("");
        btnLockOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(etLock.getText().toString())) {
                    try {
                        lockDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    if (requestDialog == null) {
                        requestDialog = DialogUtils.createProgressDialog(RechargePayActivity.this,
                                null, "系统正在受理，请耐心等待", false);
                    }
                    try {
                        requestDialog.show();
                    } catch (Exception e) {
                        requestDialog = null;
                    }
                    // VerifyPasswordTask receives the hash as params[0] and the order id as
                    // params[1].
                    new VerifyPasswordTask().execute(RegistrationStore.md5(etLock.getText().toString()), orderId);
                } else {
                    Toast.makeText(appContext, "请输入登录密码！", Toast.LENGTH_LONG).show();
                }
            }
        });
        btnLockCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    lockDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
        // Width is set after show, to four fifths of the screen using integer division: 1080 gives
        // 864 and 1001 gives 800. If any step throws, the dialog is dropped so the next call
        // rebuilds it.
        try {
            lockDialog.show();
            WindowManager.LayoutParams params = lockDialog.getWindow().getAttributes();
            params.width = (DisplayUtils.screenWidth / 5) * 4;
            lockDialog.getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
            lockDialog = null;
        }
    }

    /**
     * Shown after a confirmed balance recharge. Its button reloads the balance so the label
     * reflects the spend, then closes the dialog; the listener is rebound on each call.
     */
    private void showYuanmengDialog() {
        if (yuanmengDialog == null) {
            yuanmengDialog = new Dialog(this, R.style.DisableDialogBorder);
            yuanmengDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View v = LayoutInflater.from(appContext).inflate(R.layout.dialog_yuanmeng_pay, null);
            btnYuanmengPay = (Button) v.findViewById(R.id.dialog_yuanmeng_pay_btn);
            yuanmengDialog.setContentView(v);
        }
        btnYuanmengPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BalanceTask().execute("");
                try {
                    yuanmengDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            yuanmengDialog.show();
            WindowManager.LayoutParams params = yuanmengDialog.getWindow().getAttributes();
            params.width = (DisplayUtils.screenWidth / 5) * 4;
            yuanmengDialog.getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
            yuanmengDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked. A RESULT_OK from the fast pay screen closes this one
        // too, without setting a result here.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    private class VerifyPasswordTask extends AsyncTask<String, Integer, HttpBase> {
        /**
         * Saved in doInBackground so onPostExecute can pass it on. It stays null when no
         * registration is stored, and in that case the result is null too.
         */
        private String orderId;

        @Override
        protected HttpBase doInBackground(String... params) {
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            HttpBase base = null;
            if (info != null) {
                orderId = params[1];
                long reqTimestamp = System.currentTimeMillis();
                String token = info.generateToken(reqTimestamp);
                base = HttpApi.checkPayPassword(token, params[0], reqTimestamp + "");
            }
            return base;
        }

        @Override
        protected void onPostExecute(HttpBase httpBase) {
            super.onPostExecute(httpBase);
            if (null != httpBase) {
                // On success the request dialog is left showing; YuanmengConfirmTask dismisses it
                // when the confirm call returns.
                if (httpBase.code == 200) {
                    new YuanmengConfirmTask(orderId).execute("");
                } else if (httpBase.code == 401) {
                    if (requestDialog != null && requestDialog.isShowing()) {
                        try {
                            requestDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    new ReLoginTask(appContext).execute("");
                    Toast.makeText(appContext, ErrorMessages.getInstance().getMessage(httpBase.code,
                            httpBase.msg), Toast.LENGTH_SHORT).show();
                } else if (httpBase.code == 614) {
                    // Besides dismissing and showing the mapped message, code 614 clears the
                    // password input.
                    if (requestDialog != null && requestDialog.isShowing()) {
                        try {
                            requestDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(appContext, ErrorMessages.getInstance().getMessage(httpBase.code,
                            httpBase.msg), Toast.LENGTH_SHORT).show();
                    etLock.setText("");
                } else {
                    if (requestDialog != null && requestDialog.isShowing()) {
                        try {
                            requestDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(appContext, ErrorMessages.getInstance().getMessage(httpBase.code,
                            httpBase.msg), Toast.LENGTH_SHORT).show();
                }
            } else {
                // A null result, from no registration or a failed request, only closes the request
                // dialog and shows no message.
                if (requestDialog != null && requestDialog.isShowing()) {
                    try {
                        requestDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Creates a balance-payment order. The label texts are read in the constructor on the creating
     * thread, so doInBackground touches no views.
     */
    private class YuanmengCreateTask extends AsyncTask<String, Integer, HttpOrderGet> {
        String amount = "";
        String rechNumber = "";

        public YuanmengCreateTask() {
            amount = tvMoney.getText().toString();
            rechNumber = tvNumber.getText().toString();
        }

        @Override
        protected HttpOrderGet doInBackground(String... params) {
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            HttpOrderGet or = null;
            if(info!=null){
                YuanMengPayDomain payDomain = new YuanMengPayDomain();
                long reqTimestamp = System.currentTimeMillis();
                // The amount is sent in hundredths, so "30" becomes "3000".
                payDomain.setAmount((Integer.parseInt(amount) * 100) + "");
                payDomain.setRechNumber(rechNumber);
                payDomain.setToken(info.generateToken(reqTimestamp));
                payDomain.reqTimestamp = reqTimestamp + "";
                or = HttpApi.getRechargeOrder(payDomain);
            }
            return or;
        }

        @Override
        protected void onPostExecute(HttpOrderGet orderInfo) {
            super.onPostExecute(orderInfo);
            // Dismissed first on every outcome, including a null result.
            if (requestDialog != null && requestDialog.isShowing()) {
                try {
                    requestDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            if (null != orderInfo) {
                // Success moves to the password prompt for the new order id. Code 807 shows the
                // server message and replaces the balance label with the returned account value.
                if (orderInfo.code == 200) {
                    showPasswordDialog(orderInfo.getOrderId());
                } else if (orderInfo.code == 807) {
                    Toast.makeText(appContext, orderInfo.msg, Toast.LENGTH_LONG).show();
                    tvBalance.setText(orderInfo.getAccount());
                } else if (orderInfo.code == 401) {
                    new ReLoginTask(appContext).execute("");
                    Toast.makeText(appContext, orderInfo.msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, ErrorMessages.getInstance().getMessage(orderInfo.code, orderInfo.msg), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Submits the order once the password check passes, sending the same amount, number and order
     * id.
     */
    private class YuanmengConfirmTask extends AsyncTask<String, Integer, HttpOrderGet> {
        String amount = "";
        String rechNumber = "";
        private String orderId;

        public YuanmengConfirmTask(String orderId) {
            this.orderId = orderId;
            amount = tvMoney.getText().toString();
            rechNumber = tvNumber.getText().toString();
        }

        @Override
        protected HttpOrderGet doInBackground(String... params) {
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            HttpOrderGet or = null;
            if (info != null) {
                YuanMengPayDomain payDomain = new YuanMengPayDomain();
                long reqTimestamp = System.currentTimeMillis();
                payDomain.setAmount((Integer.parseInt(amount) * 100) + "");
                payDomain.setRechNumber(rechNumber);
                payDomain.setToken(info.generateToken(reqTimestamp));
                // This order id, returned by YuanmengCreateTask, ties the submission to the order
                // created earlier.
                payDomain.setOrderId(orderId);
                payDomain.reqTimestamp = reqTimestamp + "";
                or = HttpApi.submitRecharge(payDomain);
            }
            return or;
        }

        @Override
        protected void onPostExecute(HttpOrderGet orderInfo) {
            super.onPostExecute(orderInfo);
            if (requestDialog != null && requestDialog.isShowing()) {
                try {
                    requestDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            if (null != orderInfo) {
                // Success shows the completion dialog; 401, 807 and other codes are handled the
                // same way as in YuanmengCreateTask.
                if (orderInfo.code == 200) {
                    showYuanmengDialog();
                } else if (orderInfo.code == 401) {
                    new ReLoginTask(appContext).execute("");
                    Toast.makeText(appContext, orderInfo.msg, Toast.LENGTH_LONG).show();
                } else if (orderInfo.code == 807) {
                    Toast.makeText(appContext, orderInfo.msg, Toast.LENGTH_LONG).show();
                    tvBalance.setText(orderInfo.getAccount());
                } else {
                    Toast.makeText(appContext, ErrorMessages.getInstance().getMessage(orderInfo.code,
                            orderInfo.msg), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Requests a WeChat pay order for the amount in hundredths given as params[0], sending the
     * device's local IP along with it.
     */
    private final class WeChatOrderTask extends AsyncTask<String, Void, HttpWechatPayRspDomain> {
        @Override
        protected HttpWechatPayRspDomain doInBackground(String... params) {
            long reqTimestamp = System.currentTimeMillis();
            // Uses the registrationInfo read in initData, which finished the activity when it was
            // null.
            String token = registrationInfo.generateToken(reqTimestamp);

            String ip = NetworkUtils2.getLocalIpAddress();
            return HttpApi.createWechatPay(token, phoneNum, ip, params[0], reqTimestamp + "");
        }

        @Override
        protected void onPostExecute(HttpWechatPayRspDomain wechatPayRspDomain) {
            super.onPostExecute(wechatPayRspDomain);
            // The message starts with a default error text, so a failure with an empty server
            // message still shows something. Code 200 sends the order as 4, any other code sends
            // text as 1, and a null response sends the default text as 1.
            if (wechatPayRspDomain != null) {
                Message msg = handler.obtainMessage();
                msg.obj = "获取订单失败，请稍候再试！";
                if (wechatPayRspDomain.code == 200) {
                    msg.obj = wechatPayRspDomain;
                    msg.what = 4;
                } else {
                    if (!TextUtils.isEmpty(wechatPayRspDomain.msg)) {
                        msg.obj = wechatPayRspDomain.msg;
                    }
                    msg.what = 1;
                }
                handler.sendMessage(msg);
            } else {
                handler.obtainMessage(1, "获取订单失败，请稍候再试！").sendToTarget();
            }
        }
    }

    /**
     * Follows the same pattern as WeChatOrderTask for the Yilian order, sending code 20 on
     * success.
     */
    private final class YiLianOrderTask extends AsyncTask<String, Void, YiLianOrder> {
        @Override
        protected YiLianOrder doInBackground(String... params) {
            long reqTimestamp = System.currentTimeMillis();
            String token = registrationInfo.generateToken(reqTimestamp);
            // params[1] is the subject and params[0] the amount, as the pay button passes them.
            return HttpApi.createUnionPayOrder(token, phoneNum,
                    params[1], params[0], reqTimestamp + "");
        }

        @Override
        protected void onPostExecute(YiLianOrder yiLianOrder) {
            super.onPostExecute(yiLianOrder);
            if (yiLianOrder != null) {
                Message msg = handler.obtainMessage();
                msg.obj = "获取银联订单失败，请稍候再试！";
                if (yiLianOrder.code == 200) {
                    msg.obj = yiLianOrder;
                    msg.what = 20;
                } else {
                    if (!TextUtils.isEmpty(yiLianOrder.msg)) {
                        msg.obj = yiLianOrder.msg;
                    }
                    msg.what = 1;
                }
                handler.sendMessage(msg);
            } else {
                handler.obtainMessage(1, "获取银联订单失败，请稍候再试！").sendToTarget();
            }
        }
    }

    /**
     * Follows the same pattern for Alipay, sending code 2 on success.
     */
    private final class AliOrderTask extends AsyncTask<String, Void, AliOrder> {
        @Override
        protected AliOrder doInBackground(String... params) {
            long reqTimestamp = System.currentTimeMillis();
            String token = registrationInfo.generateToken(reqTimestamp);
            AliOrder order = HttpApi.createAlipayOrder(token, phoneNum, params[1], params[0], reqTimestamp + "");
            if (null != order) {
                // Appends ".00" to the whole-yuan fee, so "50" becomes "50.00", the form the
                // handler puts into the Alipay order info.
                order.setRechAmount(params[0] + ".00");
            }
            return order;
        }

        @Override
        protected void onPostExecute(AliOrder aliOrder) {
            super.onPostExecute(aliOrder);
            if (aliOrder != null) {
                Message msg = handler.obtainMessage();
                msg.obj = "获取支付宝订单失败，请稍候再试！";
                if (aliOrder.code == 200) {
                    msg.obj = aliOrder;
                    msg.what = 2;
                } else {
                    if (!TextUtils.isEmpty(aliOrder.msg)) {
                        msg.obj = aliOrder.msg;
                    }
                    msg.what = 1;
                }
                handler.sendMessage(msg);
            } else {
                handler.obtainMessage(1, "获取支付宝订单失败，请稍候再试！").sendToTarget();
            }
        }
    }

}
