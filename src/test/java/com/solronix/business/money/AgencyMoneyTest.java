/*
 * Robolectric tests of the agency money screens: allotting from the own balance to a sub-company,
 * browsing the sub-companies' balances, and the department and staff pickers used by the recharge
 * web page. Under Robolectric, a click that starts an activity only records the intent. So each
 * step captures that intent with clickOpens or nextStarted and starts the next screen from it with
 * start. When a screen is done, returnResult passes its result back to the caller, innermost
 * screen first. Balances load asynchronously, so the tests poll them with waitUntil rather than
 * asserting once.
 */
package com.solronix.business.money;

import static com.solronix.business.TestSupport.waitUntil;
import static com.solronix.business.money.MoneySupport.clickOpens;
import static com.solronix.business.money.MoneySupport.start;
import static com.solronix.business.money.MoneySupport.text;
import static com.solronix.business.money.MoneySupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.solronix.business.R;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.activity.AgencyManagerActivity;
import com.solronix.business.ui.activity.AllotActivity;
import com.solronix.business.ui.activity.ChooseAllCompanyActivity;
import com.solronix.business.ui.activity.ChooseCurrentContactsActivity;
import com.solronix.business.ui.activity.ChooseSubCompanyActivity;
import com.solronix.business.ui.activity.SearchAllCompanyActivity;
import com.solronix.business.ui.activity.SearchCurrentContactsActivity;
import com.solronix.business.ui.activity.SearchSubCompanyMoneyActivity;
import com.solronix.business.ui.activity.SubCompanyMoneyActivity;
import com.solronix.business.web.AgencyRechargeWeb;
import com.solronix.business.web.js.JSInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AgencyMoneyTest {

    /** Allotting from the own balance to a sub-company found by search moves the money. */
    @Test
    public void allotToASubCompanyMovesTheMoney() throws Exception {
        // The expected figures below (5000.00 own, 2100.00 for the sub-companies) depend on this
        // account being logged in before the manager starts.
        MoneySupport.login("13800000001", "Pass1234");
        AgencyManagerActivity manager = start(AgencyManagerActivity.class);
        // The balance texts are filled after the manager loads them, so polling waits until both
        // match.
        waitUntil(() -> text(manager, R.id.agency_manager_money).equals("5000.00")
                && text(manager, R.id.agency_manager_sub_money).equals("2100.00"));

        AllotActivity allot = start(AllotActivity.class, clickOpens(manager, R.id.agency_manager_current_go));
        assertEquals("5000.00", text(allot, R.id.allot_to_money));
        // The intent is kept because returnResult must be given the same request that the caller
        // started.
        Intent toChoose = clickOpens(allot, R.id.allot_to_choose_company);
        ChooseAllCompanyActivity choose = start(ChooseAllCompanyActivity.class, toChoose);
        Intent toSearch = clickOpens(choose, R.id.ll_go_search);
        SearchAllCompanyActivity search = start(SearchAllCompanyActivity.class, toSearch);
        type(search, R.id.filter_edit, "宁波");
        // The test clicks this after typing and then expects the matches listed, so the click is
        // what runs the search.
        search.findViewById(R.id.tv_cancle_search).performClick();
        ListView found = search.findViewById(R.id.search_lv_local_group);
        assertEquals(1, found.getAdapter().getCount());
        // Picking the single match makes the search set its result for the chooser.
        found.performItemClick(null, 0, 0);
        // Results travel innermost first, from search to chooser and then from chooser to allot.
        // In the other order the allot page would receive the chooser's result before the chooser
        // has one.
        returnResult(choose, toSearch, search);
        returnResult(allot, toChoose, choose);
        assertEquals("宁波营业部", text(allot, R.id.allot_to_choosed_company_name));

        // 300 is allotted. The button then shows a dialog that asks for the login password before
        // the allotment goes through.
        type(allot, R.id.allot_to_et, "300");
        allot.findViewById(R.id.allot_to_btn).performClick();
        // The dialog appears after the click is handled, so dialogWith is polled until a showing
        // dialog holds the password field.
        waitUntil(() -> dialogWith(R.id.et_lock) != null);
        ((EditText) dialogWith(R.id.et_lock).findViewById(R.id.et_lock)).setText("Pass1234");
        dialogWith(R.id.et_lock).findViewById(R.id.lock_ok).performClick();
        waitUntil(() -> dialogWith(R.id.dialog_allot_success_btn) != null);
        assertEquals("300元", ((android.widget.TextView) dialogWith(R.id.dialog_allot_success_money)
                .findViewById(R.id.dialog_allot_success_money)).getText().toString());
        dialogWith(R.id.dialog_allot_success_btn).findViewById(R.id.dialog_allot_success_btn).performClick();
        // Confirming the success dialog finishes the allot page.
        assertTrue(allot.isFinishing());

        // Both balances are refreshed by hand. The own balance should drop by the allotted amount
        // (5000.00 − 300 = 4700.00) and the sub-companies' total should rise by it (2100.00 + 300
        // = 2400.00).
        manager.findViewById(R.id.agency_manager_refresh).performClick();
        manager.findViewById(R.id.agency_manager_sub_refresh).performClick();
        waitUntil(() -> text(manager, R.id.agency_manager_money).equals("4700.00")
                && text(manager, R.id.agency_manager_sub_money).equals("2400.00"));
    }

    /**
     * The sub-companies' balances, their search, and the agency pages' pickers: every entry ticked
     * reaches the page as "all"; an entry picked in a picker's search comes back ticked (the staff
     * picker's search lists the own entry by its number).
     */
    @Test
    public void subCompanyBalancesAndThePagesPicker() throws Exception {
        MoneySupport.login("13800000001", "Pass1234");
        AgencyManagerActivity manager = start(AgencyManagerActivity.class);
        SubCompanyMoneyActivity subs = start(SubCompanyMoneyActivity.class, clickOpens(manager, R.id.agency_manager_sub_go));
        ListView list = ((com.solronix.business.widget.pulltorefresh.PullToRefreshListView)
                subs.findViewById(R.id.choose_current_contacts_lv)).getRefreshableView();
        // The pull-to-refresh view adds a header row to the adapter, so two companies give a count
        // of three.
        waitUntil(() -> list.getAdapter().getCount() == 1 + 2);   // the refresh header, then the companies
        SearchSubCompanyMoneyActivity search = start(SearchSubCompanyMoneyActivity.class, clickOpens(subs, R.id.ll_go_search));
        type(search, R.id.filter_edit, "杭州");
        search.findViewById(R.id.tv_cancle_search).performClick();
        ListView found = search.findViewById(R.id.search_lv_local_group);
        assertEquals(1, found.getAdapter().getCount());
        // Clicking a search result opens the allot page for that company directly, showing that
        // company's balance of 1500.00.
        AllotActivity allot = start(AllotActivity.class, clickOpensItem(search, found, 0));
        assertEquals("1500.00", text(allot, R.id.allot_to_money));

        AgencyRechargeWeb page = start(AgencyRechargeWeb.class, clickOpens(manager, R.id.agency_manager_check));
        WebView web = page.findViewById(R.id.webView);
        // The page must have loaded the recharge HTML before its JavaScript bridge, registered
        // under the name "Android", can be used.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/eas/index_recharge.html"));
        JSInterface bridge = (JSInterface) shadowOf(web).getJavascriptInterface("Android");
        // Clearing the queued activities makes nextStarted return the picker that goPickDep opens,
        // not an activity started earlier.
        shadowOf(page).clearNextStartedActivities();
        // An empty DepList is sent first, so the picker opens with nothing preselected.
        bridge.sendData("{\"DepList\":[]}");
        bridge.goPickDep();
        Intent toPick = MoneySupport.nextStarted(page);
        ChooseSubCompanyActivity pick = start(ChooseSubCompanyActivity.class, toPick);
        ListView deps = ((com.solronix.business.widget.pulltorefresh.PullToRefreshListView)
                pick.findViewById(R.id.choose_current_contacts_lv)).getRefreshableView();
        assertEquals(1 + 2, deps.getAdapter().getCount());
        // Position 1 is the first company, because position 0 is the refresh header.
        deps.performItemClick(null, 1, 1);
        // Ticking one company in the list and the other through search leaves every entry ticked.
        pickInSearch(pick, "宁波");   // the other one
        pick.findViewById(R.id.btn_title_info).performClick();
        returnResult(page, toPick, pick);
        // The pick comes back into the page as a javascript: call to completePickDep. Its last
        // argument is 'true' because every entry was ticked.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:completePickDep("));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("D110"));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("','true')"));
        // goPickDepAll opens the all-companies picker instead. A single match picked through
        // search must still reach the page with its id.
        bridge.goPickDepAll();
        Intent toAll = MoneySupport.nextStarted(page);
        ChooseAllCompanyActivity all = start(ChooseAllCompanyActivity.class, toAll);
        pickInSearch(all, "宁波");
        all.findViewById(R.id.btn_title_info).performClick();
        returnResult(page, toAll, all);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:completePickDep("));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("D120"));

        // The more tab stores the own number, which the staff search needs. The test waits for the
        // tab to show the profile before opening the staff picker.
        MainTabFragmentActivity main = start(MainTabFragmentActivity.class);   // the more tab stores the own number
        main.findViewById(R.id.tab_more).performClick();
        waitUntil(() -> main.findViewById(R.id.me_textView2) != null && text(main, R.id.me_textView2).equals("张伟"));
        bridge.goPickStaff();
        Intent toStaff = MoneySupport.nextStarted(page);
        ChooseCurrentContactsActivity staff = start(ChooseCurrentContactsActivity.class, toStaff);
        Intent toStaffSearch = clickOpens(staff, R.id.ll_go_search);
        SearchCurrentContactsActivity staffSearch = start(SearchCurrentContactsActivity.class, toStaffSearch);
        // The keyword matches the own entry by its number, which is the only entry the staff
        // search lists.
        type(staffSearch, R.id.filter_edit, "0001");
        staffSearch.findViewById(R.id.tv_cancle_search).performClick();
        ListView foundStaff = staffSearch.findViewById(R.id.search_lv_local_group);
        assertEquals(1, foundStaff.getAdapter().getCount());
        foundStaff.performItemClick(null, 0, 0);   // picked there, it comes back ticked: the only entry, so all are
        returnResult(staff, toStaffSearch, staffSearch);
        // The select-all box must show the ticked drawable, because the one entry picked in search
        // is the only entry.
        assertEquals(R.drawable.ym_ic_choose_t, shadowOf(staff.findViewById(R.id.choose_current_contacts_cb).getBackground()).getCreatedFromResId());
        // The first click clears all ticks and the second sets them again, so the page still
        // receives the "all" flag.
        staff.findViewById(R.id.choose_current_contacts_ll).performClick();   // all off, then all on
        staff.findViewById(R.id.choose_current_contacts_ll).performClick();
        staff.findViewById(R.id.btn_title_info).performClick();
        returnResult(page, toStaff, staff);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:completePickStaff("));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("','true')"));
    }

    /**
     * Clears the recorded activities first, so the intent returned is the one started by this item
     * click and no earlier one.
     */
    private static Intent clickOpensItem(Activity activity, ListView list, int position) throws Exception {
        shadowOf(activity).clearNextStartedActivities();
        list.performItemClick(null, position, position);
        return MoneySupport.nextStarted(activity);
    }

    /** Opens the picker's search, finds the keyword and picks the one department found; the picker gets it back. */
    private static void pickInSearch(Activity picker, String keyword) throws Exception {
        Intent toSearch = clickOpens(picker, R.id.ll_go_search);
        SearchAllCompanyActivity search = start(SearchAllCompanyActivity.class, toSearch);
        type(search, R.id.filter_edit, keyword);
        search.findViewById(R.id.tv_cancle_search).performClick();
        ((ListView) search.findViewById(R.id.search_lv_local_group)).performItemClick(null, 0, 0);
        returnResult(picker, toSearch, search);
    }

    /**
     * Delivers the callee's result code and result intent to the caller, matched against the
     * request that started the callee. The callee must already have set its result, otherwise the
     * caller gets whatever Robolectric recorded by default.
     */
    private static void returnResult(Activity caller, Intent request, Activity callee) {
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /**
     * Returns the first dialog that is still showing and contains the view. It returns null when
     * there is none, so tests can poll it as a condition. Dialogs already dismissed are skipped
     * even though they remain in the shown list.
     */
    private static Dialog dialogWith(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) {
                return d;
            }
        }
        return null;
    }
}
