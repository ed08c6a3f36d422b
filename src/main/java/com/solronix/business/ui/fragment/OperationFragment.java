/*
 * Shows a work-bench screen: a three-column grid of operation tiles built from the signed-in
 * user's stored permissions, above a banner pager that cycles through three pages. Each load runs
 * on a PermissionLoader thread that reads the registration info and permission list, builds the
 * tile entries and posts them through UiHandler to the handler's thread, where showOperations
 * hands them to the adapter. The adapter gets the fragment as its ResultCallback, and onResult
 * turns a tile code into the screen to open. Auto-scroll is a delayed message on the same handler
 * that re-posts itself after each step; it starts on start or show and stops on stop, hide or
 * touch.
 */
package com.solronix.business.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.adapter.OperationAdapter;
import com.solronix.business.callback.ResultCallback;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.domain.OperationDomain;
import com.solronix.business.domain.http.contacts.Permission;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.AgencyManagerActivity;
import com.solronix.business.ui.activity.Business1Activity;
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
import com.solronix.business.ui.base.BaseFragment2;
import com.solronix.business.web.CommissionSettlementWeb;
import com.solronix.business.web.NumManagerWebActivity;
import com.solronix.business.widget.DividerDecoration;
import com.solronix.business.widget.NestingChildViewPager;
import com.solronix.business.widget.cyclewarppager.CycleWarpAdapter;
import com.solronix.business.widget.cyclewarppager.transformer.OverlapPageTransformer;
import com.solronix.business.widget.indicator.CycleWarpCirclePageIndicator;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class OperationFragment extends BaseFragment2 implements ResultCallback {

    /**
     * Message codes dispatched by UiHandler; the two only need to differ from each other.
     */
    private static final int MSG_AUTO_SCROLL = 4110;
    private static final int MSG_LOAD_OPERATIONS = 4112;

    private RecyclerView recyclerView;
    private OperationAdapter adapter;
    private NestingChildViewPager viewPager;
    private CycleWarpCirclePageIndicator indicator;
    private CyclePagerAdapter pagerAdapter;
    private AppVersionStore permissionService;
    private Context context;
    private String userType;

    /**
     * Current background load, kept so a newer load or onDestroyView can cancel it.
     */
    private PermissionLoader permissionLoader;
    /**
     * Set while a finger is on the pager; it blocks auto-scroll steps and makes release restart
     * the timer.
     */
    private boolean touching = false;
    private boolean autoScrolling;
    /**
     * Delay between auto-scroll steps in milliseconds, so 12000 is one step every 12 seconds.
     */
    private final int autoScrollDelay = 12000;

    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * fragment, and every message it handles runs there.
     */
    final UiHandler handler;

    /**
     * Holds the fragment only weakly, so a message still queued after the fragment is gone does
     * not keep it alive.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<OperationFragment> ownerRef;

        public UiHandler(OperationFragment owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the fragment has been collected, the message is dropped without effect.
            final OperationFragment owner = ownerRef.get();
            if (owner == null) {
                return;
            }
            switch (msg.what) {
                case MSG_LOAD_OPERATIONS:
                    // Only the list type is checked; the loader is the only sender and always puts
                    // OperationDomain entries in it.
                    if (msg.obj instanceof List) {
                        owner.showOperations((List<OperationDomain>) msg.obj);
                    }
                    break;
                case MSG_AUTO_SCROLL:
                    owner.scrollToNextPage();
                    break;
                default:
                    break;
            }
        }
    }

    public OperationFragment() {
        handler = new UiHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params are not resolved against the
        // container.
        View v = inflater.inflate(R.layout.fragment_operation, null, false);
        initTitleBar(v);
        titleBar.setTitle(new String[]{"工作台"});
        // The application context is what the loader thread and the web-page launches in onResult
        // use.
        context = getActivity().getApplicationContext();
        permissionService = AppVersionStore.getInstance(context);
        initViews(v);
        // The adapter gets this fragment as its ResultCallback; the codes handled in onResult are
        // the ones given to the OperationDomain entries the loader builds.
        adapter = new OperationAdapter(getActivity(), this);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so permission changes made while stopped show up when the screen
        // returns.
        loadPermissions();
        // A fragment that starts hidden does not scroll; onHiddenChanged starts it when it is
        // shown.
        if (!isHidden()) {
            startAutoScroll();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopAutoScroll();
    }

    /**
     * Called only when the fragment is shown or hidden through a transaction; onStart covers the
     * normal start, loads the list and starts the banner as well.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadPermissions();
            startAutoScroll();
        } else {
            stopAutoScroll();
        }
    }

    /**
     * 重新载入页面
     */
    public void refresh() {
        // The adapter exists only after onCreateView; a refresh before that does nothing, because
        // a finished load would call showOperations on a null adapter.
        if (adapter != null) {
            loadPermissions();
        }
    }

    /**
     * Called from UiHandler with a list built by PermissionLoader; it replaces the grid's items as
     * a whole.
     */
    public void showOperations(List<OperationDomain> list) {
        adapter.setItems(list);
    }

    private void initViews(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_operation);
        viewPager = (NestingChildViewPager) v.findViewById(R.id.ncvp_my_concern);
        indicator = (CycleWarpCirclePageIndicator) v.findViewById(R.id.cpi_my_concern);
        // Banner pages are fragments built by CyclePagerAdapter.
        pagerAdapter = new CyclePagerAdapter(getFragmentManager());
        viewPager.setWarpAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);
        viewPager.setPageTransformer(true, new OverlapPageTransformer());
        // Acts only when the touch state changes, so repeated touched=true calls stop scrolling
        // once and a release restarts it once.
        viewPager.setTouchedListener(new NestingChildViewPager.OnTouchedListener() {
            @Override
            public void onTouched(boolean touched) {
                if (touched && !touching) {
                    touching = true;
                    stopAutoScroll();
                } else if (!touched && touching) {
                    touching = false;
                    startAutoScroll();
                }
            }
        });
        // start in the middle of the virtual page range so the pager can cycle both ways
        viewPager.setCurrentItem(1073741823);
    }

    private void loadPermissions() {
        // Cancelling only raises the old loader's flag; that thread keeps running but skips its
        // post if it sees the flag before posting.
        if (permissionLoader != null) {
            permissionLoader.cancel();
        }
        permissionLoader = new PermissionLoader(handler, permissionService, context);
        permissionLoader.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (permissionLoader != null) {
            permissionLoader.cancel();
        }
        // Clears both pending list updates and the auto-scroll chain, so neither reaches views
        // that no longer exist.
        handler.removeCallbacksAndMessages(null);
    }

    private void openActivity(Class<?> targetClass) {
        startActivity(new Intent(getActivity(), targetClass));
    }

    @Override
    public void onResult(String result) {
        // Codes are matched exactly; "200300x" is separate from "200300" so the two tiles that the
        // same permission grants open different screens.
        if ("200400".equals(result)) {
            openActivity(ChangePasswordActivity.class);
        } else if ("200500".equals(result)) {
            openActivity(Business1Activity.class);
        } else if ("200600".equals(result)) {
            openActivity(OpenFormalCardActivity.class);
        } else if ("200700".equals(result)) {
            openActivity(OpenWhiteCardActivity.class);
        } else if ("200900".equals(result)) {
            openActivity(RechargeFeeActivity.class);
        } else if ("200300".equals(result)) {
            openActivity(TransferUserActivity.class);
        } else if ("200300x".equals(result)) {
            openActivity(RealNameActivity.class);
        } else if ("200800".equals(result)) {
            openActivity(MakeUpCardActivity.class);
        } else if ("00001".equals(result)) {
            //号码管理
            Intent intent = new Intent(context, NumManagerWebActivity.class);
            // NEW_TASK is needed because the launch goes through the application context, not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", ServerEndpoints.buildUrl("/eas/index.html", 3, 1));
            context.startActivity(intent);
        } else if ("00002".equals(result)) {
            Intent intent = new Intent(context, NumManagerWebActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", ServerEndpoints.buildUrl("/eas/index_card.html", 3, 1));
            context.startActivity(intent);
        } else if ("200901".equals(result)) {
            openActivity(AgencyManagerActivity.class);
        } else if ("200101".equals(result)) {
            openActivity(CheckUserInfoActivity1.class);
        } else if ("00005".equals(result)) {
            openActivity(QueryPhoneCardActivity.class);
        } else if ("200112".equals(result)) {  //佣金结算
            // userType is set by the loader; until a load with permissions has finished it is
            // null, TextUtils.equals returns false, and the native settlement screen opens.
            if (TextUtils.equals(userType, "1")) {
                Intent intent = new Intent(getActivity(), CommissionSettlementWeb.class);
                intent.putExtra("depType", "0");
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), CommissionSettlementActivity.class);
                startActivity(intent);
            }

        } else {
            // Any code without a branch, including codes for tiles not yet wired to a screen,
            // shows an info toast for 4000 ms.
            SuperToastFactory.makeText(context, "该功能正在开发中，敬请期待!", SuperToast.ToastStyle.INFO, 4000).show();
        }
    }

    /**
     * Fakes an endless pager: it reports Integer.MAX_VALUE pages and maps each one onto three real
     * banners by position modulo 3. The start page 1073741823 gives 1073741823 % 3 = 0, the next
     * page 1073741824 gives 1, and so on in both directions.
     */
    private class CyclePagerAdapter extends CycleWarpAdapter {
        @Override
        public int getRealCount() {
            return 3;
        }

        public CyclePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return BannerFragment.newInstance(position % getRealCount());
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are just the virtual position as text, for example "1073741823".
            return "" + position;
        }
    }

    /**
     * Posts only the first step; scrollToNextPage re-posts each following one.
     */
    public synchronized void startAutoScroll() {
        autoScrolling = true;
        handler.sendMessageDelayed(handler.obtainMessage(MSG_AUTO_SCROLL), autoScrollDelay);
    }

    /**
     * Removing the queued message ends the chain, and the cleared flag stops a step that is
     * already running from re-posting.
     */
    public synchronized void stopAutoScroll() {
        autoScrolling = false;
        handler.removeMessages(MSG_AUTO_SCROLL);
    }

    public synchronized void scrollToNextPage() {
        // An early return here does not re-post, so the chain stays stopped until startAutoScroll
        // runs again.
        if (!autoScrolling || touching || viewPager == null || pagerAdapter == null) {
            return;
        }
        int currentItem = viewPager.getCurrentItem();
        // Moves one page forward; only at the last virtual page does it jump back to the middle.
        if (currentItem < Integer.MAX_VALUE) {
            viewPager.setCurrentItem(currentItem + 1);
        } else {
            viewPager.setCurrentItem(1073741823);
        }
        handler.sendMessageDelayed(handler.obtainMessage(MSG_AUTO_SCROLL), autoScrollDelay);
    }

    /**
     * Runs off the handler's thread and touches the UI only through messages. The fields are
     * copies of the fragment's handler, store and context taken when it is built.
     */
    private class PermissionLoader extends Thread {
        UiHandler handler;
        AppVersionStore permissionService;
        Context context;
        boolean cancelled = false;

        public PermissionLoader(UiHandler handler, AppVersionStore permissionService, Context context) {
            this.handler = handler;
            this.permissionService = permissionService;
            this.context = context;
        }

        @Override
        public void run() {
            RegistrationInfo info = RegistrationStore.getInfo(context);
            // Without registration info nothing is posted, and the grid keeps whatever it showed
            // before.
            if (info == null) return;
            List<Permission> permissions = permissionService.getPermissions(info.getUserId());
            // With no stored permission list, only the two basic tiles are shown.
            if (permissions == null) {
                List<OperationDomain> operations = new ArrayList<>();
                operations.add(new OperationDomain(R.drawable.home_ic_recharge, "代充话费", "200900"));
                operations.add(new OperationDomain(R.drawable.home_ic_userinfo, "用户信息查询", "200101"));
                if (!cancelled && handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_LOAD_OPERATIONS;
                    msg.obj = operations;
                    handler.sendMessage(msg);
                }
            } else {
                if (!cancelled) {
                    boolean realNamePer = false;
                    boolean openMarriedPer = false;
                    boolean openWhitePer = false;
                    boolean packagePer = false;
                    boolean passwordPer = false;
                    boolean changePer = false;
                    boolean agencyPer = false;
                    boolean commissionPer=false;
                    // The try covers only the loop; if reading one permission throws, the flags
                    // set so far are kept and the list is still built.
                    try {
                        for (Permission per : permissions) {
                            if ("200400".equals(per.getRoleId())) {
                                passwordPer = true;
                            } else if ("200500".equals(per.getRoleId())) {
                                packagePer = true;
                            } else if ("200100".equals(per.getRoleId())) {
                            } else if ("200600".equals(per.getRoleId())) {
                                openMarriedPer = true;
                            } else if ("200700".equals(per.getRoleId())) {
                                openWhitePer = true;
                            } else if ("200300".equals(per.getRoleId())) {
                                realNamePer = true;
                            } else if ("200800".equals(per.getRoleId())) {
                                changePer = true;
                            } else if ("200200".equals(per.getRoleId())) {
                            } else if ("200901".equals(per.getRoleId())) {
                                agencyPer = true;
                            } else if ("200112".equals(per.getRoleId())) {
                                commissionPer=true;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), "permission init wrong");
                    }

                    // Tile order comes from this fixed sequence, not from the order of the
                    // permissions; for example, a user with only 200800 gets the card-change tile,
                    // the card-search tile, then the two basic tiles.
                    List<OperationDomain> operations = new ArrayList<>();
                    // The same flag also adds the tile for code 200300 further down, so one
                    // permission yields two tiles.
                    if (realNamePer) {
                        operations.add(new OperationDomain(R.drawable.home_ic_certification, "实名补录", "200300x"));
                    }
                    if (openMarriedPer) {
                        operations.add(new OperationDomain(R.drawable.home_ic_opencard_02, "开成卡", "200600"));
                    }
                    if (openWhitePer) {
                        operations.add(new OperationDomain(R.drawable.home_ic_opencard_01, "开白卡", "200700"));
                    }
                    if (changePer) {
                        operations.add(new OperationDomain(R.drawable.home_ic_changecard, "补换卡", "200800"));
                    }
                    // Added for every user who has a permission list, whatever it contains.
                    operations.add(new OperationDomain(R.drawable.home_ic_card_search, "号卡查询", "00005"));
                    if (realNamePer) {
                        operations.add(new OperationDomain(R.drawable.home_ic_transfer, "过户办理", "200300"));
                    }
                    if (packagePer) {
                        operations.add(new OperationDomain(R.drawable.home_ic_packages, "套餐办理", "200500"));
                    }
                    if (passwordPer) {
                        operations.add(new OperationDomain(R.drawable.home_ic_password_change, "服务密码修改", "200400"));
                    }
                    if (agencyPer) {
                        operations.add(new OperationDomain(R.drawable.home_ic_recharge_control, "代充额度管理", "200901"));
                    }
                    // These two basic tiles are always added, just as in the fallback list for
                    // users with no permissions.
                    operations.add(new OperationDomain(R.drawable.home_ic_recharge, "代充话费", "200900"));
                    operations.add(new OperationDomain(R.drawable.home_ic_userinfo, "用户信息查询", "200101"));
                    if (commissionPer){
                        operations.add(new OperationDomain(R.drawable.home_ic_commission_settlement, "佣金结算", "200112"));
                    }

                    //记录用户类型
                    UserInfoStore userInfoStore= UserInfoStore.getInstance(context,info.getUserId());
                    // Written on this thread and read by onResult when the commission tile is
                    // tapped.
                    userType = userInfoStore.getPermissionFlag();
                    // Checked again here because a newer load or onDestroyView may have cancelled
                    // this one while the list was being built.
                    if (!cancelled && handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_LOAD_OPERATIONS;
                        msg.obj = operations;
                        handler.sendMessage(msg);
                    }
                }
            }
        }

        /**
         * Only sets the flag; the thread is not interrupted and may finish its store reads.
         */
        public void cancel() {
            this.cancelled = true;
        }
    }
}
