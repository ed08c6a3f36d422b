/*
 * Shows card counts for three categories, each the sum of an own-company and a subsidiary value,
 * as three number-and-pie-chart panels under a pull-to-refresh scroll view. Data first comes from
 * the per-user ConcernDataStore cache. CardStateTask fetches it from the network when the cache is
 * empty or when the user pulls to refresh; on success it stores the result and renders it again.
 * The response flag sets showDetail, which is saved through UserCustomization and decides whether
 * the pie panels or the clickable detail containers are shown. Delayed runnables close or scroll
 * the refresh view and are removed in onDestroyView.
 */
package com.solronix.business.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.solronix.business.R;
import com.solronix.business.YMengApp;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.common.AmountFormats;
import com.solronix.business.config.ConcernDataStore;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.config.UserCustomization;
import com.solronix.business.domain.CardStateDomain;
import com.solronix.business.domain.http.HttpCardStateDomain;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.web.ConcernDetailWeb;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshScrollView;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 卡片状态
 */

public class CardStateFragment extends Fragment {
    /**
     * Application context taken in onCreate; the click handlers, the refresh listener and task
     * results use it for intents, toasts and store lookups.
     */
    private Context context;

    private PullToRefreshScrollView pullRefreshView;
    private TextView refreshHint; //无卡片状态数据时 显示的提示文字
    private TextView totalValue; //总计多张卡片
    private TextView onlineValue; //联网多张卡片
    private TextView activeValue; //激活多张卡片
    private LinearLayout updateTimeContainer; //更新时间控件容器
    private TextView updateTimeView; //更新时间
    private PieChart totalPieChart; //总计 饼图
    private PieChart onlinePieChart; //联网 饼图
    private PieChart activePieChart; //激活 饼图
    private LinearLayout totalLayout; //总计 饼图及文字外层
    private LinearLayout onlineLayout; //联网 饼图及文字外层
    private LinearLayout activeLayout; //激活
    private FrameLayout totalContainer; //总计（过滤视图） 饼图及文字外层，作为点击的按钮
    private FrameLayout onlineContainer; //联网（过滤视图） 饼图及文字外层，作为点击的按钮
    private FrameLayout activeContainer; //激活（过滤视图） 饼图及文字外层，作为点击的按钮
    private View line1; //分割线1
    private View line2; //分割线2
    private View line3; //分割线3
    private LinearLayout goDetailTotal; //总计（过滤视图）的详情入口
    private LinearLayout goDetailOnline; //联网（过滤视图）的详情入口
    private LinearLayout goDetailActive; //激活（过滤视图）的详情入口



    /**
     * Loaded once in onCreate and applied in onCreateView to the three count views.
     */
    private Typeface typeface; //数字字体

    /**
     * 是否显示权限（过滤）
     */
    private boolean showDetail;

