/*
 * Shows the signed-in user's personal figures: a recharge amount, a card-sale total with a bar
 * chart of sale counts per face value, the covered month and an update time. On resume it first
 * displays the copy cached per user, then starts a PersonalDataTask; pull-to-refresh starts the
 * same task. The task's result either saves and displays fresh data, starts a re-login on status
 * 401, or shows an error toast. Either way it ends the refresh header and posts a delayed scroll
 * to the bottom. Both Runnables are removed in onDestroyView so they cannot run against a
 * destroyed view.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import com.solronix.business.domain.FaceValue;
import com.solronix.business.domain.PersonalDataDomain;
import com.solronix.business.domain.http.HttpPersonalDataDomain;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.TwoLabelAxisFormatter;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.web.ConcernDetailWeb;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshScrollView;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 个人数据碎片
 */
public class PersonalDataFragment extends Fragment {
    /**
     * Set in onCreate from the hosting activity; the click listeners, task callbacks and toasts
     * use it.
     */
    private Context context;
    private PullToRefreshScrollView refreshLayout;
    private LinearLayout updateTimeLayout, contentLayout;
    private TextView tvRefresh, tvUpdateTime, tvRechargeMonth, tvSaleMonth,
            tvRechargeValue, tvSaleValueCenter, tvSaleUnitCenter,
            tvSaleValueBottom, tvSaleUnitBottom;
    private BarChart saleChart; // 面值分布

