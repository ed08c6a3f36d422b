/*
 * Shows a user's points detail as a paged pull-to-refresh list that can be filtered to all,
 * open-card or gift entries. Every load goes through requestIntegralDetail, which first cancels
 * the previous subscription and then checks the stored registration and the network. It then runs
 * the HTTP call on an IO thread and handles the result on the main thread. Load type 2 replaces
 * the adapter's rows and type 1 appends to them, and a successful response stores the requested
 * page in pageIndex. filterType keeps the last chosen filter, so the list callbacks, the filter
 * menu and the first load all reissue the matching query.
 */
package com.solronix.business.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.domain.UserIntegralDetailDomain;
import com.solronix.business.domain.http.HttpQueryUserIntegralDetailRspDomain;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.NetworkUtils2;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshListView;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * 用户积分详情
 */
public class UserIntegralDetailActivity extends BaseActivity {
    /*====== View A ======*/
    /**
     * View - 标题栏
     */
    private TitleBarHelper titleBar;
    /**
     * View - 筛选菜单
     */
    private PopupWindow filterPopup;
    /**
     * View - 详单列表
     */
    @Bind(R.id.ptrlv_user_integral_detail_activity_list)
    PullToRefreshListView mPtrlvList;
    /*====== Object B ======*/
    /**
     * Adapter - 详单列表适配器
     */
    private UserIntegralDetailAdapter adapter;
    /*====== Variable D ======*/
    /**
     * Subscription - 查询用户积分明细订阅订阅.
     */
    private Subscription subscription;
    /**
     * 页码
     */
    private int pageIndex = 1;
    /**
     * 筛选类型：ALL=0, OPEN_CARD=1, GIFT=2
     */
    private int filterType = 0;

    /**
     * 生命周期-onCreate
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The head frame is set before the child layout, and both come before ButterKnife.bind,
        // which needs the list view to exist already.
        setDefaultHeadContentView();
        setChildContentView(R.layout.activity_user_integral_detail);
        ButterKnife.bind(this);
        // The title bar must be built before showFilterMenu can run, because the popup is anchored
        // under its header layout.
        initTitleBar();
        initListView();
        initData();
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        titleBar = new TitleBarHelper(this)
                .setContactNameClick(0, null)
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                })
                .setTitle(getString(R.string.integral_detail))
                .setTitleInfo(0, getString(R.string.filter), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showFilterMenu();
                    }
                });
    }

    /**
     * 初始化 ListView
     */
    private void initListView() {
        mPtrlvList.setMode(PullToRefreshBase.Mode.BOTH);
        // Both callbacks choose the query from filterType: 0 queries all, 2 queries gift, and any
        // other value queries open-card. a restarts at page 1 in replace mode (type 2); b asks for
        // the page after the last successful one in append mode (type 1), so pageIndex 3 requests
        // page 4.
        mPtrlvList.setOnRefreshListener(new PullToRefreshBase.d<ListView>() {
            @Override
            public void a(PullToRefreshBase<ListView> refreshView) {
                if (filterType == 0) {
                    queryAll(1, 2);
                } else if (filterType == 2) {
                    queryGift(1, 2);
                } else {
                    queryOpenCard(1, 2);
                }
            }

            @Override
            public void b(PullToRefreshBase<ListView> refreshView) {
                if (filterType == 0) {
                    queryAll(pageIndex + 1, 1);
                } else if (filterType == 2) {
                    queryGift(pageIndex + 1, 1);
                } else {
                    queryOpenCard(pageIndex + 1, 1);
                }
            }
        });

        ((ListView) mPtrlvList.getRefreshableView()).setDivider(new ColorDrawable(0xFF999999));
        ((ListView) mPtrlvList.getRefreshableView()).setDividerHeight(1);
        ((ListView) mPtrlvList.getRefreshableView()).setSelector(ContextCompat.getDrawable(appContext, R.drawable.transparent));
    }

    /**
     * 初始化数据
     */
    private void initData() {
        //初始化 积分详情适配器
        adapter = new UserIntegralDetailAdapter(getLayoutInflater());
        // The adapter is attached before the first query so the result handler always has an
        // adapter to fill.
        mPtrlvList.setAdapter(adapter);

        // First load: all types, page 1, replace mode.
        queryAll(1, 2);
    }

    /**
     * 查询全部数据
     * @param pageIndex 页码
     * @param type 数据加载类型
     */
    private void queryAll(int pageIndex, int type) {
        // The request goes out first and filterType is recorded afterwards; it is updated even
        // when requestIntegralDetail returns early, so later pulls keep this filter.
        requestIntegralDetail(pageIndex, "0", type);
        filterType = 0;
    }