    /**
     * Runs before onCreateView, so typeface and showDetail are ready when the views are built and
     * refreshData first renders. showDetail starts from the value saved by the last successful
     * response.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() is non-null while onCreate runs, so no check is needed here.
        context = getActivity().getApplicationContext();

        typeface = Typeface.createFromAsset(getActivity().getAssets(),
                "Redocn_2010020316273004.ttf");

        // Only the starting value; each successful response replaces it in
        // CardStateTask.onPostExecute.
        showDetail = UserCustomization.isFilter();
    }





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout attributes are not resolved against the
        // fragment's container.
        View rootView = inflater.inflate(R.layout.fragment_card_state, null);
        pullRefreshView = (PullToRefreshScrollView) rootView.findViewById(R.id.fragment_card_state_ptrsv);
        refreshHint = (TextView) rootView.findViewById(R.id.fragment_card_state_refresh);

        totalValue = (TextView) rootView.findViewById(R.id.fragment_card_state_total_value);
        onlineValue = (TextView) rootView.findViewById(R.id.fragment_card_state_online_value);
        activeValue = (TextView) rootView.findViewById(R.id.fragment_card_state_active_value);

        updateTimeContainer = (LinearLayout) rootView.findViewById(R.id.fragment_card_state_update_time_container);
        updateTimeView = (TextView) rootView.findViewById(R.id.fragment_card_state_update_time);

        totalPieChart = (PieChart) rootView.findViewById(R.id.fragment_card_state_total_piechart);
        onlinePieChart = (PieChart) rootView.findViewById(R.id.fragment_card_state_online_piechart);
        activePieChart = (PieChart) rootView.findViewById(R.id.fragment_card_state_active_piechart);

        totalLayout = (LinearLayout) rootView.findViewById(R.id.fragment_card_state_total);
        onlineLayout = (LinearLayout) rootView.findViewById(R.id.fragment_card_state_online);
        activeLayout = (LinearLayout) rootView.findViewById(R.id.fragment_card_state_active);

        totalContainer = (FrameLayout) rootView.findViewById(R.id.fl_total_container);
        onlineContainer = (FrameLayout) rootView.findViewById(R.id.fl_online_container);
        activeContainer = (FrameLayout) rootView.findViewById(R.id.fl_active_container);

        goDetailTotal = (LinearLayout) rootView.findViewById(R.id.ll_go_detail_total);
        goDetailOnline = (LinearLayout) rootView.findViewById(R.id.ll_go_detail_online);
        goDetailActive = (LinearLayout) rootView.findViewById(R.id.ll_go_detail_active);

        line1 = rootView.findViewById(R.id.fragment_card_state_line1);
        line2 = rootView.findViewById(R.id.fragment_card_state_line2);
        line3 = rootView.findViewById(R.id.fragment_card_state_line3);

        // Panel height is two fifths of the screen width, e.g. 1080 px gives 432 px. The same
        // LayoutParams object is set on all three layouts, so they share one height object.
        ViewGroup.LayoutParams layoutParams = activeLayout.getLayoutParams();
        layoutParams.height = DisplayUtils.screenWidth * 2 / 5;
        activeLayout.setLayoutParams(layoutParams);
        onlineLayout.setLayoutParams(layoutParams);
        totalLayout.setLayoutParams(layoutParams);

        activeValue.setTypeface(typeface);
        onlineValue.setTypeface(typeface);
        totalValue.setTypeface(typeface);

        // Chart styling is applied once here; bindPieChart only swaps in data on each render.
        setupPieChart(totalPieChart);
        setupPieChart(onlinePieChart);
        setupPieChart(activePieChart);

        // All three containers start the same detail screen with the same type extra; only the
        // goDetail entries are shown or hidden by showCardState.
        totalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ConcernDetailWeb.class);
                intent.putExtra("type", "17");
                startActivity(intent);
            }
        });

        onlineContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ConcernDetailWeb.class);
                intent.putExtra("type", "17");
                startActivity(intent);
            }
        });

        activeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ConcernDetailWeb.class);
                intent.putExtra("type", "17");
                startActivity(intent);
            }
        });

        // Each pull builds a new timestamp, signs it with generateToken, and sends both as the
        // task's parameters. With no registration nothing is fetched, and refreshCompleteRunnable
        // closes the refresh header after 3 s.
        pullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                RegistrationInfo registrationInfo = RegistrationStore.getInfo(context);
                if (registrationInfo != null) {
                    long timestamp = System.currentTimeMillis();
                    new CardStateTask(
                            registrationInfo.generateToken(timestamp),
                            String.valueOf(timestamp)).executeTask();
                } else {
                    pullRefreshView.postDelayed(refreshCompleteRunnable, 3000L);
                }
            }
        });

        // The first render uses cached data, and the network is only used when nothing is cached.
        refreshData();

        return rootView;
    }

    /**
     * 刷新显示卡片状态
     * 当前视图重新显示时 刷新
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Called when the fragment is shown or hidden with show/hide transactions. On becoming
        // visible, the header is reset and the view is rebuilt from the cache.
        super.onHiddenChanged(hidden);
        if(!hidden) {
            pullRefreshView.resetRefreshState();
            refreshData();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears any refresh state left over while the fragment was paused; no data is loaded
        // here.
        pullRefreshView.resetRefreshState();
    }

    /**
     * Reads the cached state for the registered user and renders it; a null result shows the empty
     * hint. A request goes out only when the cache is empty, so cached data is replaced only
     * through pull-to-refresh or a later fetch.
     */
    private void refreshData() {
        RegistrationInfo registrationInfo = RegistrationStore.getInfo(YMengApp.getAppContext());
        if(registrationInfo != null) {
            CardStateDomain cardState = ConcernDataStore.getInstance(
                    YMengApp.getAppContext(), registrationInfo.getUserId()).getState();

            //绑定显示卡片状态数据
            //更新联网卡激活卡
            showCardState(cardState);

            if(cardState == null) {
                long timestamp = System.currentTimeMillis();
                new CardStateTask(
                        registrationInfo.generateToken(timestamp),
                        String.valueOf(timestamp)).executeTask();
            }
        }
    }

