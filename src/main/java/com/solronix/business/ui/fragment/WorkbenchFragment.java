/*
 * Builds the workbench as a ViewPager of data tabs chosen from the user's role permissions, with
 * the header title following the selected page. refreshTabs fills two parallel lists of titles and
 * tab types. WorkbenchPagerAdapter keeps its own copy of the types and maps each type to a cached
 * fragment instance. EventBus events either rebuild the tabs or start a re-login. While the
 * fragment is resumed and visible, a Handler chain polls the PC-login status and shows or hides a
 * status bar. A generation counter makes results from an abandoned chain stop without scheduling
 * another poll.
 */
package com.solronix.business.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.event.NoteHolder;
import com.solronix.business.domain.event.ValueHolder;
import com.solronix.business.domain.http.HttpQrcodeReqDomain;
import com.solronix.business.domain.http.HttpQrcodeRespDomain;
import com.solronix.business.domain.http.contacts.Permission;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.MeActivity;
import com.solronix.business.ui.activity.PCLoginManagerActivity;
import com.solronix.business.ui.base.BaseFragment2;
import com.solronix.business.widget.indicator.CirclePageIndicator;
import com.solronix.business.zxing.activity.CaptureActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作台
 */
public class WorkbenchFragment extends BaseFragment2 {
    /**
     * Pages are separated by a 20-pixel margin set in onCreateView.
     */
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private WorkbenchPagerAdapter pagerAdapter;
    /**
     * tab名集合
     */
    private ArrayList<String> tabTitles = new ArrayList<>();
    /**
     * tab UI碎片类型集合
     * type:
     * <li> 0 号卡库存</li>
     * <li> 1 号卡状态</li>
     * <li> 2 消费数据</li>
     * <li> 3 个人数据</li>
     * <li> 4 佣金数据</li>
     */
    private ArrayList<Byte> tabTypes = new ArrayList<>();
    /**
     * 碎片实例
     * <li> 0 号卡库存 Tab</li>
     * <li> 1 号卡状态 Tab</li>
     * <li> 2 消费数据 Tab</li>
     * <li> 3 个人数据 Tab</li>
     * <li> 4 佣金数据 Tab</li>
     */
    private CardStockFragment cardDataFragment;
    /**
     * Each type keeps one instance here, so getItem hands back the same fragment when the adapter
     * recreates pages.
     */
    private CardStateFragment cardStateFragment;
    private ConcernConsumeFragment consumeFragment;
    private PersonalDataFragment personalDataFragment;
    private ConcernCommissionDataFragment commissionDataFragment;
    /**
     * pc登录状态
     */
    private LinearLayout pcLoginStatusLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The matching unregister happens in onDestroyView.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_workbench,null,false);
        // initTitleBar runs first, and viewPager is looked up before refreshTabs, because
        // refreshTabs writes the header title and calls viewPager.setCurrentItem.
        initTitleBar(view);
        viewPager = (ViewPager) view.findViewById(R.id.vp_main_workbench);
        viewPager.setPageMargin(20);
        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.cpi_main_workbench);
        //pc登录状态
        pcLoginStatusLayout = (LinearLayout) view.findViewById(R.id.ll_pclogin_status);
        //刷新tabs并更新viewpager适配器
        refreshTabs();
        // The adapter copies tabTypes, so later edits to the list reach the pager only through
        // setTypes.
        pagerAdapter = new WorkbenchPagerAdapter(getChildFragmentManager(), tabTypes);
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);

        pcLoginStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PCLoginManagerActivity.class);
                intent.putExtra("IS_SCAN_OR_QUERY", false);
                startActivity(intent);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The title is looked up by page index, which relies on tabTitles staying in the
                // same order as the adapter's types.
                titleBar.setTitle(new String[]{tabTitles.get(position)});
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bar's initial visibility comes from the PC-login screen's static flag; polling then
        // corrects it.
        if(!PCLoginManagerActivity.getLoginSuccess()) {
            pcLoginStatusLayout.setVisibility(View.GONE);
        } else {
            pcLoginStatusLayout.setVisibility(View.VISIBLE);
        }
        // Restarting the chain: the pending poll is removed, and the generation is bumped so
        // results from tasks still in flight are ignored. The first poll then runs at once.
        handler.removeCallbacks(statusPollRunnable);
        pollGeneration++;
        handler.post(statusPollRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(statusPollRunnable);
    }

    public void onEvent(NoteHolder noteHolder) {
        // Only a note equal to this class's simple name triggers a rebuild; the adapter then
        // recreates every page because getItemPosition returns POSITION_NONE.
        if(noteHolder.getNote().equals(WorkbenchFragment.class.getSimpleName())) {
            // 刷新Tabs
            refreshTabs();
            // 更新适配器
            pagerAdapter.setTypes(tabTypes);
        }
    }

    public void onEvent(ValueHolder valueHolder) {
        if(valueHolder.getValue().equals(MeActivity.class.getSimpleName())) {
            // A value equal to MeActivity's simple name starts a re-login with the application
            // context.
            new ReLoginTask(getActivity().getApplicationContext(), false).execute("");
        }
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible restarts polling the same way as onResume; becoming hidden only cancels
        // the pending poll.
        if(!hidden) {
            if(!PCLoginManagerActivity.getLoginSuccess()) {
                pcLoginStatusLayout.setVisibility(View.GONE);
            } else {
                pcLoginStatusLayout.setVisibility(View.VISIBLE);
            }
            handler.removeCallbacks(statusPollRunnable);
            pollGeneration++;
            handler.post(statusPollRunnable);
        } else {
            handler.removeCallbacks(statusPollRunnable);
        }
    }
    /**
     * 刷新Tabs
     */
    private void refreshTabs() {
        // Tab order is fixed: card stock adds types 0 and 1, consume data adds 2, commission adds
        // 4, and personal data (3) is always appended last. For example, roles 200200 and 200111
        // give titles 号卡存量, 号卡状态, 佣金数据, 个人数据 with types 0, 1, 4, 3. Without a registration the
        // method returns before clearing anything, leaving the lists and title unchanged.
        synchronized (WorkbenchFragment.class) {
            AppVersionStore appVersionStore = AppVersionStore.getInstance(getActivity().getApplicationContext());
            RegistrationInfo info = RegistrationStore.getInfo(getActivity().getApplicationContext());
            if (info == null) return;
            // 机构权限
            List<Permission> items = appVersionStore.getPermissions(info.getUserId());
            tabTitles.clear();
            tabTypes.clear();
            // A null permission list leaves only the personal-data tab; repeated role IDs just set
            // the same flag again.
            if (items != null) {
                boolean isCardStock = false;// 是否有号卡库存查看权限
                boolean isConsume = false;  // 是否有消费数据查看权限
                boolean isCommission = false;// 是否有佣金数据查看权限
                for (int i = 0; i < items.size(); i++) {
                    String rid = items.get(i).getRoleId(); // 角色ID
                    // 号卡库存
                    if ("200200".equals(rid)) {
                        isCardStock = true;
                    }
                    // 消费数据
                    else if ("200903".equals(rid)) {
                        isConsume = true;
                    }
                    // 消费数据
                    else if ("200901".equals(rid)) {
                        isConsume = true;
                    }
                    // 佣金数据
                    else if ("200111".equals(rid)) {
                        isCommission = true;
                    }
                }
                if (isCardStock) {
                    // 号卡库存
                    tabTitles.add("号卡存量");
                    tabTypes.add((byte) 0);
                    // 号卡状态
                    tabTitles.add("号卡状态");
                    tabTypes.add((byte) 1);
                }

                if (isConsume) {
                    // 消费数据
                    tabTitles.add("消费数据");
                    tabTypes.add((byte) 2);
                }
                if (isCommission) {
                    // 佣金数据
                    tabTitles.add("佣金数据");
                    tabTypes.add((byte) 4);
                }
            }
            // 个人数据始终显示
            tabTitles.add("个人数据");
            tabTypes.add((byte) 3);
            // The list is never empty here because the personal-data tab was just added, so index
            // 0 is safe.
            titleBar.setTitle(new String[]{tabTitles.get(0)});
        }
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onDestroyView() {
        // Clears every pending post, and the generation bump makes any task still running drop its
        // result instead of rescheduling.
        handler.removeCallbacksAndMessages(null);
        pollGeneration++;
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * PCLogin状态查询任务
     */
    final Handler handler = new Handler();
    /**
     * 当前轮询链的编号，旧链的结果不再续发
     */
    private int pollGeneration;
    /**
     * 查询PC登录状态
     */
    final private Runnable statusPollRunnable = new Runnable() {
        @Override
        public void run() {
            // The request carries the timestamp that was used to derive the token; without a
            // registration the token is left empty.
            long tempTimeStamp = System.currentTimeMillis();
            // 生成令牌
            RegistrationInfo info = RegistrationStore.getInfo(getActivity().getApplicationContext());
            String token = "";
            if (info != null) {
                token = info.generateToken(tempTimeStamp);
            }
            String uuid = CaptureActivity.getPcLoginUuid();
            HttpQrcodeReqDomain req = new HttpQrcodeReqDomain();
            req.setToken(token);
            req.setUuid(uuid);
            req.reqTimestamp = tempTimeStamp + "";
            new PCLoginStatusTask().execute(req);
        }
    };

    /**
     * PCLogin状态查询 异步任务
     */
    private class PCLoginStatusTask extends BaseAsyncTask<HttpQrcodeReqDomain, Void, HttpQrcodeRespDomain> {
        /**
         * Captured when the task is constructed inside statusPollRunnable, so it records the
         * generation that started this poll.
         */
        private final int generation = pollGeneration;

        @Override
        protected HttpQrcodeRespDomain doInBackground(HttpQrcodeReqDomain... params) {
            return queryQrcodeStatus(params);
        }

        @Override
        protected void onPostExecute(HttpQrcodeRespDomain httpQrcodeRespDomain) {
            onQrcodeStatusResult(httpQrcodeRespDomain);
        }

        protected void onQrcodeStatusResult(HttpQrcodeRespDomain domain) {
            super.onPostExecute(domain);
            // A stale result neither updates the view nor posts again, which ends the old chain.
            if (generation != pollGeneration) {
                return;
            }
            if (domain == null) {
                // No response means a retry in 10 seconds, with the status bar left as it is.
                handler.postDelayed(statusPollRunnable, 10000);
            } else
                switch (domain.getCode()) {
                    case 200:
                        String status = "";
                        if (domain.getData() != null) {
                            status = domain.getData().getStatus();
                        }
                        // Status "30" keeps the bar shown and polls again after 5 seconds. Any
                        // other status, or no data, hides the bar, clears the shared login flag
                        // and polls after 10 seconds.
                        if (TextUtils.equals(status, "30")) {
                            pcLoginStatusLayout.setVisibility(View.VISIBLE);
                            handler.postDelayed(statusPollRunnable, 5000);
                        } else {
                            pcLoginStatusLayout.setVisibility(View.GONE);
                            PCLoginManagerActivity.setLoginSuccess(false);
                            handler.postDelayed(statusPollRunnable, 10000);
                        }
                        break;
                    default:
                        // Non-200 codes retry after 10 seconds without changing the bar or the
                        // flag.
                        handler.postDelayed(statusPollRunnable, 10000);
                }
        }

        protected HttpQrcodeRespDomain queryQrcodeStatus(HttpQrcodeReqDomain... req) {
            return HttpApi.queryQrcodeStatus(req[0]);
        }
    }

    /**
     * Tab栏
     * type:
     * <li> 0 号卡库存</li>
     * <li> 1 号卡状态</li>
     * <li> 2 消费数据</li>
     * <li> 3 个人数据</li>
     * <li> 4 佣金数据</li>
     */

    public class WorkbenchPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * A private copy, so clearing tabTypes in refreshTabs does not change the pages until
         * setTypes is called.
         */
        private ArrayList<Byte> types = new ArrayList<>();

        /**
         * @param types Tab Type的列表
         *              type:
         *              <li> 0 号卡库存</li>
         *              <li> 1 号卡状态</li>
         *              <li> 2 消费数据</li>
         *              <li> 3 个人数据</li>
         *              <li> 4 佣金数据</li>
         */
        public WorkbenchPagerAdapter(FragmentManager fm, ArrayList<Byte> types) {
            super(fm);
            this.types.addAll(types);
        }

        public void setTypes(ArrayList<Byte> types) {
            this.types.clear();
            this.types.addAll(types);
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;//数据变化时重建全部页面
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Types other than 0, 1, 2 and 4 fall through to the personal-data fragment.
            byte type = types.get(position);
            // 号卡库存
            if (type == 0) {
                if (cardDataFragment == null) {
                    cardDataFragment = new CardStockFragment();
                }
                if (cardDataFragment.getClass().getSimpleName().equals("CardStockFragment")) {
                    // 如果类名为CardStockFragment则不重建对象
                    fragment = cardDataFragment;
                } else {
                    cardDataFragment = new CardStockFragment();
                    fragment = cardDataFragment;
                }
            }
            // 号卡状态
            else if (type == 1) {
                if (cardStateFragment == null) {
                    cardStateFragment = new CardStateFragment();
                }
                if (cardStateFragment.getClass().getSimpleName().equals("CardStateFragment")) {
                    // 如果类名为CardStateFragment则不重建对象
                    fragment = cardStateFragment;
                } else {
                    cardStateFragment = new CardStateFragment();
                    fragment = cardStateFragment;
                }
            }
            // 消费数据
            else if (type == 2) {
                if (consumeFragment == null) {
                    consumeFragment = new ConcernConsumeFragment();
                }
                if (consumeFragment.getClass().getSimpleName().equals("ConcernConsumeFragment")) {
                    fragment = consumeFragment;
                } else {
                    consumeFragment = new ConcernConsumeFragment();
                    fragment = consumeFragment;
                }
            }
            // 佣金数据
            else if(type == 4) {
                if (commissionDataFragment == null) {
                    commissionDataFragment = new ConcernCommissionDataFragment();
                }
                if (commissionDataFragment.getClass().getSimpleName().equals("ConcernCommissionDataFragment")) {
                    // 如果类名为ConcernCommissionDataFragment则不重建对象
                    fragment = commissionDataFragment;
                } else {
                    commissionDataFragment = new ConcernCommissionDataFragment();
                    fragment = commissionDataFragment;
                }
            }
            // 个人数据（默认）
            else {
                if (personalDataFragment == null) {
                    personalDataFragment = new PersonalDataFragment();
                }
                if (personalDataFragment.getClass().getSimpleName().equals("PersonalDataFragment")) {
                    fragment = personalDataFragment;
                } else {
                    personalDataFragment = new PersonalDataFragment();
                    fragment = personalDataFragment;
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count always equals the size of the last list passed in.
            return types.size();
        }
    }
}
