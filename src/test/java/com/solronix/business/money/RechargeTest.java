/*
 * Tests recharging from the fee screen through each payment method. RechargeFeeActivity checks
 * amount and phone number and passes both as extras to RechargePayActivity. That screen offers the
 * own balance, outside payment services, carrier cards and fast pay. Robolectric does not chain
 * screens, so each test builds the next activity from the intent the previous click started. Where
 * a screen picks a value, the test forwards the result by hand. Toasts and dialogs report the
 * outcome of the backend calls, so the tests wait on them.
 */
package com.solronix.business.money;

import static com.solronix.business.TestSupport.waitUntil;
import static com.solronix.business.money.MoneySupport.clickOpens;
import static com.solronix.business.money.MoneySupport.start;
import static com.solronix.business.money.MoneySupport.text;
import static com.solronix.business.money.MoneySupport.type;
import static com.solronix.business.money.MoneySupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.payeco.android.plugin.PayecoPluginLoadingActivity;
import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.ui.activity.FastPay2Activity;
import com.solronix.business.ui.activity.FastPay3Activity;
import com.solronix.business.ui.activity.FillRechargeNumberActivity;
import com.solronix.business.ui.activity.PickBankCardActivity;
import com.solronix.business.ui.activity.RechargeFeeActivity;
import com.solronix.business.ui.activity.RechargePayActivity;
import com.solronix.business.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    /** The fee screen's checks, then paying from the agent's own balance, which really moves money. */
    @Test
    public void ownBalancePaysTheRechargeAfterThePayPassword() throws Exception {
        MoneySupport.login("13800000001", "Pass1234");
        RechargeFeeActivity fee = start(RechargeFeeActivity.class);
        // 1001 is over the 1000-yuan limit, so a toast appears and next step stays disabled.
        type(fee, R.id.et_recharge_amount, "1001");
        waitForToast("金额超过1000元，请输入小于1000元的金额");
        assertFalse(fee.findViewById(R.id.btn_next_step).isEnabled());
        // Seven digits is too short; the toast only comes when next step is tapped.
        type(fee, R.id.et_phone_number, "1391234");
        // Picking the 50 option replaces the rejected amount, so next step now fails only on the
        // number.
        fee.findViewById(R.id.rl_50).performClick();
        fee.findViewById(R.id.btn_next_step).performClick();
        waitForToast("手机号码长度不足11位，请检查重新输入！");
        type(fee, R.id.et_phone_number, "13912345678");
        // With eleven digits, next step opens the pay screen carrying the number and the fee.
        Intent toPay = clickOpens(fee, R.id.btn_next_step);
        assertEquals("13912345678", toPay.getStringExtra("phoneNum"));
        assertEquals("50", toPay.getStringExtra("fee"));

        RechargePayActivity pay = start(RechargePayActivity.class, toPay);
        // The balance loads asynchronously, and this account starts with 5000.00.
        waitUntil(() -> text(pay, R.id.recharge_fee_pay_solronix_money).equals("5000.00"));
        pay.findViewById(R.id.btn_fee_pay).performClick();
        // Paying from the balance first asks for the pay password in a lock dialog.
        Dialog lock = waitForLockDialog();
        unlock(lock, "wrong-pwd");
        // A wrong password gives a toast and no payment, so the pay tap is repeated.
        waitForToast("密码错误，请重新输入");

        pay.findViewById(R.id.btn_fee_pay).performClick();
        lock = waitForLockDialog();
        unlock(lock, "Pass1234");
        // After the right password a confirm dialog appears, and its button makes the payment.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yuanmeng_pay_btn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yuanmeng_pay_btn).performClick();
        // Worked number: 5000.00 - 50 = 4950.00, read back from the balance the pay screen shows.
        waitUntil(() -> text(pay, R.id.recharge_fee_pay_solronix_money).equals("4950.00"));
    }

    /** Alipay, WeChat and UnionPay are outside billing services: their stand-ins answer unpaid. */
    @Test
    public void outsidePaymentServicesAnswerUnpaid() throws Exception {
        // This account has no own-balance row, so the default method is an outside service, which
        // answers unpaid.
        MoneySupport.login("13800000005", "Sales2222");
        RechargePayActivity pay = start(RechargePayActivity.class, payIntent("50"));
        assertEquals(View.GONE, pay.findViewById(R.id.recharge_fee_pay_solronix_rl).getVisibility());
        pay.findViewById(R.id.btn_fee_pay).performClick();
        waitForToast("支付失败");

        // The WeChat request is started from the application context, so the application's list of
        // started screens is the one cleared and watched.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        pay.findViewById(R.id.rl_wechat_pay).performClick();
        pay.findViewById(R.id.btn_fee_pay).performClick();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The answer intent goes to WXPayEntryActivity, which shows the failure text and an order
        // number beginning with M.
        WXPayEntryActivity result = start(WXPayEntryActivity.class, answer);
        assertEquals("抱歉，支付失败，请稍候再试!", text(result, R.id.tv_activity_pay_result));
        assertTrue(text(result, R.id.tv_activity_pay_result_order).startsWith("M"));

        pay.findViewById(R.id.rl_yilian).performClick();
        Intent plugin = clickOpens(pay, R.id.btn_fee_pay);
        // The plugin intent names the broadcast its result comes back on.
        assertEquals("com.merchant.demo.broadcast", plugin.getStringExtra("Broadcast"));
        start(PayecoPluginLoadingActivity.class, plugin);
        waitForToast("支付未完成");
        // an answer without upPay.Rsp gets the app's own "bad data" message
        PayecoPluginLoadingActivity.setNextResponse(null);
        start(PayecoPluginLoadingActivity.class, plugin);
        waitForToast("返回数据有误:null");
    }

    /** Carrier recharge cards are used once; fast pay takes the SMS code sent for the order. */
    @Test
    public void carrierCardAndFastPay() throws Exception {
        MoneySupport.login("13800000005", "Sales2222");
        RechargePayActivity pay = start(RechargePayActivity.class, payIntent("50"));
        pay.findViewById(R.id.rl_yidong).performClick();
        FillRechargeNumberActivity card = start(FillRechargeNumberActivity.class, clickOpens(pay, R.id.btn_fee_pay));
        type(card, R.id.et_card_number, "12345678901234567");
        // A password the backend rejects; the correct one follows.
        type(card, R.id.ed_card_pw, "999999999999999999");
        card.findViewById(R.id.btn_commd).performClick();
        waitForToast("充值卡密码错误");
        type(card, R.id.ed_card_pw, "123456789012345678");
        card.findViewById(R.id.btn_commd).performClick();
        waitForToast(card.getString(R.string.fill_numver_recharge_submitted));
        // A successful submission finishes the card screen.
        assertTrue(card.isFinishing());

        pay.findViewById(R.id.rl_fast_pay).performClick();
        FastPay2Activity bank = start(FastPay2Activity.class, clickOpens(pay, R.id.btn_fee_pay));
        PickBankCardActivity pick = start(PickBankCardActivity.class, clickOpens(bank, R.id.activity_fast_pay2_bank));
        ListView banks = pick.findViewById(R.id.activity_pick_bank_card_lv);
        int boc = 0;
        // Scans the adapter's map rows until the bank key matches; the index found becomes the
        // clicked position.
        while (!"中国银行".equals(((java.util.Map<?, ?>) banks.getAdapter().getItem(boc)).get("bank"))) {
            boc++;
        }
        // The found index is passed as position and id while the view is the first child; the
        // click sets the pick screen's result.
        banks.performItemClick(banks.getChildAt(0), boc, boc);
        // Robolectric does not pass results between separately built activities, so the pick
        // screen's code and intent are delivered to bank by hand.
        shadowOf(bank).receiveResult(new Intent(bank, PickBankCardActivity.class), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        type(bank, R.id.activity_fast_pay2_card_num, "6216600000000001");
        type(bank, R.id.activity_fast_pay2_name, "陈晨");
        type(bank, R.id.activity_fast_pay2_identity_card_num, "33010219900101123X");
        type(bank, R.id.activity_fast_pay2_phonenum, "13712345678");
        FastPay3Activity code = start(FastPay3Activity.class, clickOpens(bank, R.id.activity_fast_pay2_btn));
        // A made-up code is refused. TestSupport.smsCode then supplies the code the backend sent
        // to this number.
        type(code, R.id.activity_fast_pay3_et, "0000");
        code.findViewById(R.id.activity_fast_pay3_done).performClick();
        waitForToast("验证码错误或已失效");
        type(code, R.id.activity_fast_pay3_et, TestSupport.smsCode("13712345678"));
        code.findViewById(R.id.activity_fast_pay3_done).performClick();
        // The confirm dialog appearing shows the code was accepted.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yuanmeng_pay_btn) != null);
    }

    /** Paying from the own balance before it has loaded counts it as none instead of failing. */
    @Test
    public void ownBalanceNotYetLoadedIsNotEnough() throws Exception {
        MoneySupport.login("13800000001", "Pass1234");
        // a slow network: the balance query has not come back yet
        ShadowPausedAsyncTask.overrideExecutor(task -> {
        });
        RechargePayActivity pay;
        try {
            pay = start(RechargePayActivity.class, payIntent("50"));
        } finally {
            // Restored in finally, so AsyncTasks run again for the rest of the test even if start
            // throws.
            ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        pay.findViewById(R.id.btn_fee_pay).performClick();
        // With no balance loaded, the pay tap counts the balance as zero and shows the not-enough
        // message instead of failing.
        waitForToast("余额不足，请充值！");
    }

    /**
     * Pay screen intent for a fixed phone number and the given fee.
     */
    private static Intent payIntent(String fee) {
        return new Intent(RuntimeEnvironment.getApplication(), RechargePayActivity.class)
                .putExtra("phoneNum", "13912345678").putExtra("fee", fee);
    }

    private static Dialog waitForLockDialog() throws Exception {
        // Requires a showing dialog with the password field, so an earlier dialog is not mistaken
        // for the lock.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_lock) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void unlock(Dialog lock, String password) {
        ((android.widget.EditText) lock.findViewById(R.id.et_lock)).setText(password);
        // Tapping OK submits the typed password for checking.
        lock.findViewById(R.id.lock_ok).performClick();
    }
}