    /**
     * 查询开卡数据
     * @param pageIndex 页码
     * @param type 数据加载类型
     */
    private void queryOpenCard(int pageIndex, int type) {
        // The credit type string uses the same digit as filterType for each filter: "1" with 1
        // here, "2" with 2 in queryGift.
        requestIntegralDetail(pageIndex, "1", type);
        filterType = 1;
    }

    /**
     * 查询赠送数据
     * @param pageIndex 页码
     * @param type 数据加载类型
     */
    private void queryGift(int pageIndex, int type) {
        requestIntegralDetail(pageIndex, "2", type);
        filterType = 2;
    }

    /**
     * 请求用户积分明细数据
     * @param pageIndex 页码
     * @param creditType 积分类型（"0",全部 "1",开卡积分 "2",赠送积分）
     * @param type 数据加载类型（2,刷新 1,加载更多）
     */
    private void requestIntegralDetail(final int pageIndex, final String creditType, final int type) {
        // Cancelling first means each call leaves only its own subscription running, so an older
        // page or filter cannot land after a newer one; the cancelled chain's doOnUnsubscribe also
        // ends the list's refresh state.
        cancelRequest(); //取消查询订阅
        final RegistrationInfo info = RegistrationStore.getInfo(appContext);
        // Without registration info no token can be built: the user is told the login expired and
        // sent to LoginActivity in a new task, the stored info is cleared, and this screen closes
        // without touching the list.
        if (info == null) {
            SuperToastFactory.create(appContext, getString(R.string.login_time_out_please_login_again),
                    SuperToast.a_2.f, 4500).show();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            RegistrationStore.clearInfo(appContext);
            finish();
            return;
        }

        // Offline: a notice is shown and the refresh is marked failed, while pageIndex and the
        // rows stay as they were.
        if (!NetworkUtils2.isNetworkConnected(appContext)) {
            SuperToastFactory.create(appContext, getString(R.string.common_net_discnnect_show_notice),
                    SuperToast.a_2.f, 5500).show();
            mPtrlvList.onRefreshFailed();
            return;
        }

        // The fetch runs on Schedulers.io(), results arrive on the main thread, and
        // onRefreshComplete runs whenever this subscription is unsubscribed.
        subscription = Observable
                .create(new Observable.OnSubscribe<HttpQueryUserIntegralDetailRspDomain>() {
                    @Override
                    public void call(Subscriber<? super HttpQueryUserIntegralDetailRspDomain> subscriber) {
                        fetch(subscriber);
                    }

                    public void fetch(Subscriber<? super HttpQueryUserIntegralDetailRspDomain> subscriber) {
                        // One millisecond timestamp both builds the token and is sent as a string
                        // with the request, so the two always match.
                        long timestamp = System.currentTimeMillis();
                        String token = info.generateToken(timestamp);
                        HttpQueryUserIntegralDetailRspDomain result = HttpApi.getUserIntegralDetail(token,
                                pageIndex, creditType, String.valueOf(timestamp));
                        // A request cancelled while the HTTP call was running delivers nothing, so
                        // its result never reaches the handler.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        }
                    }
                })
                .subscribeOn(Schedulers.io()) //执行http请求
                .observeOn(AndroidSchedulers.mainThread()) //主线程接收http请求结果
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (mPtrlvList != null) {
                            mPtrlvList.onRefreshComplete();
                        }
                    }
                })
                .subscribe(new Observer<HttpQueryUserIntegralDetailRspDomain>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(HttpQueryUserIntegralDetailRspDomain result) {
                        handleResult(result);
                    }

                    public void handleResult(HttpQueryUserIntegralDetailRspDomain result) {
                        // A null result or null data counts as a failure. Only this branch calls
                        // onRefreshFailed() on the list.
                        if (result != null && result.getData() != null)
                        {
                            if (mPtrlvList != null) {
                                mPtrlvList.onRefreshComplete();
                            }
                            // The field, not the parameter, takes the requested page, and only on
                            // success. If page 4 fails while pageIndex is 3, the next load-more
                            // asks for page 4 again.
                            UserIntegralDetailActivity.this.pageIndex = pageIndex;
                            // 更新listview
                            if (result.getData().getList()!= null) {
                                List<UserIntegralDetailDomain> items = result.getData().getList();

                                // An empty page clears the rows on refresh but keeps them on
                                // load-more; in both cases the no-more-data toast appears.
                                if (items.isEmpty()) {
                                    if (type == 2) {
                                        adapter.setData(new ArrayList<UserIntegralDetailDomain>());
                                    }
                                    showNoMoreData();
                                }
                                else
                                {
                                    // Type 2 replaces all rows with this page; type 1 appends it
                                    // after the rows already shown.
                                    if (type == 2) {
                                        adapter.setData(items);

                                    } else {
                                        adapter.appendData(items);

                                    }
                                }
                            }
                            else
                            {
                                // A null list is handled like an empty one.
                                if (type == 2) {
                                    adapter.setData(new ArrayList<UserIntegralDetailDomain>());
                                }
                                showNoMoreData();
                            }
                        }else
                        {
                            //请求详单错误
                            if (type == 2) {
                                // A failed refresh empties the list and sets pageIndex to 0, so
                                // the next load-more requests page 0 + 1 = 1. A failed load-more
                                // leaves both the rows and pageIndex untouched.
                                UserIntegralDetailActivity.this.pageIndex = 0;
                                adapter.setData(new ArrayList<UserIntegralDetailDomain>());
                            }

                            if (mPtrlvList != null) {
                                mPtrlvList.onRefreshFailed();
                            }

                            // The failure toast is shown for both load types.
                            SuperToastFactory.create(appContext, getString(R.string.query_user_integral_detail_fail),
                                    SuperToast.a_2.f, 5500).show();
                        }
                    }
                });
    }

    /**
     * 取消查询订阅
     */
    private void cancelRequest() {
        // Does nothing when no request has been made yet or the last one has already ended.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    /**
     * 显示没有更多数据
     */
    private void showNoMoreData() {
        SuperToastFactory.create(appContext, getString(R.string.no_more_data),
                SuperToast.a_2.a, 4500).show();
    }

    /**
     * 显示详单筛选菜单
     */
    private void showFilterMenu() {
        // The popup width is 84dp converted to pixels.
        int width = DisplayUtils.dpToPx(appContext, 84.0F);
        // The popup is built on first use and then reused. Each item restarts its filter at page 1
        // in replace mode and then dismisses the popup.
        if (filterPopup == null) {
            View root = getLayoutInflater().inflate(R.layout.view_user_integral_detail_filter, null, false);
            TextView allItem = ButterKnife.findById(root, R.id.tv_user_integral_detail_activity_menu_all);
            TextView openCardItem = ButterKnife.findById(root, R.id.tv_user_integral_detail_activity_menu_open_card);
            TextView giftItem = ButterKnife.findById(root, R.id.tv_user_integral_detail_activity_menu_gift);

            allItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    queryAll(1, 2);
                    if (filterPopup != null) {
                        filterPopup.dismiss();
                    }
                }
            });
            openCardItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    queryOpenCard(1, 2);
                    if (filterPopup != null) {
                        filterPopup.dismiss();
                    }
                }
            });
            giftItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    queryGift(1, 2);
                    if (filterPopup != null) {
                        filterPopup.dismiss();
                    }
                }
            });

            filterPopup = new PopupWindow(root, width, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Outside touches together with the transparent background set below let a touch
            // outside the popup close it.
            filterPopup.setOutsideTouchable(true);
            filterPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        }

        // Right-aligns the popup with a 12px margin: screenWidth 1080 and width 252 give xPos 1080
        // - 252 - 12 = 816.
        int xPos = DisplayUtils.screenWidth - width - 12;
        // The popup drops below the title bar's header layout, shifted right by xPos pixels.
        filterPopup.showAsDropDown(titleBar.getHeaderLayout(), xPos, 0);
    }

    /**
     * 积分详情列表
     */
    private static class UserIntegralDetailAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * setData and appendData copy entries into this list, so the adapter never keeps a
         * reference to the caller's list.
         */
        private List<UserIntegralDetailDomain> items = new ArrayList<>();

        UserIntegralDetailAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * Clearing before copying means that passing an empty list empties the adapter;
         * notifyDataSetChanged then redraws the list.
         */
        void setData(List<UserIntegralDetailDomain> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        void appendData(List<UserIntegralDetailDomain> items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is just the position.
            return i;
        }

        @Override
        public View getView(int i, View itemView, ViewGroup viewGroup) {
            // Rows are recycled: a new view gets a ViewHolder stored in its tag, a reused view
            // returns its holder from the tag, and bind then fills it for position i.
            ViewHolder holder = null;
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.activity_user_integral_detail_list_item, null, false);
                holder = new ViewHolder(itemView);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }
            holder.bind(items.get(i));
            return itemView;
        }

        private class ViewHolder {
            private TextView phoneText, dateText, giftText, sourceText;

            ViewHolder(View view) {
                phoneText = ButterKnife.findById(view, R.id.tv_user_integral_detail_activity_phone_number);
                dateText = ButterKnife.findById(view, R.id.tv_user_integral_detail_activity_date);
                giftText = ButterKnife.findById(view, R.id.tv_user_integral_detail_activity_gift);
                sourceText = ButterKnife.findById(view, R.id.tv_user_integral_detail_activity_source_of_integral);
            }

            void bind(UserIntegralDetailDomain item) {
                phoneText.setText(item.getPhone());
                dateText.setText(item.getOpenCardTime());
                sourceText.setText(item.getCreditSrc());
                // The credit given is shown with a plus sign, so 50 appears as "+50".
                String gift = "+" + item.getCreditGive();
                giftText.setText(gift);
            }
        }
    }
}
