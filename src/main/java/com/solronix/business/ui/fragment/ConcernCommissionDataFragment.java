/*
 * Shows a registered user's commission figures: yesterday's and this month's additions, the
 * running total, and a bar chart of three settlement amounts, inside a pull-to-refresh scroll
 * view. On view creation or when shown again it reads the cached CommissionData for the current
 * user from ConcernDataStore; with no cache it shows a refresh hint and fetches from the server,
 * otherwise it renders the cache at once. The fetch runs on an RxJava io thread and is handled on
 * the main thread, where code 200 with data replaces commissionData, renders it and saves it back
 * to the cache, 401 starts a re-login, and anything else ends the refresh as failed. Amount
 * strings are divided by 100 before formatting, and the three tappable cards open
 * CommissionDetailWeb with type 1, 2 or 3.
 */
package com.solronix.business.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.solronix.business.R;
import com.solronix.business.YMengApp;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.common.AmountFormats;
import com.solronix.business.config.ConcernDataStore;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.http.CommissionData;
import com.solronix.business.domain.http.HttpCommissionDataDomain;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.TwoLabelAxisFormatter;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.web.CommissionDetailWeb;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshScrollView;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ConcernCommissionDataFragment extends Fragment {
    /**
     * Application context captured once in onCreate and used by the io-thread fetch to read
     * registration data.
     */
    private Context appContext;
    @Bind(R.id.sv_commission_data)
    PullToRefreshScrollView sv_commission_data;
    @Bind(R.id.tv_refresh_hint)
    TextView tv_refresh_hint;
    @Bind(R.id.ll_data_container)
    LinearLayout ll_data_container;
    @Bind(R.id.ll_detail)
    LinearLayout ll_detail;
    @Bind(R.id.tv_yesterday_data)
    TextView tv_yesterday_data;
    @Bind(R.id.tv_current_data)
    TextView tv_current_data;
    @Bind(R.id.ll_total)
    LinearLayout ll_total;
    @Bind(R.id.tv_total_data)
    TextView tv_total_data;

    @Bind(R.id.bc_total_show)
    BarChart bc_total_show;

    @Bind(R.id.ll_update_time)
    LinearLayout ll_update_time;

    @Bind(R.id.tv_update_time_curr)
    TextView tv_update_time_curr;

    private Typeface numberTypeface;
    /**
     * Latest figures, taken from the cache or the last successful response; null until one of them
     * supplies data, and read by onClick and showBarChart.
     */
    private CommissionData commissionData;

    /**
     * Pattern groups thousands and keeps two decimals, so a raw "1234567" divided by 100 prints
     * 12,345.67.
     */
    private DecimalFormat moneyFormat;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        // Loaded from the assets folder for the three figure TextViews; createFromAsset fails here
        // if the asset is not present.
        numberTypeface = Typeface.createFromAsset(getActivity().getAssets(), "Redocn_2010020316273004.ttf");

        moneyFormat = new DecimalFormat("#,##0.00");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout_ attributes are not resolved
        // against the container.
        View rootView = inflater.inflate(R.layout.fragment_commission_data, null);
        ButterKnife.bind(this, rootView);
        initViews();
        // loadCommissionData runs before initChart, so with cached data the chart receives its
        // data first and its axis and size settings afterwards.
        loadCommissionData();
        initChart(bc_total_show);
        return rootView;
    }

    private void initViews() {
        //初始化 PullToRefreshScrollView
        sv_commission_data.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull always goes to the network, bypassing the cache read done in
                // loadCommissionData.
                requestCommissionData();
            }
        });

        //加载了自定义字体
        tv_yesterday_data.setTypeface(numberTypeface);
        tv_current_data.setTypeface(numberTypeface);
        tv_total_data.setTypeface(numberTypeface);


        //初始化控件高度
        ViewGroup.LayoutParams detailParams = ll_detail.getLayoutParams();
        // Both cards take two fifths of the screen width as their height; a 1080 px wide screen
        // gives 432 px after integer division.
        detailParams.height = (DisplayUtils.screenWidth * 2) / 5;
        ll_detail.setLayoutParams(detailParams);

        ViewGroup.LayoutParams totalParams = ll_total.getLayoutParams();
        totalParams.height = (DisplayUtils.screenWidth * 2) / 5;
        ll_total.setLayoutParams(totalParams);
    }

    private void initChart(BarChart chart) {
        LinearLayout.LayoutParams chartParams = (LinearLayout.LayoutParams) chart.getLayoutParams();
        // Chart height is three tenths of the screen width, e.g. 1080 px gives 324 px.
        chartParams.height = (DisplayUtils.screenWidth * 3) / 10;

        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);
        chart.setDescription("");
        chart.setMaxVisibleValueCount(4);
        // Display only: pinch zoom, double-tap zoom, axis scaling and touch are all turned off.
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setDoubleTapToZoomEnabled(false);


        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);

        chart.setTouchEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.a(false);
        xAxis.b(2);
        xAxis.a(Color.parseColor("#666666"));

        // Formatter built from two label strings for the left axis, which is also forced to show
        // exactly two labels.
        TwoLabelAxisFormatter formatter = new TwoLabelAxisFormatter("类型", "金额");
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setLabelCount(2, true);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.c(15f);
        leftAxis.a(formatter);
        leftAxis.a(false);
        leftAxis.b(5f);
        leftAxis.a(Color.parseColor("#666666"));

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.b(false);

        chart.getLegend().b(false);
        chart.a(2500);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        //只有在第一次时才自动获取，之后通过下拉重新获取数据
        if(!hidden){
            sv_commission_data.resetRefreshState();
            loadCommissionData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sv_commission_data.resetRefreshState();
    }

    @OnClick({R.id.rl_yesterday, R.id.rl_current,R.id.ll_total})
    public void onClick(View v){
        switch (v.getId()){
            // All three cards compute depType the same way and differ only in the type extra:
            // rl_yesterday sends 1, rl_current 2, ll_total 3.
            case R.id.rl_yesterday:
                if (commissionData.getFlag() != null) {
                    // depType inverts the flag: flag "1" gives "0", any other non-null flag such
                    // as "2" gives "1"; with a null flag the tap does nothing.
                    String depType = TextUtils.equals(commissionData.getFlag(), "1") ? "0" : "1";
                    Intent pdWebIntent = new Intent(getActivity(), CommissionDetailWeb.class);
                    pdWebIntent.putExtra("depType", depType);
                    pdWebIntent.putExtra("type", "1");
                    startActivity(pdWebIntent);
                }
                break;
            case R.id.rl_current:
                if (commissionData.getFlag() != null) {
                    String depType = TextUtils.equals(commissionData.getFlag(), "1") ? "0" : "1";
                    Intent pdWebIntent = new Intent(getActivity(), CommissionDetailWeb.class);
                    pdWebIntent.putExtra("depType", depType);
                    pdWebIntent.putExtra("type", "2");
                    startActivity(pdWebIntent);
                }
                break;
            case R.id.ll_total:
                if (commissionData.getFlag() != null) {
                    String depType = TextUtils.equals(commissionData.getFlag(), "1") ? "0" : "1";
                    Intent pdWebIntent = new Intent(getActivity(), CommissionDetailWeb.class);
                    pdWebIntent.putExtra("depType", depType);
                    pdWebIntent.putExtra("type", "3");
                    startActivity(pdWebIntent);
                }
                break;
        }
    }


    /**
     * 加载页面显示数据
     */
    private void loadCommissionData() {
        // The cache is kept per user id; without registration info commissionData keeps whatever
        // it already held.
        RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
        if (info != null) {
            commissionData = ConcernDataStore.getInstance(YMengApp.getAppContext(), info.getUserId()).getCommission();
        }

        // No data yet: hide the figures and update time, show the hint, and fetch; the hint stays
        // until a 200 response carrying data reaches showData.
        if (commissionData == null) {
            tv_refresh_hint.setVisibility(View.VISIBLE);
            ll_data_container.setVisibility(View.GONE);
            ll_update_time.setVisibility(View.GONE);

            //还没有从网络获取到数据，需要手动触发刷新
            requestCommissionData();
        } else {
            showData(commissionData);
        }
    }

    private void requestCommissionData() {
        // subscribeOn moves this call, including the HttpApi request, onto the io scheduler, and
        // observeOn brings the result back to the main thread for the view updates below.
        Observable.create(new Observable.OnSubscribe<HttpCommissionDataDomain>() {
            @Override
            public void call(Subscriber<? super HttpCommissionDataDomain> subscriber) {
                RegistrationInfo info = RegistrationStore.getInfo(appContext);
                // Missing registration info or an empty token ends the stream through onError,
                // which the error action turns into a failed refresh.
                if(info == null) {
                    subscriber.onError(null);
                    return;
                }
                final long currentTime = System.currentTimeMillis();
                // The token is generated from the same timestamp that is sent alongside it as a
                // decimal string of milliseconds.
                final String token = info.generateToken(currentTime);
                if(TextUtils.isEmpty(token)) {
                    subscriber.onError(null);
                    return;
                }
                HttpCommissionDataDomain commissionDataDomain = HttpApi.getBrokerageData(token, currentTime + "");
                subscriber.onNext(commissionDataDomain);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<HttpCommissionDataDomain>() {
              @Override
              public void call(HttpCommissionDataDomain commissionDataDomain) {
                  // Results can arrive after the user leaves; with no activity or a finishing one,
                  // the handler returns before touching any view.
                  if (getActivity() == null || getActivity().isFinishing()) {
                      return;
                  }
                  // A null domain fails the refresh without a toast, 401 goes to re-login, and any
                  // other non-200 code fails it and shows the mapped message.
                  if (commissionDataDomain == null) {
                      handleError(null);
                  } else if(commissionDataDomain.code == 200){
                      handleResponse(commissionDataDomain);
                  } else if(commissionDataDomain.code == 401) {
                      handleUnauthorized(commissionDataDomain);
                  } else {
                      handleError(commissionDataDomain);
                  }
              }
          },
          new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                  if (getActivity() == null || getActivity().isFinishing()) {
                      return;
                  }
                  finishRefreshingFailed();
              }
          });
    }
    private void handleResponse(HttpCommissionDataDomain commissionDataDomain) {
        // The refresh is marked succeeded on any 200, even when getData() is null, in which case
        // the previous figures stay on screen.
        finishRefreshing();
        if (commissionDataDomain.getData() != null) {
            commissionData = commissionDataDomain.getData();
            showData(commissionData);
        }
    }
    private void handleUnauthorized(HttpCommissionDataDomain domain) {
        finishRefreshingFailed();
        // The toast text comes from ErrorMessages, looked up by the response code with the server
        // message as input.
        new ReLoginTask(getActivity(), false).execute();
        SuperToastFactory.create(getActivity(), ErrorMessages.getInstance().getMessage(domain.code, domain.msg),
                SuperToast.ToastStyle.ERROR, 3500)
                .show();
    }
    private void handleError(@Nullable HttpCommissionDataDomain domain) {
        finishRefreshingFailed();
        if(domain != null){
            SuperToastFactory.create(getActivity(), ErrorMessages.getInstance().getMessage(domain.code, domain.msg),
                    SuperToast.ToastStyle.ERROR, 3500)
                    .show();
        }
    }



    /**
     * 展示数据
     */
    private void showData(@NonNull CommissionData data) {
        // The only place that hides tv_refresh_hint, so the hint disappears only once some data is
        // rendered.
        tv_refresh_hint.setVisibility(View.GONE);
        ll_data_container.setVisibility(View.VISIBLE);
        ll_update_time.setVisibility(View.VISIBLE);


        // Each figure shows 0.00 for an empty string; otherwise the string is parsed as a double
        // and divided by 100, so "12345" shows 123.45.
        if (TextUtils.isEmpty(data.getYesterdayAddBrokerage())) {
            tv_yesterday_data.setText(moneyFormat.format(0));
        } else {
            tv_yesterday_data.setText(moneyFormat.format(parseAmount(data.getYesterdayAddBrokerage()) / 100.0));
        }

        if (TextUtils.isEmpty(data.getCurrentMonthAddBrokerage())) {
            tv_current_data.setText(moneyFormat.format(0));
        } else {
            tv_current_data.setText(moneyFormat.format(parseAmount(data.getCurrentMonthAddBrokerage()) / 100.0));
        }

        if (TextUtils.isEmpty(data.getBrokerageTotal())) {
            tv_total_data.setText(moneyFormat.format(0));
            bc_total_show.setVisibility(View.GONE);
        } else {
            // The chart is hidden when the total parses to 0; parseCount uses Integer.valueOf, so
            // a non-integer total such as "5.5" throws NumberFormatException here, while
            // parseAmount accepts it.
            if (parseCount(data.getBrokerageTotal()) == 0) {
                bc_total_show.setVisibility(View.GONE);
            } else {
                bc_total_show.setVisibility(View.VISIBLE);
            }
            tv_total_data.setText(moneyFormat.format(parseAmount(data.getBrokerageTotal()) / 100.0));
        }

        // Every render writes the data back to the per-user cache, including renders that came
        // from that cache.
        RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
        if (info != null) {
            ConcernDataStore.getInstance(YMengApp.getAppContext(), info.getUserId()).saveCommission(data);
        }


        //设置更新时间
        String updateTime = data.getUpdateTime();
        if(!TextUtils.isEmpty(updateTime)){
            try {
                // updateTime is parsed as epoch milliseconds; one day (86400000 ms) is subtracted
                // and " 24:00" appended, so the label shows the end of the day before updateTime.
                // A non-numeric value is caught and printed, leaving the previous text.
                String showDate = AmountFormats.Formats.DateFormats.format
                        (new Date(Long.parseLong(updateTime)-86400000))+" 24:00";
                tv_update_time_curr.setText(showDate);
            }catch (Exception e){
                e.printStackTrace();
            }
            /*开始填充数据*/
            this.showBarChart(bc_total_show);
        }
    }


    private void showBarChart(BarChart chart) {
        List<BarEntry> entries = new ArrayList<>();
        // Reads the field commissionData rather than showData's parameter; both callers pass that
        // same field. Bar indices 0, 1 and 2 follow the order of the three labels below.
        BarEntry entry1 = new BarEntry((float) parseAmount(commissionData.getSettledAccount()) / 100f, 0);
        BarEntry entry2 = new BarEntry((float) parseAmount(commissionData.getOutstandingAmount()) / 100f, 1);
        BarEntry entry3 = new BarEntry((float) parseAmount(commissionData.getLeftFee()) / 100f, 2);
        entry1.a(parseAmount(commissionData.getSettledAccount()) / 100.0);
        entry2.a(parseAmount(commissionData.getOutstandingAmount()) / 100.0);
        entry3.a(parseAmount(commissionData.getLeftFee()) / 100.0);
        entries.add(entry1);
        entries.add(entry2);
        entries.add(entry3);


        List<String> labels = Arrays.asList("已结金额", "待结金额", "可结金额");

        // Bar value labels go through moneyFormat, giving the same two-decimal grouped style as
        // the figures above.
        com.github.mikephil.charting.b.f formatter = new com.github.mikephil.charting.b.f() {
            @Override
            public String a(double value, Entry entry, int dataSetIndex,
                            com.github.mikephil.charting.f.h viewPortHandler) {
                return entry.b() == 0f ? "" : moneyFormat.format(entry.g());
            }
        };

        BarDataSet barDataSet = new BarDataSet(entries, "");
        List<Integer> colors = new ArrayList<>();
        // Three colors for the three bars, applied in entry order.
        colors.add(Color.rgb(56, 181, 235));
        colors.add(Color.rgb(11, 191, 187));
        colors.add(Color.rgb(248, 223, 14));
        barDataSet.setColors(colors);
        barDataSet.a(80f);

        BarData data = new BarData(labels, barDataSet);
        data.a(formatter);

        chart.setData(data);
        chart.a(2500);
    }


    private double parseAmount(String str) {
        // Null or empty gives 0; any other text goes through Double.valueOf, which throws
        // NumberFormatException on non-numeric input such as "abc".
        return str == null || TextUtils.isEmpty(str) ? 0 : Double.valueOf(str);
    }

    private int parseCount(String str) {
        return str == null || TextUtils.isEmpty(str) ? 0 : Integer.valueOf(str);
    }

    /**
     * Scrolls the inner ScrollView to its bottom; posted 425 ms after every refresh ends, whether
     * it succeeded or failed.
     */
    private final Runnable scrollBottomRunnable = new Runnable() {
        @Override
        public void run() {
            sv_commission_data.getRefreshableView().scrollTo(0, sv_commission_data.getRefreshableView().getBottom());
        }
    };

    private void finishRefreshing() {
        sv_commission_data.refreshSucceeded();
        sv_commission_data.getRefreshableView().postDelayed(scrollBottomRunnable, 425);
    }

    private void finishRefreshingFailed() {
        sv_commission_data.refreshFailed();
        sv_commission_data.getRefreshableView().postDelayed(scrollBottomRunnable, 425);
    }

    @Override
    public void onDestroyView() {
        // The removal is wrapped so that any runtime failure here still lets super.onDestroyView
        // run.
        try{
            // Drops the pending delayed scroll before the view goes away.
            sv_commission_data.getRefreshableView().removeCallbacks(scrollBottomRunnable);
        }catch (RuntimeException e){
            e.printStackTrace();
        }
        super.onDestroyView();
    }
}