    /**
     * Used after a successful response: the header is marked complete, then the inner ScrollView
     * scrolls to its bottom 425 ms later. onDestroyView removes that pending scroll.
     */
    public void stopRefreshAndScroll() {
        pullRefreshView.onRefreshComplete();
        pullRefreshView.getRefreshableView().postDelayed(scrollBottomRunnable, 425L);
    }

    /**
     * Used on every failed path: despite the name, it ends the refresh in its failed state, then
     * does the same delayed scroll as stopRefreshAndScroll.
     */
    public void startRefreshAndScroll() {
        pullRefreshView.onRefreshFailed();
        pullRefreshView.getRefreshableView().postDelayed(scrollBottomRunnable, 425L);
    }

    /**
     * Both callers build sign and timestamp from one currentTimeMillis value: the token from the
     * long, the timestamp as its decimal string.
     */
    private class CardStateTask extends BaseAsyncTask<Void, Void, HttpCardStateDomain> {
        private String sign;
        private String timestamp;

        public CardStateTask(
                String sign,
                String timestamp) {
            this.sign = sign;
            this.timestamp = timestamp;
        }

        @Override
        protected HttpCardStateDomain doInBackground(Void... params) {
            // A null result is handled in onPostExecute as a failure, without a toast.
            return HttpApi.getCardStatusSummary(sign, timestamp);
        }

        @Override
        protected void onPostExecute(HttpCardStateDomain response) {
            super.onPostExecute(response);

            // The result can arrive after the fragment has left its activity; returning here keeps
            // the views and the context from being used then.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // Registration is read again; if it is gone by now, the response is dropped and the
            // refresh header is not changed.
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(YMengApp.getAppContext());

            if (registrationInfo != null) {
                if (response != null) {
                    if (response.code == 200) {

                        stopRefreshAndScroll();
                        // Only the exact string "1" enables detail mode; null, empty or any other
                        // flag disables it. It is set before showCardState so this render uses the
                        // new mode, and it is saved so the next onCreate starts with it.
                        showDetail =
                                (!TextUtils.isEmpty(response.getFlag())
                                        && TextUtils.equals(response.getFlag(), "1")) ?
                                        true :
                                        false;
                        UserCustomization.saveFilter(showDetail);


                        // A 200 response with no data saves nothing and leaves the current display
                        // as it was.
                        CardStateDomain cardState = response.getData();
                        if (cardState != null) {
                            ConcernDataStore.getInstance(
                                    YMengApp.getAppContext(),
                                    registrationInfo.getUserId()).saveState(cardState);
                            showCardState(cardState);

                        }
                    } else if (response.code == 401) {
                        // On 401 the refresh ends as failed, a re-login is started to get a new
                        // token, and the server message for that code is shown.
                        startRefreshAndScroll();

                        //重新登录获取新 token
                        new ReLoginTask(context, false).execute();

                        SuperToast toast = SuperToastFactory.create(context,
                                ErrorMessages.getInstance().getMessage(response.code, response.msg),
                                SuperToast.ToastStyle.ERROR,
                                3500);
                        toast.show();
                    } else {
                        // Any other code gets the same failed state and error toast, but no
                        // re-login.
                        startRefreshAndScroll();

                        SuperToast toast = SuperToastFactory.create(context,
                                ErrorMessages.getInstance().getMessage(response.code, response.msg),
                                SuperToast.ToastStyle.ERROR,
                                3500);
                        toast.show();
                    }
                } else {
                    startRefreshAndScroll();
                }
            }
        }
    }

