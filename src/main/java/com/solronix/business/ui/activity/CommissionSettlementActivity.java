/*
 * Lets the user see a remaining balance and an outstanding amount, both received as cent strings,
 * and request settlement of an entered amount. onCreate binds the views, prepares the typeface and
 * number format, wires pull-to-refresh and the title bar, then calls loadBalance. loadBalance
 * fetches the balance on an IO thread and hands a successful response to showBalance. showBalance
 * stores leftFeeCents, which is -1 until balance data arrives and gates both the settle-all fill
 * and the commit. Each edit to the amount field is filtered by onTextChanged and then checked by
 * afterTextChanged, which enables the commit button; onClick converts the amount to cents and
 * calls applySettlement.
 */
package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.http.HttpApplyBalanceRspDomain;
import com.solronix.business.domain.http.HttpShowBalanceRspDomain;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.SoftInputAdjuster;
import com.solronix.business.tools.StatusBarUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.CommissionSettlementWeb;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshScrollView;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * 佣金结算申请界面
 */
public class CommissionSettlementActivity extends BaseActivity {
    /**
     * scroll view
     */
    @Bind(R.id.sv_show_balance)
    PullToRefreshScrollView sv_show_balance;
    /**
     * 剩余金额
     */
    @Bind(R.id.tv_left_fee)
    TextView tv_left_fee;
    /**
     * 待收佣金
     */
    @Bind(R.id.tv_outstanding_amount)
    TextView tv_outstanding_amount;
    /**
     * 钱
     */
    @Bind(R.id.tv_amount_icon)
    TextView tv_amount_icon;
    /**
     * 输入框
     */
    @Bind(R.id.et_input_amount)
    EditText et_input_amount;
    /**
     * 正确的提示
     */
    @Bind(R.id.ll_correct_hint)
    LinearLayout ll_correct_hint;
    /**
     * 错误的提示
     */
    @Bind(R.id.tv_wrong_hint)
    TextView tv_wrong_hint;
    /**
     * 确定按钮
     */
    @Bind(R.id.btn_commit)
    Button btn_commit;
    /**
     * 加载数据的对话框
     */
    private Dialog balanceDialog;
    /**
     * 提交申请的对话框
     */
    private Dialog applyDialog;
    /**
     * 字体
     */
    private Typeface typeface;
    /**
     * 格式化显示的金额
     */
    private DecimalFormat amountFormat;
    /**
     * 标记是否已经加载数据
     */
    private boolean balanceLoaded = false;
    /**
     * 剩余金额（分），-1表示尚未加载
     */
    private int leftFeeCents = -1;
    /**
     * 当前EditText是否忽略文字改变
     */
    private boolean ignoreTextChange = false;
    /**
     * 记录上一次合法的输入内容
     */
    private String lastValidText = "";