    /**
     * Grouping format used only for the card-sale total, so 12345 becomes "12,345" with no
     * decimals.
     */
    private DecimalFormat amountFormat = new DecimalFormat("#,###");
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Nullable
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_data, null);
        //init View
        refreshLayout = (PullToRefreshScrollView) view.findViewById(R.id.fragment_personal_data_ptrsv);
        updateTimeLayout = (LinearLayout) view.findViewById(R.id.fragment_personal_data_update_time_container);
        tvUpdateTime = (TextView) view.findViewById(R.id.fragment_personal_data_update_time);
        tvRechargeMonth = (TextView) view.findViewById(R.id.fragment_personal_data_recharge_mounth);
        tvSaleMonth = (TextView) view.findViewById(R.id.fragment_personal_data_sale_mounth);
        tvRechargeValue = (TextView) view.findViewById(R.id.fragment_personal_data_recharge_value);
        tvSaleValueCenter = (TextView) view.findViewById(R.id.fragment_personal_data_sale_value_center);
        tvSaleUnitCenter = (TextView) view.findViewById(R.id.fragment_personal_data_sale_unit_center);
        tvSaleValueBottom = (TextView) view.findViewById(R.id.fragment_personal_data_sale_value_bottom);
        tvSaleUnitBottom = (TextView) view.findViewById(R.id.fragment_personal_data_sale_unit_bottom);
        tvRefresh = (TextView) view.findViewById(R.id.fragment_personal_data_refresh);
        saleChart = (BarChart) view.findViewById(R.id.fragment_personal_data_chart);
        contentLayout = (LinearLayout) view.findViewById(R.id.fragment_personal_data_ll);

        //内容区高度设为屏幕高度的2/5
        ViewGroup.LayoutParams contentLayoutParams = contentLayout.getLayoutParams();
        // Multiplies before dividing so integer math keeps precision, e.g. a 1920-pixel screen
        // gives 1920 * 2 / 5 = 768.
        contentLayoutParams.height = DisplayUtils.screenHeight * 2/5;
        contentLayout.setLayoutParams(contentLayoutParams);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Redocn_2010020316273004.ttf");
        tvRechargeValue.setTypeface(tf);
        tvSaleValueBottom.setTypeface(tf);
        tvSaleValueCenter.setTypeface(tf);
        // Chart styling is applied once here; fillChart later only swaps the data.
        setupChart(saleChart);

        //充值明细
        view.findViewById(R.id.fragment_personal_data_recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recharge details open the web detail screen with type "6"; the card-sale handler
                // below uses type "1".
                Intent intent = new Intent(context, ConcernDetailWeb.class);
                intent.putExtra("type", "6");
                startActivity(intent);
            }
        });
        //号卡销量明细
        view.findViewById(R.id.fragment_personal_data_sale).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ConcernDetailWeb.class);
                intent.putExtra("type", "1");
                startActivity(intent);
            }
        });

        //刷新
        refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Without a registration there is nothing to sign a request with, so the header is
                // just closed after 3 seconds through scrollRunnable.
                RegistrationInfo info = RegistrationStore.getInfo(context);
                if (info != null) {
                    long now = System.currentTimeMillis();
                    // 生成令牌
                    String token = info.generateToken(now);
                    new PersonalDataTask(token, now + "").execute();
                } else refreshLayout.postDelayed(scrollRunnable, 3000);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh header is started before any data arrives; the task result later closes it.
        refreshLayout.startRefreshing();

        RegistrationInfo info = RegistrationStore.getInfo(context);

        if (info != null) {
            // Cached data is shown first so the screen is filled before the network request
            // returns; a null cache shows the refresh hint instead.
            PersonalDataDomain domain = ConcernDataStore.getInstance(YMengApp.getAppContext(), info.getUserId()).getPersonal();
            showPersonalData(domain);
            long now = System.currentTimeMillis();
            // 生成令牌
            String token = info.generateToken(now);
            new PersonalDataTask(token, now + "").execute();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshLayout.startRefreshing();
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Pending scroll and close callbacks are dropped so they cannot touch the views after
            // they are destroyed; a RuntimeException here is only logged so the base teardown
            // still runs.
            refreshLayout.getRefreshableView().removeCallbacks(scrollBottomRunnable);
            refreshLayout.removeCallbacks(scrollRunnable);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Only closes the refresh header; it is used when no registration exists to make a request.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (refreshLayout != null)
                refreshLayout.refreshComplete();
        }
    };

    /**
     * Scrolls the inner ScrollView to its bottom edge.
     */
    private Runnable scrollBottomRunnable = new Runnable() {
        @Override
        public void run() {
            ScrollView scrollView = refreshLayout.getRefreshableView();
            scrollView.scrollTo(0, scrollView.getBottom());
        }
    };

    /**
     * Success path: closes the header normally, then scrolls to the bottom 425 ms later.
     */
    public void scrollToBottomAfterRefresh() {
        refreshLayout.refreshComplete();
        ScrollView scrollView = refreshLayout.getRefreshableView();
        scrollView.postDelayed(scrollBottomRunnable, 375 + 50);
    }

    /**
     * Failure path: same as scrollToBottomAfterRefresh but marks the header as failed.
     */
    public void scrollToBottomAfterLoad() {
        refreshLayout.refreshFailed();
        ScrollView scrollView = refreshLayout.getRefreshableView();
        scrollView.postDelayed(scrollBottomRunnable, 375 + 50);
    }

    /**
     * Fetches the personal data off the main thread and hands the result to onPersonalDataResult
     * on the main thread.
     */
    private class PersonalDataTask extends BaseAsyncTask<Void, Void, HttpPersonalDataDomain> {
        private String token;
        private String timestamp;

        public PersonalDataTask(String token, String timestamp) {
            this.token = token;
            this.timestamp = timestamp;
        }

        @Override
        protected HttpPersonalDataDomain doInBackground(Void... params) {
            return queryPersonalData(params);
        }

        @Override
        protected void onPostExecute(HttpPersonalDataDomain domain) {
            onPersonalDataResult(domain);
        }

        protected HttpPersonalDataDomain queryPersonalData(Void... params) {
            return HttpApi.getPersonalData(token, timestamp);
        }

        /**
         * Runs the base class's onPostExecute first, then stops when the activity is gone or
         * finishing, or when no registration remains, so no views or stores are touched then.
         * Status 200 closes the header, saves the data under the user id and shows it. Status 401
         * marks the header failed, starts a re-login and shows the mapped error. Any other code
         * only shows the error. A null response only marks the header failed.
         */
        protected void onPersonalDataResult(HttpPersonalDataDomain domain) {
            super.onPostExecute(domain);
            if (getActivity() == null || getActivity().isFinishing()) return;
            RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
            if (info == null) return;
            if (domain != null) {
                /* StatusCode
                 * 401:令牌过期；其他:错误;
                 * 200:表示操作成功
                 */
                if (domain.code == 200) {
                    scrollToBottomAfterRefresh();

                    PersonalDataDomain personalDataDomain = domain.getData();

                    // A 200 with no data payload still closes the header but leaves the current
                    // display unchanged.
                    if (personalDataDomain != null) {
                        tvRefresh.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                        //保存数据
                        ConcernDataStore.getInstance(YMengApp.getAppContext(), info.getUserId()).savePersonal(personalDataDomain);
                        showPersonalData(personalDataDomain);
                    }
                }
                /* 令牌过期，无效 */
                else if (domain.code == 401) {
                    scrollToBottomAfterLoad();

                    // 重新登录
                    new ReLoginTask(context, false).execute(new String[0]);
                    // The message is looked up by status code, with the server's msg passed along;
                    // the toast lasts 3500 ms.
                    SuperToastFactory.create(context, ErrorMessages.getInstance().getMessage(domain.code, domain.msg),
                            SuperToast.ToastStyle.ERROR, 3500).show();
                }
                /*
                 * 其他错误
                 */
                else {
                    scrollToBottomAfterLoad();

                    SuperToastFactory.create(context, ErrorMessages.getInstance().getMessage(domain.code, domain.msg),
                            SuperToast.ToastStyle.ERROR, 3500).show();
                }
            }
            /* 无响应 */
            else {
                scrollToBottomAfterLoad();
            }
        }
    }

    /**
     * A null domain shows only the refresh hint and hides both the content and the update-time
     * row.
     */
    private void showPersonalData(PersonalDataDomain domain) {
        if (domain != null) {
            tvRefresh.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            updateTimeLayout.setVisibility(View.VISIBLE);

            tvRechargeValue.setText(formatAmount(domain.getRechargeAmount()));

            String time = domain.getUpdateTime();
            // The update time is read as epoch milliseconds; an unparsable value leaves lTime at
            // 0, so the epoch start is shown.
            if (time != null && !TextUtils.isEmpty(time)) {
                long lTime = 0;
                try {
                    lTime = Long.parseLong(time);
                } catch (NumberFormatException ne) {
                }
                tvUpdateTime.setText(AmountFormats.Formats.timeFormat.format(new Date(lTime)));
            }

            // A zero total, including a null list, shows the centered number and unit without a
            // chart. Any other total shows the bottom number and draws the chart; that branch is
            // only reached with a non-null list, which fillChart needs.
            int cardSaleInfo = sumFaceValueNums(domain.getCardSaleInfo());
            if (cardSaleInfo == 0) {
                tvSaleValueCenter.setVisibility(View.VISIBLE);
                tvSaleValueBottom.setVisibility(View.GONE);
                tvSaleUnitCenter.setVisibility(View.VISIBLE);
                tvSaleUnitBottom.setVisibility(View.GONE);
                saleChart.setVisibility(View.GONE);
            } else {
                tvSaleValueCenter.setVisibility(View.GONE);
                tvSaleValueBottom.setVisibility(View.VISIBLE);
                tvSaleUnitCenter.setVisibility(View.GONE);
                tvSaleUnitBottom.setVisibility(View.VISIBLE);
                tvSaleValueBottom.setText(amountFormat.format(cardSaleInfo));
                saleChart.setVisibility(View.VISIBLE);
                fillChart(saleChart, domain.getCardSaleInfo());
            }

            if (domain.getCardSaleInfoMonth() != null) {
                // Keeps everything after the first four characters and wraps it as "(…月)"; both
                // month labels get the same text.
                String month = "(" + domain.getCardSaleInfoMonth().substring(4) + "月)";
                tvRechargeMonth.setText(month);
                tvSaleMonth.setText(month);
            }
        } else {
            tvRefresh.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            updateTimeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 格式化金额，保留两位小数
     */
    private String formatAmount(String value) {
        // Empty or null gives "0.00"; otherwise e.g. "1234.5" becomes "1,234.50". A non-numeric
        // string throws NumberFormatException from parseFloat.
        if (value == null || TextUtils.isEmpty(value)) {
            return "0.00";
        }
        DecimalFormat formatter = new DecimalFormat("#,##0.00");
        return formatter.format(Float.parseFloat(value));
    }

    private int parseIntValue(String value) {
        int intValue = 0;
        if (value != null && !TextUtils.isEmpty(value)) {
            // Parses as float and truncates toward zero, so "12.9" gives 12 and "0.5" gives 0;
            // null or empty gives 0.
            intValue = (int) Float.parseFloat(value);
        }
        return intValue;
    }

    /**
     * 过滤有效面值，以数量不为0为判断标准
     */
    private List<FaceValue> filterValidFaceValues(List<FaceValue> faceValues) {
        // Because of truncation, a count such as "0.5" is dropped too. The input list must not be
        // null.
        List<FaceValue> validFaces = new ArrayList<>();
        for (FaceValue faceValue : faceValues) {
            if (!TextUtils.isEmpty(faceValue.getNums()) && parseIntValue(faceValue.getNums()) != 0) {
                validFaces.add(faceValue);
            }
        }
        return validFaces;
    }

    /**
     * Disables every touch, zoom and scale gesture, so the chart is display-only. The left axis
     * labels use TwoLabelAxisFormatter with the face-value and count captions.
     */
    private void setupChart(BarChart chart) {

        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);

        chart.setDescription("");

        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        chart.setMaxVisibleValueCount(60);

        chart.setPinchZoom(false);

        chart.setDrawGridBackground(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setTouchEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.a(XAxis.XAxisPosition.BOTTOM);
        xAxis.a(false);
        xAxis.b(2);
        xAxis.a(Color.parseColor("#666666"));

        String[] mParties = new String[]{"面值(元)", "数量(张)"};
        TwoLabelAxisFormatter custom = new TwoLabelAxisFormatter(mParties[0], mParties[1]);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.a(2, true);
        leftAxis.a(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.c(20f);
        leftAxis.a(custom);
        leftAxis.a(false);
        leftAxis.b(5f);
        leftAxis.a(Color.parseColor("#666666"));

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.b(false);

        chart.getLegend().b(false);

        chart.a(2500);
    }

    private void fillChart(BarChart chart, List<FaceValue> faceValues) {
        List<String> xVals = new ArrayList<>();
        List<BarEntry> yVals1 = new ArrayList<>();
        List<FaceValue> validFaces = filterValidFaceValues(faceValues);
        // index always equals i and gives the bar's x position; bars follow the order of the
        // filtered list.
        for (int i = 0, index = 0; i < validFaces.size(); i++, index++) {
            FaceValue stat = validFaces.get(i);
            // The face "other" is labelled 其它; any other face is shown as its truncated integer,
            // so "50.0" becomes "50".
            if (TextUtils.equals("other", stat.getFace())) {
                xVals.add("其它");
            } else xVals.add(parseIntValue(stat.getFace()) + "");
            yVals1.add(new BarEntry(parseIntValue(stat.getNums()), index));
        }
        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        // The argument drops by 5 for each bar, e.g. 4 valid faces give 100 - 4 * 5 = 80.
        set1.a(100f - validFaces.size() * 5);
        set1.a(new int[]{
                Color.rgb(121, 224, 70), Color.rgb(244, 132, 25),
                Color.rgb(76, 173, 225), Color.rgb(179, 73, 114)
        });

        List<com.github.mikephil.charting.d.b.a_2> dataSets = new ArrayList<>();
        dataSets.add(set1);

        // Bar value labels are truncated to whole numbers, e.g. 12.0 shows as "12".
        com.github.mikephil.charting.b.f formatter = new com.github.mikephil.charting.b.f() {

            @Override
            public String a(double value, Entry entry,
                            int dataSetIndex, com.github.mikephil.charting.f.h viewPortHandler) {
                return ((int) value) + "";
            }
        };
        BarData data = new BarData(xVals, dataSets);
        data.a(10f);
        data.a(formatter);
        data.b(Color.parseColor("#424242"));
        chart.setData(data);
        chart.a(2500);
    }

    /**
     * Adds up the truncated counts, so "3" and "2.7" give 5; a null list gives 0.
     */
    private int sumFaceValueNums(List<FaceValue> faceValues) {
        int sum = 0;
        if (faceValues != null) {
            for (FaceValue f : faceValues) {
                sum += parseIntValue(f.getNums());
            }
        }
        return sum;
    }
}