    /**
     * 解析数量
     */
    private int parseCount(String counts) {
        // Counts arrive as strings that may hold decimals; the cast drops the fraction, e.g.
        // "12.9" gives 12. null or "" give 0, and text that is not a number throws
        // NumberFormatException.
        if (counts == null || TextUtils.isEmpty(counts)) {
            return 0;
        } else {
            return (int) Float.parseFloat(counts);
        }
    }

    /**
     * 解析本公司与下级公司的总数
     */
    private int sumCounts(String count1, String count2) {

        // Missing parts count as zero, e.g. "3" and "" give 3; "3" and "4.0" give 7.
        return parseCount(count1) + parseCount(count2);
    }

    /**
     * Groups thousands, e.g. 12345 becomes "12,345".
     */
    private DecimalFormat numberFormat = new DecimalFormat("#,###");


    /**
     * 显示卡片状态数据
     */
    private void showCardState(CardStateDomain cardState) {
        // With no data, the hint is the only content: all three panels, the divider lines and the
        // update time are hidden.
        if(cardState == null) {
            //无卡片状态
            refreshHint.setVisibility(View.VISIBLE);
            activeLayout.setVisibility(View.GONE);
            onlineLayout.setVisibility(View.GONE);
            totalLayout.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
            updateTimeContainer.setVisibility(View.GONE);
        } else {
            //有卡片状态数据

            refreshHint.setVisibility(View.GONE);
            // Detail mode hides the pie panels and shows the detail entries. Each container is
            // sized to two fifths of the screen width, and the count text views are not written
            // here.
            if(showDetail ){
                totalLayout.setVisibility(View.GONE);
                onlineLayout.setVisibility(View.GONE);
                activeLayout.setVisibility(View.GONE);
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.VISIBLE);
                line3.setVisibility(View.VISIBLE);
                goDetailTotal.setVisibility(View.VISIBLE);
                goDetailOnline.setVisibility(View.VISIBLE);
                goDetailActive.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams layoutParams = totalContainer.getLayoutParams();
                layoutParams.height = DisplayUtils.screenWidth * 2 / 5;
                totalContainer.setLayoutParams(layoutParams);
                ViewGroup.LayoutParams layoutParams2 = onlineContainer.getLayoutParams();
                layoutParams2.height = DisplayUtils.screenWidth * 2 / 5;
                onlineContainer.setLayoutParams(layoutParams2);
                ViewGroup.LayoutParams layoutParams3 = activeContainer.getLayoutParams();
                layoutParams3.height = DisplayUtils.screenWidth * 2 / 5;
                activeContainer.setLayoutParams(layoutParams3);
            }else {
                totalLayout.setVisibility(View.VISIBLE);
                onlineLayout.setVisibility(View.VISIBLE);
                activeLayout.setVisibility(View.VISIBLE);
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.VISIBLE);
                line3.setVisibility(View.VISIBLE);
                goDetailTotal.setVisibility(View.GONE);
                goDetailOnline.setVisibility(View.GONE);
                goDetailActive.setVisibility(View.GONE);
                //饼图绑定数据
                bindPieChart(totalPieChart, cardState.getActiveUserNums(),
                        cardState.getSubActiveUserNums(), 0);
                bindPieChart(onlinePieChart, cardState.getOnlineActiveUserNums(),
                        cardState.getSubOnlineActiveUserNums(), 1);
                bindPieChart(
                        activePieChart, cardState.getActiveConsumeUserNums(),
                        cardState.getSubActiveConsumeUserNums(), 2);

                //计算总计 联网 激活 卡片数量
                int activeUserNums = sumCounts(cardState.getActiveUserNums(), cardState.getSubActiveUserNums());
                int onlineActiveUserNums = sumCounts(cardState.getOnlineActiveUserNums(), cardState.getSubOnlineActiveUserNums());
                int activeConsumeUserNums = sumCounts(cardState.getActiveConsumeUserNums(), cardState.getSubActiveConsumeUserNums());

                //绑定总计 联网 激活的卡片数量文字
                totalValue.setText(numberFormat.format(activeUserNums));
                onlineValue.setText(numberFormat.format(onlineActiveUserNums));
                activeValue.setText(numberFormat.format(activeConsumeUserNums));
            }
            // The update time is shown whenever data exists, in either mode, but its text is set
            // only when updateTime is non-empty.
            updateTimeContainer.setVisibility(View.VISIBLE);
            //绑定更新卡片状态时间
            String updateTime = cardState.getUpdateTime();
            // updateTime is taken as epoch milliseconds, and one day (86,400,000 ms) is
            // subtracted. If parsing fails, the value stays 0 and that instant is what gets
            // formatted.
            if (updateTime != null && !TextUtils.isEmpty(updateTime)) {
                long timestampMillis = 0L;
                try {
                    timestampMillis = Long.parseLong(updateTime);
                    timestampMillis = timestampMillis - 1000 * 60 * 60 * 24;
                } catch (NumberFormatException e) {

                }
                //显示时间减去24小时
                String timeStr = AmountFormats.Formats.DateFormats.format(new Date(timestampMillis));
                // With the day moved back, a value falling on day D is shown as day D-1 followed
                // by " 24:00".
                String time = timeStr + " 24:00";
                updateTimeView.setText(time);
            }
        }
    }




    /**
     * Sets up styling only; data comes later from bindPieChart. Touch is turned off, so the charts
     * do not react to taps or drags. The hole at 58 and the transparent circle at 61 leave a thin
     * ring around the centre.
     */
    private void setupPieChart(PieChart pieChart) {
        pieChart.setUsePercentValues(true); //百分比显示
        pieChart.setDescription("");
        pieChart.b(5f, 10f, 5f, 5f);
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColorTransparent(true);
        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);
        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(61f);
        pieChart.setDrawCenterText(true);
        pieChart.setDrawSliceText(false);
        pieChart.setRotationAngle(315);
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);
        pieChart.setTouchEnabled(false);
        pieChart.a(1400, Easing.EasingOption.EaseInOutQuad);

        Legend legend = pieChart.getLegend();
        legend.a(Legend.LegendPosition.LEFT_OF_CHART);
        legend.c(7f);
        legend.d(0f);
        legend.a(0f);
        legend.b(8f);
        legend.a(Color.parseColor("#666666"));
    }

    /**
     * Builds a two-slice chart: entry index 0 is the own-company count and index 1 the subsidiary
     * count, matching the parties labels and the colour order. Counts are parsed in the same way
     * as parseCount.
     */
    private void bindPieChart(PieChart pieChart, String localCount, String subsidiaryCount, int flag) {
        int localNums = 0;
        int subNums = 0;
        if (localCount == null || TextUtils.isEmpty(localCount)) {
            localNums = 0;
        } else {
            localNums = (int) Float.parseFloat(localCount);
        }

        if (subsidiaryCount == null || TextUtils.isEmpty(subsidiaryCount)) {
            subNums = 0;
        } else {
            subNums = (int) Float.parseFloat(subsidiaryCount);
        }

        // When both counts add up to zero, for example "0" and "", the chart is hidden instead of
        // drawing an empty pie.
        if (localNums + subNums == 0) {
            pieChart.setVisibility(View.GONE);
        } else {
            pieChart.setVisibility(View.VISIBLE);

            List<Entry> valueList = new ArrayList<>();
            // parseCount gives the same values as localNums and subNums above, so the slice values
            // match the zero test.
            valueList.add(new Entry(parseCount(localCount), 0));
            valueList.add(new Entry(parseCount(subsidiaryCount), 1));

            String[] parties = new String[]{
                    "本公司", "下级公司",
            };

            // The formatter returns an empty label when the entry's b() equals 0; otherwise it
            // returns that number cast to int, as text.
            com.github.mikephil.charting.b.f valueFormatter = new com.github.mikephil.charting.b.f() {
                @Override
                public String a(double value, Entry entry, int dataSetIndex,
                                com.github.mikephil.charting.f.h viewPortHandler) {
                    if (entry.b() == 0f) {
                        return "";
                    } else {
                        int data = (int) entry.b();
                        return data + "";
                    }
                }
            };

            PieDataSet dataSet = new PieDataSet(valueList, "");
            dataSet.a(2f);
            dataSet.c(5f);

            // Two colours are added in entry order, so the first belongs to the own-company slice
            // and the second to the subsidiary slice.
            List<Integer> colors = new ArrayList<Integer>();
            if (flag == 0) {
                colors.add(Color.rgb(56, 181, 235));
                colors.add(Color.rgb(248, 223, 14));
            } else if (flag == 1) {
                colors.add(Color.rgb(11, 191, 187));
                colors.add(Color.rgb(244, 131, 34));
            } else {
                colors.add(Color.rgb(128, 144, 214));
                colors.add(Color.rgb(254, 174, 100));
            }

            dataSet.a(colors);
            dataSet.a(YAxis.AxisDependency.RIGHT);

            // The labels list is in the same order as the entries, so index 0 is "本公司" and index 1
            // is "下级公司".
            PieData pieData = new PieData(Arrays.asList(parties), dataSet);
            pieData.a(valueFormatter);
            pieData.a(11f);
            pieData.b(Color.parseColor("#424242"));
            pieChart.setData(pieData);
            pieChart.a((com.github.mikephil.charting.c.d[]) null);
        }
    }

    /**
     * Posted from the refresh listener when no registration exists. The null check covers a run
     * after the view fields have changed.
     */
    private Runnable refreshCompleteRunnable = new Runnable() {

        @Override
        public void run() {
            if(pullRefreshView != null) {
                pullRefreshView.onRefreshComplete();
            }
        }
    };

    /**
     * Scrolls the inner ScrollView to the y value of its own bottom edge; both
     * stopRefreshAndScroll and startRefreshAndScroll post it with a 425 ms delay.
     */
    private Runnable scrollBottomRunnable = new Runnable() {
        @Override
        public void run() {
            pullRefreshView.getRefreshableView().scrollTo(0,
                    pullRefreshView.getRefreshableView().getBottom());
        }
    };



    @Override
    public void onDestroyView() {
        try {
            // refreshCompleteRunnable was posted on the outer refresh view, so it is removed from
            // that view and not from the inner ScrollView.
            pullRefreshView.removeCallbacks(refreshCompleteRunnable);
            // Removes the delayed scrolls posted by stopRefreshAndScroll and
            // startRefreshAndScroll. The catch below absorbs any runtime exception so
            // super.onDestroyView() still runs.
            pullRefreshView.getRefreshableView().removeCallbacks(scrollBottomRunnable);


        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

}