    /**
     * Collects the Subscription of each balance load and each settlement request started on this
     * screen.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Shared by the settle-all link and the commit button; both branches depend on leftFeeCents,
     * which is -1 until a balance has been shown.
     */
    @OnClick({R.id.tv_settle_all, R.id.btn_commit})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_settle_all:
                if (leftFeeCents >= 0) {
                    // Converts whole cents to a decimal string: 12345 becomes "123.45" and 1000
                    // becomes "10.0", which the input filter still accepts. Setting the text runs
                    // onTextChanged and afterTextChanged, so the commit button state updates as
                    // well.
                    String fee = String.valueOf((leftFeeCents + 0.0) / 100);
                    et_input_amount.setText(fee);
                    et_input_amount.setSelection(fee.length());
                }
                break;
            case R.id.btn_commit:
                if (leftFeeCents < 0) {
                    Toast.makeText(this, "您还没有成功加载数据，请下拉刷新获取！", Toast.LENGTH_SHORT).show();
                } else {
                    // Spaces and commas are stripped before parsing; an empty field, a lone "." or
                    // any other unparseable text yields 0 from parseAmount.
                    String input = et_input_amount.getText().toString().replace(" ", "").replace(",", "");
                    double amount = parseAmount(input);
                    // 四舍五入为分，避免浮点误差少算一分
                    String apply = String.valueOf((int) Math.round(amount * 100));
                    subscriptions.add(applySettlement(apply));
                }
                break;
        }
    }

    /**
     * Filters every change to the amount field against the pattern below; afterTextChanged runs
     * right after it for the same change.
     */
    @OnTextChanged(R.id.et_input_amount)
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (ignoreTextChange) {
            ignoreTextChange = false;
            return;
        }

        // Set before the setText calls below, which re-enter this method synchronously. The nested
        // call only clears the flag and returns, so each user edit is filtered once instead of
        // starting another round.
        ignoreTextChange = true;

        // Allows digits, then at most one decimal point, then at most two digits. "",
        // "123456" and "12.34" pass; "12.345" and "12,5" fail.
        if (Pattern.matches("^[0-9]*\\.?[0-9]{0,2}$", s.toString())) {
            // 合法字符
            lastValidText = s.toString();
            // Example: with "12.34" in the field and the cursor at the end, typing "5" gives start
            // 5 and count 1. "12.345" fails, so "12.34" is restored with the cursor at 5. Typing
            // "4" into "12.3" instead passes and puts the cursor at 4 + 1 = 5. A lone "." also
            // passes and later parses to 0.
            et_input_amount.setText(s);
            // setText后要重新设置光标位置
            et_input_amount.setSelection(start + count);
        } else {
            // 不合法字符
            et_input_amount.setText(lastValidText);
            // setText后要重新设置光标位置
            et_input_amount.setSelection(start);
        }
    }

    /**
     * Reads the field's current text rather than s, after the filter has run, and sets the hints
     * and the commit button. An amount of 0 (from an empty field, "." or unparseable text)
     * disables commit but keeps the correct hint. The over-balance check applies only when
     * leftFeeCents > 0: with 5000 cents the limit is 50.0, so 50.01 shows the wrong hint and
     * disables commit. With leftFeeCents at 0 or -1, any nonzero amount enables the button.
     */
    @OnTextChanged(R.id.et_input_amount)
    public void afterTextChanged(CharSequence s) {
        String input = et_input_amount.getText().toString().replace(" ", "").replace(",", "");
        double amount = parseAmount(input);

        if (amount == 0) {
            ll_correct_hint.setVisibility(View.VISIBLE);
            tv_wrong_hint.setVisibility(View.GONE);
            btn_commit.setEnabled(false);
            btn_commit.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
        } else if (leftFeeCents > 0 && amount > leftFeeCents / 100.0) {
            ll_correct_hint.setVisibility(View.GONE);
            tv_wrong_hint.setVisibility(View.VISIBLE);
            btn_commit.setEnabled(false);
            btn_commit.setTextColor(getResources().getColor(R.color.textColorGrayTwo));
        } else {
            ll_correct_hint.setVisibility(View.VISIBLE);
            tv_wrong_hint.setVisibility(View.GONE);
            btn_commit.setEnabled(true);
            btn_commit.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * ButterKnife.bind must come before the setup calls because they use the bound views.
     * initTypefaceAndFormat runs before setupViews and loadBalance, since those apply the typeface
     * and, through showBalance, the amount format.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 19) {
            StatusBarUtils.init(this);
        }

        setDefaultHeadContentView();
        setChildContentView(R.layout.activity_commission_settlement);
        ButterKnife.bind(this);

        initTypefaceAndFormat();
        setupViews();
        setupTitleBar();
        loadBalance();
    }

    private void initTypefaceAndFormat() {
        typeface = Typeface.createFromAsset(getAssets(), "Redocn_2010020316273004.ttf");
        // Groups thousands and always shows two decimals: 1234567 cents, shown as 12345.67,
        // becomes "12,345.67".
        amountFormat = new DecimalFormat("#,##0.00");
    }

    private void setupViews() {
        tv_left_fee.setTypeface(typeface);
        tv_outstanding_amount.setTypeface(typeface);
        tv_amount_icon.setTypeface(typeface);
        et_input_amount.setTypeface(typeface);

        // Each pull-to-refresh repeats loadBalance; only the first load shows the progress dialog.
        sv_show_balance.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadBalance();
            }
        });

        // transparentResize comes from BaseActivity and may be null. When the soft keyboard opens,
        // the scroll view is scrolled to its bottom after 425 ms.
        if (transparentResize != null) {
            transparentResize.setOnSoftInputListener(new SoftInputAdjuster.OnSoftInputListener() {
                @Override
                public void onSoftInputChanged(boolean keyboardVisible) {
                    if (keyboardVisible) {
                        sv_show_balance.getRefreshableView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sv_show_balance.getRefreshableView().scrollTo(0, sv_show_balance.getRefreshableView().getBottom());
                            }
                        }, 425);
                    }
                }
            });
        }
    }

    private void setupTitleBar() {
        // Back finishes the screen; the title info action opens CommissionSettlementWeb with
        // depType "1".
        new TitleBarHelper(this).setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        })
                .setContactNameClick(0, null)
                .setTitle("结算申请")
                .setTitleInfo(0, "历史结算", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CommissionSettlementActivity.this, CommissionSettlementWeb.class);
                        intent.putExtra("depType", "1");
                        startActivity(intent);
                    }
                });
    }

    /**
     * Builds a one-shot request whose body runs on an IO thread. It reads the registration info,
     * makes a token from the current timestamp and sends that timestamp along with it. Without
     * registration info nothing is emitted and only onCompleted runs, so the dialog closes and
     * leftFeeCents keeps its value.
     */
    private void loadBalance() {
        subscriptions.add(Observable.create(new Observable.OnSubscribe<HttpShowBalanceRspDomain>() {
            @Override
            public void call(Subscriber<? super HttpShowBalanceRspDomain> subscriber) {
                subscribeBalance(subscriber);
            }

            public void subscribeBalance(Subscriber<? super HttpShowBalanceRspDomain> subscriber) {
                RegistrationInfo t = RegistrationStore.getInfo(appContext);

                if (t != null) {
                    long timestamp = System.currentTimeMillis();
                    String token = t.generateToken(timestamp);

                    subscriber.onNext(HttpApi.getShowBalance(token, timestamp + ""));
                    subscriber.onCompleted();
                } else {
                    subscriber.onCompleted();
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // The dialog appears only until a first response arrives, because
                        // handleBalanceResult sets balanceLoaded for any response code; later
                        // loads show only the pull-to-refresh state. An existing dialog is
                        // dismissed before it is replaced.
                        if (!balanceLoaded) {
                            if (balanceDialog != null && balanceDialog.isShowing()) {
                                balanceDialog.dismiss();
                            }

                            balanceDialog = DialogUtils.createProgressDialog(CommissionSettlementActivity.this, null, "正在加载数据，请稍后...", false);
                            balanceDialog.show();
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpShowBalanceRspDomain>() {
                    @Override
                    public void onNext(HttpShowBalanceRspDomain httpShowBalanceRspDomain) {
                        handleBalanceResult(httpShowBalanceRspDomain);
                    }

                    @Override
                    public void onCompleted() {
                        if (balanceDialog != null && balanceDialog.isShowing()) {
                            balanceDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the dialog reference is dropped. Unless the screen is
                        // finishing, the refresh view is marked failed and a retry toast is shown;
                        // leftFeeCents is left unchanged.
                        if (balanceDialog != null && balanceDialog.isShowing()) {
                            balanceDialog.dismiss();
                        }
                        balanceDialog = null;
                        if (!isFinishing()) {
                            failRefresh();
                            Toast.makeText(appContext, "加载数据失败，请下拉刷新重试！", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // balanceLoaded is set before the finishing check, so a response that arrives
                    // during finish still counts as loaded. A non-200 code shows a toast and marks
                    // the refresh failed only when the server message is non-empty.
                    public void handleBalanceResult(HttpShowBalanceRspDomain data) {
                        balanceLoaded = true;

                        if (isFinishing()) {
                            // 界面已经finish，不是有效响应
                            return;
                        }

                        if (data.code == 200) {
                            showBalance(data);
                        } else {
                            if (!TextUtils.isEmpty(data.msg)) {
                                Toast.makeText(appContext, data.msg, Toast.LENGTH_SHORT).show();
                                failRefresh();
                            }
                        }
                    }
                }));
    }

    /**
     * completeRefresh runs before the null checks, so the refresh indicator ends even when the
     * response holds no data. "12345" becomes leftFeeCents 12345 and is shown as "123.45"; a
     * missing or non-integer value becomes 0. The outstanding amount is only displayed, not
     * stored.
     */
    private void showBalance(HttpShowBalanceRspDomain data) {
        completeRefresh();

        if (data == null || data.getData() == null) {
            return;
        }

        // 剩余金额
        leftFeeCents = parseCents(data.getData().getLeftFee());
        tv_left_fee.setText(amountFormat.format((leftFeeCents + 0.0) / 100));

        // 待收佣金
        int outstandingAmount = parseCents(data.getData().getOutstandingAmount());
        tv_outstanding_amount.setText(amountFormat.format((outstandingAmount + 0.0) / 100));
    }

    /**
     * Ends the refresh state and, after 425 ms, scrolls to the bottom; failRefresh below does the
     * same after marking the refresh failed. onDestroy removes these delayed runnables.
     */
    private void completeRefresh() {
        sv_show_balance.onRefreshComplete();
        sv_show_balance.getRefreshableView().postDelayed(new Runnable() {
            @Override
            public void run() {
                sv_show_balance.getRefreshableView().scrollTo(0, sv_show_balance.getRefreshableView().getBottom());
            }
        }, 425);
    }

    private void failRefresh() {
        sv_show_balance.onRefreshFailed();
        sv_show_balance.getRefreshableView().postDelayed(new Runnable() {
            @Override
            public void run() {
                sv_show_balance.getRefreshableView().scrollTo(0, sv_show_balance.getRefreshableView().getBottom());
            }
        }, 425);
    }

    /**
     * Sends a cent string such as "29" using the same token and timestamp scheme, and the same
     * split between the IO and main threads, as loadBalance. Unlike the balance load, it shows a
     * progress dialog for every request. onClick adds the returned Subscription to subscriptions.
     */
    private Subscription applySettlement(final String amount) {
        return Observable.create(new Observable.OnSubscribe<HttpApplyBalanceRspDomain>() {
            @Override
            public void call(Subscriber<? super HttpApplyBalanceRspDomain> subscriber) {
                subscribeApply(subscriber);
            }

            public void subscribeApply(Subscriber<? super HttpApplyBalanceRspDomain> subscriber) {
                RegistrationInfo t = RegistrationStore.getInfo(appContext);

                if (t != null) {
                    long timestamp = System.currentTimeMillis();
                    String token = t.generateToken(timestamp);

                    subscriber.onNext(HttpApi.applyBalance(token, amount, timestamp + ""));
                    subscriber.onCompleted();
                } else {
                    subscriber.onCompleted();
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (applyDialog != null && applyDialog.isShowing()) {
                            applyDialog.dismiss();
                        }

                        applyDialog = DialogUtils.createProgressDialog(CommissionSettlementActivity.this, null, "正在提交结算申请，请耐心等待...", false);
                        applyDialog.show();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpApplyBalanceRspDomain>() {
                    @Override
                    public void onNext(HttpApplyBalanceRspDomain httpApplyBalanceRspDomain) {
                        handleApplyResult(httpApplyBalanceRspDomain);
                    }

                    @Override
                    public void onCompleted() {
                        if (applyDialog != null && applyDialog.isShowing()) {
                            applyDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (applyDialog != null && applyDialog.isShowing()) {
                            applyDialog.dismiss();
                        }
                        applyDialog = null;
                        if (!isFinishing()) {
                            Toast.makeText(appContext, "提交结算申请失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Dispatches by response code: 200 goes to onApplySuccess, 401 to
                    // onApplyUnauthorized and every other code to onApplyFailure. Responses that
                    // arrive while the screen is finishing are ignored.
                    public void handleApplyResult(HttpApplyBalanceRspDomain data) {
                        if (isFinishing()) {
                            // 界面已经finish，不是有效响应
                            return;
                        }

                        if (data.code == 200) {
                            onApplySuccess(data);
                        } else if (data.code == 401) {
                            onApplyUnauthorized(data);
                        } else {
                            onApplyFailure(data);
                        }
                    }
                });
    }

    /**
     * The screen closes only when the success response carries data and a non-empty message;
     * otherwise it stays open with no toast.
     */
    private void onApplySuccess(HttpApplyBalanceRspDomain data) {
        if (data.getData() != null && !TextUtils.isEmpty(data.msg)) {
            Toast.makeText(appContext, data.msg, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Starts ReLoginTask with an empty argument and shows the server message; the screen stays
     * open.
     */
    private void onApplyUnauthorized(HttpApplyBalanceRspDomain data) {
        // 重新登录
        new ReLoginTask(appContext)
                .execute("");
        // 提示登录信息
        Toast.makeText(appContext, data.msg, Toast.LENGTH_LONG).show();
    }

    /**
     * ErrorMessages turns the code and the server message into the text shown.
     */
    private void onApplyFailure(HttpApplyBalanceRspDomain data) {
        // 提示错误信息
        String msg = ErrorMessages.getInstance().getMessage(data.code, data.msg);
        Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 0 for null, empty or non-integer text such as "12.5", logging the exception in the
     * last case.
     */
    private int parseCents(@Nullable String s) {
        int cents = 0;

        if (!TextUtils.isEmpty(s)) {
            try {
                cents = Integer.parseInt(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cents;
    }

    /**
     * Returns 0 for null, empty or unparseable text such as "."; callers treat 0 as no amount
     * entered.
     */
    private double parseAmount(@Nullable String s) {
        double amount = 0d;

        if (!TextUtils.isEmpty(s)) {
            try {
                amount = Double.parseDouble(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return amount;
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling the superclass handler.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clears pending callbacks and messages on the handlers of both views, which covers the
        // delayed scroll runnables. getHandler returns null for a detached view, and the resulting
        // NullPointerException is caught as a RuntimeException.
        try {
            sv_show_balance.getHandler().removeCallbacksAndMessages(null);
            sv_show_balance.getRefreshableView().getHandler().removeCallbacksAndMessages(null);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
