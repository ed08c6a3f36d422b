/*
 * Robolectric tests cover commission settlement: the native screen shows settleable and
 * outstanding amounts, filters the typed amount, refuses amounts above the settleable sum, and a
 * submitted amount reappears moved between the two figures when the screen is reopened. The second
 * test opens the history web page and drives the month picker through the JavaScript bridge, whose
 * answer is written back as a javascript: URL calling appDone on the executor named in the
 * request. Both tests log in first.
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
import android.webkit.WebView;

import com.solronix.business.R;
import com.solronix.business.ui.activity.CommissionSettlementActivity;
import com.solronix.business.web.CommissionSettlementWeb;
import com.solronix.business.web.js.JSInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommissionTest {

    /** Settling part of the commission moves it from settleable to outstanding. */
    @Test
    public void settlementMovesCommissionToOutstanding() throws Exception {
        MoneySupport.login("13800000001", "Pass1234");
        CommissionSettlementActivity settle = start(CommissionSettlementActivity.class);
        // Settleable starts at 1,200.00 and outstanding at 800.00; the second run checks both
        // against these.
        waitUntil(() -> text(settle, R.id.tv_left_fee).equals("1,200.00"));
        assertEquals("800.00", text(settle, R.id.tv_outstanding_amount));
        // only digits with one decimal point are taken: a comma would have been dropped later,
        // turning 12,5 into 125
        type(settle, R.id.et_input_amount, "12,5");
        // The whole input is rejected and the field stays empty.
        assertEquals("", text(settle, R.id.et_input_amount));
        type(settle, R.id.et_input_amount, "1300");
        // 1300 exceeds the 1,200.00 settleable, so commit is disabled.
        assertFalse(settle.findViewById(R.id.btn_commit).isEnabled());
        type(settle, R.id.et_input_amount, "50");
        settle.findViewById(R.id.btn_commit).performClick();
        waitForToast("申请成功");
        assertTrue(settle.isFinishing());

        CommissionSettlementActivity again = start(CommissionSettlementActivity.class);
        // After settling 50: 1,200.00 − 50 = 1,150.00 settleable and 800.00 + 50 = 850.00
        // outstanding.
        waitUntil(() -> text(again, R.id.tv_left_fee).equals("1,150.00"));
        assertEquals("850.00", text(again, R.id.tv_outstanding_amount));
    }

    /** The settlement history page shows the commission figures and picks its month through the app's month picker. */
    @Test
    public void historyPagePicksAMonth() throws Exception {
        MoneySupport.login("13800000001", "Pass1234");
        CommissionSettlementActivity settle = start(CommissionSettlementActivity.class);
        CommissionSettlementWeb page = start(CommissionSettlementWeb.class, clickOpens(settle, R.id.btn_title_info));
        WebView web = page.findViewById(R.id.webView1);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/eas/index_balance.html"));
        // The page served for this user shows the settleable sum unformatted, as 1200.00 with a
        // unit, and must not contain the other row checked below.
        String shown = MoneySupport.page("/eas/index_balance.html?userId=13800000001");
        assertTrue(shown.contains("<td>可结金额</td><td>1200.00 元</td>"));
        assertFalse(shown.contains("代充额度"));
        JSInterface bridge = (JSInterface) shadowOf(web).getJavascriptInterface("Android");
        // The request gives the format, the allowed range, the starting month and the executor
        // object that receives the answer.
        bridge.datePick("{\"dateFmt\":\"yyyy-MM\",\"minDate\":\"2024-11\",\"maxDate\":\"2025-03\","
                + "\"pickDate\":\"2025-01\",\"executor\":\"balancePage\"}");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        // Confirming without scrolling returns the starting month, 2025-01.
        picker.findViewById(R.id.btn_ok).performClick();
        waitUntil(() -> "javascript:balancePage.appDone('2025-01')".equals(shadowOf(web).getLastLoadedUrl()));
    }
}
