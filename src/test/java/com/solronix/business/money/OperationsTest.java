/*
 * Checks the workbench tiles and the package handling flow. The first two tests log in as accounts
 * with different permissions and compare the RecyclerView's tile labels. Each label is read
 * through tile(), which scrolls to the position and runs the main looper so that position's holder
 * is bound. The third test walks from Business1Activity through the package list web page to the
 * handling page. It calls the JSInterface bridge methods directly, as the pages would from
 * JavaScript.
 */
package com.solronix.business.money;

import static com.solronix.business.TestSupport.waitUntil;
import static com.solronix.business.money.MoneySupport.clickOpens;
import static com.solronix.business.money.MoneySupport.start;
import static com.solronix.business.money.MoneySupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.activity.AgencyManagerActivity;
import com.solronix.business.ui.activity.Business1Activity;
import com.solronix.business.ui.activity.Business3Activity;
import com.solronix.business.ui.activity.Business4Activity;
import com.solronix.business.ui.activity.ChangePasswordActivity;
import com.solronix.business.ui.activity.CheckUserInfoActivity1;
import com.solronix.business.ui.activity.CommissionSettlementActivity;
import com.solronix.business.ui.activity.MakeUpCardActivity;
import com.solronix.business.ui.activity.OpenFormalCardActivity;
import com.solronix.business.ui.activity.OpenWhiteCardActivity;
import com.solronix.business.ui.activity.QueryPhoneCardActivity;
import com.solronix.business.ui.activity.RealNameActivity;
import com.solronix.business.ui.activity.RechargeFeeActivity;
import com.solronix.business.ui.activity.TransferUserActivity;
import com.solronix.business.web.CommonWebActivity;
import com.solronix.business.web.js.JSInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OperationsTest {

    /** Every tile the permissions give opens its screen; the banners link to their pages. */
    @Test
    public void tilesFollowThePermissionsAndOpenTheirScreens() throws Exception {
        MoneySupport.login("13800000001", "Pass1234");
        // The controller is kept so the same screen can later be paused and resumed.
        ActivityController<MainTabFragmentActivity> screen = Robolectric.buildActivity(MainTabFragmentActivity.class).setup();
        MainTabFragmentActivity main = screen.get();
        // LinkedHashMap keeps insertion order, which must match the order of the tiles in the
        // grid.
        Map<String, Class<?>> expected = new LinkedHashMap<>();
        expected.put("实名补录", RealNameActivity.class);
        expected.put("开成卡", OpenFormalCardActivity.class);
        expected.put("开白卡", OpenWhiteCardActivity.class);
        expected.put("补换卡", MakeUpCardActivity.class);
        expected.put("号卡查询", QueryPhoneCardActivity.class);
        expected.put("过户办理", TransferUserActivity.class);
        expected.put("套餐办理", Business1Activity.class);
        expected.put("服务密码修改", ChangePasswordActivity.class);
        expected.put("代充额度管理", AgencyManagerActivity.class);
        expected.put("代充话费", RechargeFeeActivity.class);
        expected.put("用户信息查询", CheckUserInfoActivity1.class);
        expected.put("佣金结算", CommissionSettlementActivity.class);
        RecyclerView grid = main.findViewById(R.id.rv_operation);
        // Tiles come from the permissions loaded at login, so the count is polled until all twelve
        // are present.
        waitUntil(() -> grid.getAdapter().getItemCount() == expected.size());
        assertEquals(new ArrayList<>(expected.keySet()), tiles(grid));
        for (int i = 0; i < expected.size(); i++) {
            // Each tile is clicked on its container view; clickOpens returns the intent that click
            // started.
            Intent opened = clickOpens(main, tile(grid, i).findViewById(R.id.ll_operation_item_container));
            // The label at position i is read again here, so the expected screen is looked up by
            // what that tile actually shows.
            assertEquals(expected.get(tiles(grid).get(i)).getName(), opened.getComponent().getClassName());
        }

        // the banners arrived after the start: they show once their pages resume
        waitUntil(() -> com.solronix.business.config.BannerUrlCache.getInstance(main).getBannerPics() != null);
        // Pausing and resuming makes the screen show banners that reached the cache after it
        // started.
        screen.pause().resume();
        Intent promo = clickOpens(main, main.findViewById(R.id.iv_banner));
        assertEquals(CommonWebActivity.class.getName(), promo.getComponent().getClassName());
        // The link must be one of the promo pages 1, 2 or 3 on the local backend.
        assertTrue(promo.getStringExtra("url").matches("http://127\\.0\\.0\\.1:18080/omc/promo/[123]\\.html"));
        // Cutting BACKEND off the url gives the path page() expects. The fetched page must contain
        // the title handed to the web screen.
        assertTrue(MoneySupport.page(promo.getStringExtra("url").substring(TestSupport.BACKEND.length()))
                .contains(promo.getStringExtra("titleContent")));
    }

    /** An account with fewer permissions gets fewer tiles. */
    @Test
    public void fewerPermissionsFewerTiles() throws Exception {
        // This account's permissions allow only five tiles.
        MoneySupport.login("13800000005", "Sales2222");
        MainTabFragmentActivity main = start(MainTabFragmentActivity.class);
        RecyclerView grid = main.findViewById(R.id.rv_operation);
        // Polled, because the tiles load asynchronously after login.
        waitUntil(() -> grid.getAdapter().getItemCount() == 5);
        assertEquals(List.of("开成卡", "开白卡", "号卡查询", "代充话费", "用户信息查询"), tiles(grid));
    }

    /** Package handling: number and service password, the package list page by tab, then the handling page. */
    @Test
    public void packageHandlingLeadsFromTheListToTheHandlingPage() throws Exception {
        MoneySupport.login("13800000001", "Pass1234");
        Business1Activity number = start(Business1Activity.class);
        type(number, R.id.business1_et_phone, "13900000001");
        type(number, R.id.business1_et_pwd, "123456");
        // Done opens the list screen, carrying the typed number along.
        Business3Activity list = start(Business3Activity.class, clickOpens(number, R.id.business1_btn_done));
        WebView listPage = list.findViewById(R.id.business3_web);
        assertTrue(shadowOf(listPage).getLastLoadedUrl().endsWith("/eas/packageList.html"));
        // Tapping the second tab sets the bridge's query type to "2", which the list page reads.
        list.findViewById(R.id.business3_rl2).performClick();
        JSInterface bridge = (JSInterface) shadowOf(listPage).getJavascriptInterface("Android");
        assertEquals("2", bridge.getQryType());
        // The type-2 page lists the flow package but not the caller-ID one, so the tab filters
        // packages by type.
        String html = MoneySupport.page("/eas/packageList.html?userId=13800000001&type=2&phoneNum=13900000001");
        assertTrue(html.contains("流量王88元") && !html.contains("来电显示"));

        // Clearing pending started screens makes nextStarted return the one the bridge call opens.
        shadowOf(list).clearNextStartedActivities();
        // Called with the package JSON the list page would pass; it must open the handling screen
        // with the phone number carried over.
        bridge.toHandingHtml("{\"id\":\"PK02\",\"name\":\"流量王88元\"}");
        Intent toHandle = MoneySupport.nextStarted(list);
        assertEquals("13900000001", toHandle.getStringExtra("phoneNum"));
        Business4Activity handle = start(Business4Activity.class, toHandle);
        WebView handlePage = handle.findViewById(R.id.business4_web);
        JSInterface handleBridge = (JSInterface) shadowOf(handlePage).getJavascriptInterface("Android");
        // The handling page reads the same JSON back through its own bridge.
        assertEquals("{\"id\":\"PK02\",\"name\":\"流量王88元\"}", handleBridge.getBusiness());
        // the page hands its package name back to each screen, which saves it for the member
        bridge.sendMealName("流量王88元");
        handleBridge.sendMealName("流量王88元");
        // Idling the main looper runs work the bridge calls posted before the result message is
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        // A 200 status shows a result dialog, and its OK button finishes the handling screen.
        handleBridge.showMsg(200, "业务办理成功");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(handle.isFinishing());
    }

    /** The tiles' names, scrolling the grid to each. */
    private static List<String> tiles(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            names.add(((TextView) tile(grid, i).findViewById(R.id.tv_operation_item_desc)).getText().toString());
        }
        return names;
    }

    private static View tile(RecyclerView grid, int position) {
        // A RecyclerView binds only laid-out positions, so it scrolls and idles the looper before
        // looking up the holder.
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }
}
