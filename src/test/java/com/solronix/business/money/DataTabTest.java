/*
 * Drives the data tab of the main screen end to end under Robolectric. Each test logs in through
 * the real screens with MoneySupport, opens MainTabFragmentActivity, taps the data tab and then
 * inspects the pager's fragments and their charts. The helpers must run in order: openDataTab
 * comes first. Then page waits until the pager's child fragment of a given class has a view. Then
 * waitForChart polls charts, which walks that view for shown charts of one type. The asserted
 * figures come from the backend that MoneySupport.login resets, so each test starts from the same
 * data.
 */
package com.solronix.business.money;

import static com.solronix.business.TestSupport.waitUntil;
import static com.solronix.business.money.MoneySupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.domain.http.HttpQrcodeReqDomain;
import com.solronix.business.domain.http.HttpQrcodeScanReqDomain;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.CooperationAgreementActivity;
import com.solronix.business.ui.activity.FillRechargeNumberActivity;
import com.solronix.business.ui.activity.RechargePayActivity;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.fragment.CardStateFragment;
import com.solronix.business.ui.fragment.CardStockFragment;
import com.solronix.business.ui.fragment.ConcernConsumeFragment;
import com.solronix.business.ui.fragment.PersonalDataFragment;
import com.solronix.business.web.ConcernDetailWeb;
import com.solronix.business.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTabTest {

    /**
     * The tabs follow the member's permissions; the card charts show the own and sub-company
     * figures; a PC logged in with this account shows the PC-login bar.
     */
    @Test
    public void cardFiguresOfTheOwnAndTheSubCompanies() throws Exception {
        // Login resets the backend first, so the PC login below and the charts read freshly seeded
        // data for this account.
        MoneySupport.login("13800000001", "Pass1234");
        // Must come after the login, because the scan and confirm requests sign their tokens with
        // the registration info the login stored.
        loginAPc();
        MainTabFragmentActivity main = openDataTab();
        // The PC-login bar appears only after the app picks up the uuid set in loginAPc, so this
        // polls instead of checking once.
        waitUntil(() -> main.findViewById(R.id.ll_pclogin_status).getVisibility() == View.VISIBLE);
        ViewPager pages = main.findViewById(R.id.vp_main_workbench);
        // Five pages are what this member's permissions give on the data tab.
        assertEquals(5, pages.getAdapter().getCount());
        // The title view is a sibling of the pager, so it is found through the pager's parent
        // rather than through the activity.
        assertEquals("号卡存量", ((TextView) ((View) pages.getParent()).findViewById(R.id.tv_main_common_title_title)).getText().toString());
        // own department 120 held, the three below it 60 + 15 + 30
        PieChart occupied = waitForChart(page(main, CardStockFragment.class), PieChart.class, 1);
        // Entry 0 is the own department, 120. Entry 1 is the sum of the departments below, 60 + 15
        // + 30 = 105. Zero tolerance works because the figures are whole numbers.
        assertEquals(120f, entries(occupied).get(0).b(), 0);
        assertEquals(105f, entries(occupied).get(1).b(), 0);

        // a figure opens its detail page, which lists the departments' figures
        View cell = page(main, CardStockFragment.class).findViewById(R.id.fl_container);
        // clickOpens clears earlier started screens, so the intent returned is the one this tap
        // starts.
        Intent detail = MoneySupport.clickOpens(main, cell);
        assertEquals("11", detail.getStringExtra("type"));
        // The detail intent is fed to a freshly built ConcernDetailWeb, whose WebView must have
        // loaded the performance page.
        WebView web = start(ConcernDetailWeb.class, detail).findViewById(R.id.webView1);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/eas/index_performance.html"));
        // The same page, fetched directly with the user id, must list the departments; the check
        // looks for one department's name.
        assertTrue(MoneySupport.page("/eas/index_performance.html?userId=13800000001").contains("杭州营业部"));

        // Switching to page 1 makes the pager build CardStateFragment; page() then waits until its
        // view exists.
        pages.setCurrentItem(1);
        PieChart active = waitForChart(page(main, CardStateFragment.class), PieChart.class, 1);
        assertEquals(3100f, entries(active).get(0).b(), 0);
    }

    /**
     * Consumption groups the years beyond the newest three as "其它"; personal sales chart by face
     * value; amounts in yuan (a 50-yuan card recharge shows as 50.00) of this month, "(MM月)".
     */
    @Test
    public void consumptionAndPersonalCharts() throws Exception {
        // The consumption and personal pages must include a recharge, so the test first makes one
        // through the carrier-card flow.
        MoneySupport.login("13800000001", "Pass1234");
        RechargePayActivity pay = start(RechargePayActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                RechargePayActivity.class).putExtra("phoneNum", "13912345678").putExtra("fee", "50"));
        pay.findViewById(R.id.rl_yidong).performClick();
        // Choosing the carrier-card option (rl_yidong) makes the pay button open
        // FillRechargeNumberActivity.
        FillRechargeNumberActivity card = start(FillRechargeNumberActivity.class, MoneySupport.clickOpens(pay, R.id.btn_fee_pay));
        MoneySupport.type(card, R.id.et_card_number, "12345678901234567");
        MoneySupport.type(card, R.id.ed_card_pw, "123456789012345678");
        card.findViewById(R.id.btn_commd).performClick();
        // This toast shows the backend accepted the card, so the data read afterwards includes the
        // 50.
        MoneySupport.waitForToast(card.getString(R.string.fill_numver_recharge_submitted));
        // The label is built from today's month, zero-padded: in March it reads "(03月)".
        String month = String.format("(%02d月)", java.time.LocalDate.now().getMonthValue());

        MainTabFragmentActivity main = openDataTab();
        ViewPager pages = main.findViewById(R.id.vp_main_workbench);
        pages.setCurrentItem(2);
        View consumePage = page(main, ConcernConsumeFragment.class);
        BarChart consume = waitForChart(consumePage, BarChart.class, 1);
        List<String> years = consume.getData().getXVals();
        // The newest three years come first, newest to oldest, and every older year falls into the
        // last bar, 其它.
        assertEquals(List.of("2025", "2024", "2023", "其它"), years);
        // paid back: 9,800 own and 4,100 + 1,200 + 2,600 below
        assertEquals("17,700.00", ((TextView) consumePage.findViewById(R.id.fragment_concern_consume_recharge_value)).getText().toString());
        assertEquals(month, ((TextView) consumePage.findViewById(R.id.fragment_concern_consume_recharge_month)).getText().toString());

        pages.setCurrentItem(4);
        View personal = page(main, PersonalDataFragment.class);
        BarChart sales = waitForChart(personal, BarChart.class, 1);
        // Face values run in ascending order, with a fourth bar collecting the rest.
        assertEquals(List.of("30", "50", "100", "其它"), sales.getData().getXVals());
        // The recharge made above is this month's personal figure, shown in yuan with two
        // decimals.
        assertEquals("50.00", ((TextView) personal.findViewById(R.id.fragment_personal_data_recharge_value)).getText().toString());
        assertEquals(month, ((TextView) personal.findViewById(R.id.fragment_personal_data_recharge_mounth)).getText().toString());
    }

    /** A member with no card sales this month (13800000002, who signs the agreement at login) sees 0 张. */
    @Test
    public void noCardSalesThisMonthShowZeroCards() throws Exception {
        // This account's login starts the agreement screen rather than the main one, so the next
        // started intent is taken directly.
        Intent agreement = MoneySupport.nextStarted(MoneySupport.submitLogin("13800000002", "Agent5678"));
        // Agreeing has to happen before the main screen; clickOpens waits for the screen the agree
        // button opens.
        MoneySupport.clickOpens(start(CooperationAgreementActivity.class, agreement), R.id.btn_agree);
        MainTabFragmentActivity main = openDataTab();
        ((ViewPager) main.findViewById(R.id.vp_main_workbench)).setCurrentItem(3);
        // page() finds the fragment by its class, not by the pager index set just above.
        TextView cards = page(main, PersonalDataFragment.class).findViewById(R.id.fragment_personal_data_sale_value_center);
        // Waits until the view is shown, so the text is not read before the page has laid out.
        waitUntil(cards::isShown);
        assertEquals("0", cards.getText().toString());
    }

    /** The view of the data tab's page of this kind, once the pager has made it. */
    private static View page(MainTabFragmentActivity main, Class<? extends Fragment> kind) throws Exception {
        // A one-element array lets the lambda record what it found, because a lambda can capture
        // only effectively final locals.
        Fragment[] found = new Fragment[1];
        waitUntil(() -> {
            // Pages sit two levels down, under the activity's tab fragments and then each tab's
            // child fragments, so both managers are scanned on every poll.
            for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    // A fragment whose view is still null has not yet been created by the pager,
                    // so it is passed over and polling goes on. When several fragments match, the
                    // last one scanned wins.
                    if (kind.isInstance(page) && page.getView() != null) {
                        found[0] = page;
                    }
                }
            }
            return found[0] != null;
        });
        // found[0] was set only for a fragment whose view was non-null when polled.
        return found[0].getView();
    }

    /** A PC shows a login code (the web page's), this account scans it and confirms, as the more tab does. */
    private static void loginAPc() throws Exception {
        // The backend returns the login code as JSON carrying qrcodeData and uuid, the pair a PC
        // would display.
        JsonObject code = JsonParser.parseString(MoneySupport.page("/ems/pc/qrcode")).getAsJsonObject();
        RegistrationInfo info = RegistrationStore.getInfo(RuntimeEnvironment.getApplication());
        HttpQrcodeScanReqDomain scan = new HttpQrcodeScanReqDomain();
        // One timestamp signs both requests and is sent as reqTimestamp, so each token matches its
        // request's time.
        long time = System.currentTimeMillis();
        scan.setToken(info.generateToken(time));
        scan.reqTimestamp = String.valueOf(time);
        scan.setQrcodeData(code.get("qrcodeData").getAsString());
        // Scanning must come before confirming, and each call must answer 200 or the test stops
        // here.
        assertEquals(200, HttpApi.scanQrcode(scan).code);
        HttpQrcodeReqDomain confirm = new HttpQrcodeReqDomain();
        confirm.setToken(info.generateToken(time));
        confirm.reqTimestamp = String.valueOf(time);
        confirm.setUuid(code.get("uuid").getAsString());
        assertEquals(200, HttpApi.qrcodeLogin(confirm).code);
        // Stores the uuid on CaptureActivity, from which the main screen shows the PC-login bar.
        CaptureActivity.setPcLoginUuid(code.get("uuid").getAsString());
    }

    private static MainTabFragmentActivity openDataTab() throws Exception {
        MainTabFragmentActivity main = start(MainTabFragmentActivity.class);
        main.findViewById(R.id.tab_data).performClick();
        // The tab's content is built after the click, so the pager is waited for before anything
        // searches it.
        waitUntil(() -> main.findViewById(R.id.vp_main_workbench) != null);
        return main;
    }

    private static <T extends Chart<?>> T waitForChart(View root, Class<T> type, int count) throws Exception {
        // Polls until the count-th shown chart of the type has data. Because charts() sorts charts
        // with data first, a count of 1 means the first chart that has data.
        waitUntil(() -> charts(root, type).size() >= count && charts(root, type).get(count - 1).getData() != null);
        return charts(root, type).get(count - 1);
    }

    /**
     * Reads the entries of the pie's single data set.
     */
    private static List<Entry> entries(PieChart chart) {
        return chart.getData().getDataSet().getEntries();
    }

    /** The charts of this type on screen, in layout order, those with data first. */
    static <T extends View> List<T> charts(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        // List.sort is stable, so layout order is kept inside the with-data and without-data
        // groups. Comparing b before a puts charts with data first.
        found.sort((a, b) -> Boolean.compare(((Chart<?>) b).getData() != null, ((Chart<?>) a).getData() != null));
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Hidden views, such as those on off-screen pages, are left out, so an inactive page's
        // chart is never returned.
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        // Recurses depth-first in child index order, which gives the layout order that charts()
        // keeps.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
