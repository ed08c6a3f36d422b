/*
 * Shows a two-column grid of six card-stock summary cards, backed by a stock record cached per
 * user and refreshed by a signed HTTP request. onCreate loads the cached record and a filter flag.
 * onCreateView builds the grid and either shows the cached data or starts a fetch, and
 * pull-to-refresh or becoming visible again repeats that choice. CardStockTask writes the response
 * into the shared cardStock and flagEnabled fields, saves both and asks the adapter to rebind; the
 * adapter reads those same fields to show each card as a plain number, a two-slice pie chart or a
 * go-to-detail placeholder, and tapping a card opens a web detail screen with a type code.
 */
package com.solronix.business.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.b.f;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.k;
import com.github.mikephil.charting.data.l;
import com.github.mikephil.charting.f.h;
import com.solronix.business.R;
import com.solronix.business.YMengApp;
import com.solronix.business.config.ConcernDataStore;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.config.UserCustomization;
import com.solronix.business.domain.CardStockDomain;
import com.solronix.business.domain.http.HttpCardStockDomain;
import com.solronix.business.common.AmountFormats;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.web.ConcernDetailWeb;
import com.solronix.business.widget.DividerDecoration;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshScrollView;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class CardStockFragment extends Fragment {
    /**
     * The pull-to-refresh wrapper. Its inner ScrollView is where the delayed scroll is posted and
     * where onDestroyView removes it.
     */
    private PullToRefreshScrollView scrollRefreshLayout;
    private CardStockAdapter adapter;
    private TextView updateTimeView, refreshHintView;


    /**
     * Stays null until loadRegistrationInfo finds a cached record or a 200 response brings data.
     * While it is null the adapter keeps its list empty and the refresh hint is shown.
     */
    private CardStockDomain cardStock;

    /**
     * Captured in onCreate and used for the request, the relogin task, the toasts and the detail
     * intents.
     */
    private Context activity;

    private RecyclerView recyclerView;
    private LinearLayout lastUpdateContainer;
    /**
     * Follows the server's flag, where only "1" means true, and is persisted through
     * UserCustomization. When true, every card except titles[0] shows the go-detail placeholder
     * instead of figures.
     */
    private boolean flagEnabled;

    /**
     * Scrolls the inner ScrollView to a y equal to its own getBottom() coordinate. It is kept in
     * one final field so that the same instance can be posted and later removed in onDestroyView.
     */
    private final Runnable scrollToBottomRunnable = new Runnable() {
        @Override
        public void run() {
            ((ScrollView) scrollRefreshLayout.getRefreshableView())
                    .scrollTo(0, ((ScrollView) scrollRefreshLayout.getRefreshableView())
                            .getBottom());
        }
    };

    /**
     * The order of these six labels fixes each card's grid position. onBindViewHolder picks a
     * card's content and its detail type, "11" to "16", by comparing the bound label with each
     * index.
     */
    private String[] titles = new String[]{"总进卡数", "总发卡数", "总预占数", "待售数", "总开卡数",
            "总退网数"};
    /**
     * Labels handed to the adapter, which copies them into its own list only when cardStock is
     * present.
     */
    private List<String> items = new ArrayList<String>();


    /**
     * onCreate runs before onCreateView, so the labels and the cached stock are both ready when
     * the adapter's constructor checks cardStock.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

//        数据初始化
        fillTitles();

        loadRegistrationInfo();
    }

    /**
     * Reloads flagEnabled from UserCustomization. When a registration exists, it replaces
     * cardStock with the record cached under that user id; with no registration, cardStock keeps
     * its previous value.
     */
    private void loadRegistrationInfo() {
        flagEnabled = UserCustomization.isFilter();

        RegistrationInfo registration = RegistrationStore.getInfo(YMengApp.getAppContext());
        if (registration != null) {
            ConcernDataStore dataStore = ConcernDataStore.getInstance(YMengApp.getAppContext(),
                    registration.getUserId());
            cardStock = dataStore.getStock();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with a null parent, so the root view is not attached to any container here.
        View view = inflater.inflate(R.layout.fragment_card_stock, null);
        scrollRefreshLayout = (PullToRefreshScrollView) view.findViewById(R.id.ptrsv_card_stock);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_concern);
        refreshHintView = (TextView) view.findViewById(R.id.tv_refresh);
        lastUpdateContainer = (LinearLayout) view.findViewById(R
                .id.ll_my_concern_last_update_time_container);
        updateTimeView = (TextView) view.findViewById(R.id.tv_update_time);

        recyclerView.setHasFixedSize(true);
        // Two columns, so the six labels fill three rows, which matches the height the adapter
        // sets.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));

        // The adapter constructor reads refreshHintView, lastUpdateContainer and recyclerView, so
        // the lookups above must run before this line.
        adapter = new CardStockAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);

        scrollRefreshLayout.setOnRefreshListener(new PullToRefreshBase
                .OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                fetchCardStock();
            }
        });

        // With no cached record a request starts at once, and the grid stays empty with the
        // refresh hint until the task returns.
        if (cardStock == null) {
            fetchCardStock();
        } else {
            String updateTime = cardStock.getUpdateTime();
            if (updateTime != null && !TextUtils.isEmpty(updateTime)) {
                long time = 0;

                try {
                    // The update time is read as epoch milliseconds and one day (86,400,000 ms) is
                    // taken off. A value falling on the 10th therefore shows the 9th's date
                    // followed by a fixed "24:00". Non-numeric text leaves time at 0, so the date
                    // of epoch millisecond 0 is formatted.
                    time = Long.parseLong(updateTime) - 24 * 60 * 60 * 1000;
                } catch (NumberFormatException e) {
                }

                String timeText = AmountFormats.Formats.DateFormats.format(new Date(time)) + " " +
                        "24:00";
                updateTimeView.setText(timeText);
            }
            // Rebinds so that the cards reflect the cached record and the current flagEnabled.
            adapter.refreshItems(items);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        scrollRefreshLayout.k();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Runs only when the fragment becomes visible again. It reloads the flag and the cache,
        // which CardStockTask may have rewritten or which may now belong to another user id, then
        // repeats onCreateView's choice between fetching and displaying.
        if (!hidden) {
            scrollRefreshLayout.k();
            loadRegistrationInfo();

            if (cardStock == null) {
                fetchCardStock();
            } else {
                String updateTime = cardStock.getUpdateTime();
                if (updateTime != null && !TextUtils.isEmpty(updateTime)) {
                    long time = 0;

                    try {
                        time = Long.parseLong(updateTime) - 24 * 60 * 60 * 1000;
                    } catch (NumberFormatException e) {
                    }

                    String timeText = AmountFormats.Formats.DateFormats.format(new Date(time)) + " " +
                            "24:00";
                    updateTimeView.setText(timeText);
                }
                adapter.refreshItems(items);
            }
        }
    }

    /**
     * Signs the request with a token built from the current millisecond time, and sends that same
     * time as the timestamp so both describe one moment. Nothing is sent when there is no
     * registration or the token is empty.
     */
    private void fetchCardStock() {
        RegistrationInfo registration = RegistrationStore.getInfo(activity);
        if (registration != null) {
            final long now = System.currentTimeMillis();
            final String token = registration.generateToken(now);

            if (!TextUtils.isEmpty(token)) {
                new CardStockTask(token, String.valueOf(now)).execute();
            }
        }
    }


    /**
     * Fetches the summary in doInBackground and passes the result to handleResult. As an inner
     * class it reads and writes the fragment's fields directly.
     */
    private class CardStockTask extends BaseAsyncTask<Void, Void, HttpCardStockDomain> {
        /**
         * The token from fetchCardStock, sent together with timestamp to
         * HttpApi.getCardStockSummary.
         */
        private String signature;
        private String timestamp;

        @Override
        protected HttpCardStockDomain doInBackground(Void... params) {
            return requestCardStock(params);
        }

        @Override
        protected void onPostExecute(HttpCardStockDomain result) {
            handleResult(result);
        }

        public CardStockTask(String signature, String timestamp) {
            this.signature = signature;
            this.timestamp = timestamp;
        }

        protected HttpCardStockDomain requestCardStock(Void... params) {
            return HttpApi.getCardStockSummary(signature, timestamp);
        }

        /**
         * Code 200 completes the refresh even when data is null; only non-null data updates the
         * flag, cardStock, the per-user cache and the update time. Code 401 fails the refresh,
         * starts ReLoginTask and toasts the mapped message. Any other code fails the refresh and
         * toasts, and a null result fails it without a toast.
         */
        protected void handleResult(HttpCardStockDomain result) {
            // onPostExecute is overridden to delegate here, so the base class's onPostExecute is
            // invoked from this point instead.
            super.onPostExecute(result);
            // With no live activity, or with no registration just below, the method returns before
            // touching any view or store.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            RegistrationInfo registration = RegistrationStore.getInfo(YMengApp.getAppContext());
            if (registration == null) {
                return;
            }

            if (result != null) {
                if (result.code == 200) {
                    scrollToBottomAfterRefresh();

                    if (result.getData() != null) {
                        // Only the exact string "1" enables the filter; null, empty or any other
                        // value disables it. The choice is persisted, so later
                        // loadRegistrationInfo calls read it back.
                        flagEnabled = !TextUtils.isEmpty(result.getFlag()) && TextUtils.equals
                                (result.getFlag(), "1");
                        UserCustomization.saveFilter(flagEnabled);

                        cardStock = result.getData();
                        // cardStock must be assigned before this call, because refreshItems
                        // decides visibility and content from it.
                        adapter.refreshItems(items);

                        ConcernDataStore dataStore = ConcernDataStore.getInstance(YMengApp
                                        .getAppContext(),
                                registration.getUserId());
                        // Saved under the current user id, which is where loadRegistrationInfo
                        // reads it back.
                        dataStore.saveStock(cardStock);

                        String updateTime = cardStock.getUpdateTime();
                        if (updateTime != null && !TextUtils.isEmpty(updateTime)) {
                            long time = 0;

                            try {
                                time = Long.parseLong(updateTime) - 24 * 60 * 60 * 1000;
                            } catch (NumberFormatException e) {
                            }

                            String timeText = AmountFormats.Formats.DateFormats.format(new
                                    Date(time)) + " " +
                                    "24:00";
                            updateTimeView.setText(timeText);
                        }
                    }
                } else if (result.code == 401) {
                    onRefreshFailed();

                    new ReLoginTask(activity, false).execute();

                    SuperToastFactory.create(activity,
                            ErrorMessages.getInstance().getMessage(result.code, result.msg),
                            SuperToast.a_2.f, 3500).show();
                } else {
                    onRefreshFailed();

                    SuperToastFactory.create(activity,
                            ErrorMessages.getInstance().getMessage(result.code, result.msg),
                            SuperToast.a_2.f, 3500).show();
                }
            } else {
                onRefreshFailed();
            }
        }
    }


    /**
     * Ends the pull-to-refresh state, then posts scrollToBottomRunnable on the inner ScrollView
     * with a 25 * 17 = 425 ms delay.
     */
    public void scrollToBottomAfterRefresh() {
        scrollRefreshLayout.onRefreshComplete();
        ((ScrollView) scrollRefreshLayout.getRefreshableView()).postDelayed(
                scrollToBottomRunnable, 25 * 17);
    }


    /**
     * Posts the same delayed scroll as scrollToBottomAfterRefresh, but reports the refresh to the
     * widget as failed.
     */
    public void onRefreshFailed() {
        scrollRefreshLayout.onRefreshFailed();
        ((ScrollView) scrollRefreshLayout.getRefreshableView()).postDelayed(
                scrollToBottomRunnable, 25 * 17);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        try {
            // This drops the delayed scroll runnables posted by scrollToBottomAfterRefresh and
            // onRefreshFailed so they do not run after the view is gone, leaving other views'
            // pending work untouched.
            ((ScrollView) scrollRefreshLayout.getRefreshableView())
                    .removeCallbacks(scrollToBottomRunnable);
        } catch (RuntimeException e) {
            // A failure here is only printed, so super.onDestroyView below still runs.
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Clears the list first so that a second call does not duplicate entries, then copies the six
     * titles in index order.
     */
    private void fillTitles() {
        items.clear();

        items.add(titles[0]);
        items.add(titles[1]);
        items.add(titles[2]);
        items.add(titles[3]);
        items.add(titles[4]);
        items.add(titles[5]);
    }

    /**
     * Adds the two truncated counts; for example "3" and "4.5" give 3 + 4 = 7.
     */
    private int sumCounts(String a, String b) {
        return parseCount(a) + parseCount(b);
    }

    /**
     * Null or empty gives 0. Other text is parsed as a float and cast to int, which truncates
     * toward zero, so "12.9" gives 12 and "-0.5" gives 0. Text that is not a number makes
     * Float.parseFloat throw NumberFormatException.
     */
    private int parseCount(String a) {
        int v = 0;
        if (a != null && !TextUtils.isEmpty(a)) {
            v = (int) Float.parseFloat(a);
        }

        return v;
    }

    /**
     * Runs once for each view holder, so binding only has to supply data. The layout params are
     * cast to RelativeLayout.LayoutParams, so the chart's parent must be a RelativeLayout or a
     * ClassCastException is thrown.
     */
    private void styleChart(PieChart pieChart) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pieChart
                .getLayoutParams();
        // The chart is half the screen width wide and a quarter of it high; a 1080-pixel screen
        // gives 540 by 270.
        layoutParams.height = DisplayUtils.screenWidth / 4;
        layoutParams.width = DisplayUtils.screenWidth / 2;
        pieChart.setLayoutParams(layoutParams);

        pieChart.setUsePercentValues(true);
        pieChart.setDescription("");

        pieChart.b(5f, 10f, 5f, 5f);

        pieChart.setDragDecelerationFrictionCoef(0.95f);

        pieChart.setDrawHoleEnabled(true);

        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);

        // The transparent ring, at 61, is set slightly wider than the hole, at 58; both are
        // percentages of the chart radius.
        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(61f);

        pieChart.setDrawCenterText(true);

        pieChart.setDrawSliceText(false);

        pieChart.setRotationAngle(315);
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);

        pieChart.setTouchEnabled(false);

        // 触发模型内置的动画
        pieChart.a(1400, Easing.EasingOption.EaseInOutQuad);

        Legend lengend = pieChart.getLegend();
        lengend.a(Legend.LegendPosition.LEFT_OF_CHART);
        lengend.c(7f);
        lengend.d(0f);
        lengend.a(0f);
        lengend.b(8f);
        lengend.a(Color.parseColor("#666666"));
    }

    /**
     * Builds a two-slice data set, slice 0 from a and slice 1 from b, each run through parseCount.
     * The labels depend on type: 3 selects one label pair and every other type the other. The
     * colours also depend on type, and the result replaces the chart's data.
     */
    private void bindPieData(PieChart pieChart, String a, String b, int type) {
        ArrayList<Entry> yVals = new ArrayList<Entry>();
        yVals.add(new Entry(parseCount(a), 0));
        yVals.add(new Entry(parseCount(b), 1));

        List<String> xVals = null;
        if (type == 3) {
            xVals = Arrays.asList("成卡号", "激活卡号");
        } else {
            xVals = Arrays.asList("本公司", "下级公司");
        }

        // The override returns an empty string when entry.b() equals 0f, and otherwise that number
        // cast to int, so 37.6 is shown as "37".
        f valueFormatter = new f() {
            @Override
            public String a(double value, Entry entry, int dataSetIndex,
                                               h viewPortHandler) {
                return (entry.b() == 0f ? "" : "" + (int) (entry.b()));
            }
        };

        l dataSet = new l(yVals, "");
        dataSet.a(2f);
        dataSet.c(5f);

        ArrayList<Integer> colors = new ArrayList<Integer>();

        // Types 1 to 4 each map to a fixed pair of RGB colours, one for each slice. Any other type
        // falls through to the type 4 pair.
        switch (type) {
            case 1:
                colors.add(Color.rgb(255, 173, 100));
                colors.add(Color.rgb(248, 222, 15));
                break;
            case 2:
                colors.add(Color.rgb(16, 193, 187));
                colors.add(Color.rgb(244, 130, 34));
                break;
            case 3:
                colors.add(Color.rgb(255, 173, 100));
                colors.add(Color.rgb(192, 143, 214));
                break;
            case 4:
            default:
                colors.add(Color.rgb(184, 128, 215));
                colors.add(Color.rgb(111, 207, 56));
                break;
        }

        dataSet.a(colors);
        dataSet.a(YAxis.AxisDependency.RIGHT);

        k data = new k(xVals, dataSet);
        data.a(valueFormatter);
        data.a(11f);
        data.b(Color.parseColor("#424242"));

        pieChart.setData(data);

        // undo all highlights
        pieChart.a((com.github.mikephil.charting.c.d[]) null);
    }


    /**
     * Keeps its own copy of the labels, filled according to the fragment's cardStock. It binds
     * each card by reading the fragment's cardStock, flagEnabled and titles directly.
     */
    private class CardStockAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        /**
         * A single Intent field shared by every card's click handler; each click replaces it with
         * a new Intent before starting it.
         */
        private Intent intent;
        /**
         * Filled only while cardStock is non-null, so with no record getItemCount returns 0 and no
         * card is drawn.
         */
        List<String> items = new ArrayList<String>();
        /**
         * Each row is two fifths of the screen width, for example 432 pixels on a 1080-pixel
         * screen.
         */
        private int itemHeight = DisplayUtils.screenWidth * 2 / 5;
        /**
         * The starting height, compared with itemHeight in onBindViewHolder to choose text sizes.
         */
        private int defaultItemHeight = itemHeight;

        /**
         * Groups thousands, so 1234567 becomes "1,234,567" in a locale whose grouping separator is
         * a comma.
         */
        DecimalFormat numberFormat = new DecimalFormat("#,###");

        /**
         * Applies the same visibility and height logic as refreshItems, once at creation and
         * without notifying.
         */
        public CardStockAdapter(Context context, List<String> items) {
            inflater = LayoutInflater.from(context);

            if (cardStock != null) {
                this.items.addAll(items);
                refreshHintView.setVisibility(View.GONE);
                lastUpdateContainer.setVisibility(View.VISIBLE);
            } else {
                refreshHintView.setVisibility(View.VISIBLE);
                lastUpdateContainer.setVisibility(View.GONE);
            }

            ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
            // The row count is the item count halved and rounded up: 6 or 5 items give 3 rows, and
            // 0 items give a height of 0.
            lp.height = (this.items.size() / 2 + this.items.size() % 2) * itemHeight;
            recyclerView.setLayoutParams(lp);
        }

        /**
         * Copies the given labels (the fragment passes its items) only when cardStock is non-null.
         * It then switches the hint and update-time views to match, resizes the grid and notifies,
         * so every card rebinds.
         */
        private void refreshItems(List<String> items) {
            this.items.clear();

            if (cardStock != null) {
                this.items.addAll(items);
                refreshHintView.setVisibility(View.GONE);
                lastUpdateContainer.setVisibility(View.VISIBLE);
            } else {
                refreshHintView.setVisibility(View.VISIBLE);
                lastUpdateContainer.setVisibility(View.GONE);
            }

            ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
            lp.height = (this.items.size() / 2 + this.items.size() % 2) * itemHeight;
            recyclerView.setLayoutParams(lp);

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // onCreateViewHolder creates only ItemViewHolder instances, so this check holds for
            // every holder bound here.
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;

                RecyclerView.LayoutParams itemLayoutParams =
                        (RecyclerView.LayoutParams) itemHolder.itemView.getLayoutParams();

                // The fixed row height is set again on every bind.
                itemLayoutParams.height = itemHeight;
                itemHolder.itemView.setLayoutParams(itemLayoutParams);


                // The label decides which branch below runs. A label that matches no title leaves
                // the views as the recycled holder last had them.
                String type = items.get(position);

                itemHolder.typeText.setText(type);
                itemHolder.goDetailTypeText.setText(type);

                // The first card ignores flagEnabled and always shows the plain purchases count,
                // or "0" when there is no record.
                if (titles[0].equals(type)) {
                    itemHolder.rootLayout.setVisibility(View.VISIBLE);
                    itemHolder.goDetailLayout.setVisibility(View.GONE);

                    itemHolder.pieChart.setVisibility(View.GONE);
                    itemHolder.bottomLayout.setVisibility(View.GONE);

                    itemHolder.centerLayout.setVisibility(View.VISIBLE);
                    if (cardStock == null) {
                        itemHolder.secondaryValueText.setText("0");
                    } else {
                        itemHolder.secondaryValueText.setText(numberFormat.format(parseCount
                                (cardStock.getPurchases())));
                    }


                    // Each branch installs a click listener that opens ConcernDetailWeb with its
                    // own "type" extra, replacing any listener left by an earlier binding of this
                    // holder.
                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            intent = new Intent(activity, ConcernDetailWeb.class);
                            intent.putExtra("type", "11");
                            startActivity(intent);
                        }
                    });
                } else if (titles[1].equals(type)) {
                    // With the flag set, the shipments card shows the go-detail view with the
                    // centre hint and no example image; otherwise it shows the plain shipments
                    // count.
                    if (flagEnabled) {
                        itemHolder.rootLayout.setVisibility(View.GONE);
                        itemHolder.goDetailLayout.setVisibility(View.VISIBLE);
                        itemHolder.goDetailCenterHint.setVisibility(View.VISIBLE);
                        itemHolder.goDetailBottomHint.setVisibility(View.GONE);

                        itemHolder.exampleImage.setVisibility(View.GONE);
                    } else {
                        itemHolder.rootLayout.setVisibility(View.VISIBLE);
                        itemHolder.goDetailLayout.setVisibility(View.GONE);

                        itemHolder.pieChart.setVisibility(View.GONE);
                        itemHolder.bottomLayout.setVisibility(View.GONE);

                        itemHolder.centerLayout.setVisibility(View.VISIBLE);
                        if (cardStock == null) {
                            itemHolder.secondaryValueText.setText("0");
                        } else {
                            itemHolder.secondaryValueText.setText(numberFormat.format
                                    (parseCount(cardStock
                                            .getShipments())));
                        }
                    }


                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            intent = new Intent(activity, ConcernDetailWeb.class);
                            intent.putExtra("type", "12");
                            startActivity(intent);
                        }
                    });
                } else if (titles[2].equals(type)) {
                    // With the flag set, this card and the next three show the go-detail view with
                    // the bottom hint and a card-specific example drawable.
                    if (flagEnabled) {
                        itemHolder.rootLayout.setVisibility(View.GONE);
                        itemHolder.goDetailLayout.setVisibility(View.VISIBLE);
                        itemHolder.goDetailCenterHint.setVisibility(View.GONE);
                        itemHolder.goDetailBottomHint.setVisibility(View.VISIBLE);

                        itemHolder.exampleImage.setVisibility(View.VISIBLE);
                        itemHolder.exampleImage.setImageResource(R.drawable.concern_example_01);
                    } else {
                        itemHolder.rootLayout.setVisibility(View.VISIBLE);
                        itemHolder.goDetailLayout.setVisibility(View.GONE);

                        if (cardStock == null) {
                            itemHolder.secondaryValueText.setText("0");
                            itemHolder.pieChart.setVisibility(View.GONE);
                            itemHolder.bottomLayout.setVisibility(View.GONE);

                            itemHolder.centerLayout.setVisibility(View.VISIBLE);
                        } else {
                            // Adds the own and sub counts. A total of 0, for example from "0" and
                            // "", shows a plain "0" instead of an empty chart. A positive total,
                            // for example 120 + 30 = 150, shows 150 above a pie with slices of 120
                            // and 30 in colour pair 1.
                            int value = sumCounts(cardStock.getOccupyNums(), cardStock
                                    .getSubOccupyNums());

                            if (value == 0) {
                                itemHolder.secondaryValueText.setText("0");
                                itemHolder.pieChart.setVisibility(View.GONE);
                                itemHolder.bottomLayout.setVisibility(View.GONE);

                                itemHolder.centerLayout.setVisibility(View.VISIBLE);
                            } else {
                                itemHolder.pieChart.setVisibility(View.VISIBLE);
                                itemHolder.bottomLayout.setVisibility(View.VISIBLE);

                                itemHolder.centerLayout.setVisibility(View.GONE);
                                itemHolder.valueText.setText(numberFormat.format(value));

                                bindPieData(itemHolder.pieChart, cardStock.getOccupyNums(),
                                        cardStock.getSubOccupyNums(), 1);
                            }
                        }
                    }

                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            intent = new Intent(activity, ConcernDetailWeb.class);
                            intent.putExtra("type", "13");
                            startActivity(intent);
                        }
                    });
                } else if (titles[3].equals(type)) {
                    if (flagEnabled) {
                        itemHolder.rootLayout.setVisibility(View.GONE);
                        itemHolder.goDetailLayout.setVisibility(View.VISIBLE);
                        itemHolder.goDetailCenterHint.setVisibility(View.GONE);
                        itemHolder.goDetailBottomHint.setVisibility(View.VISIBLE);

                        itemHolder.exampleImage.setVisibility(View.VISIBLE);
                        itemHolder.exampleImage.setImageResource(R.drawable.concern_example_02);
                    } else {
                        itemHolder.rootLayout.setVisibility(View.VISIBLE);
                        itemHolder.goDetailLayout.setVisibility(View.GONE);

                        if (cardStock == null) {
                            itemHolder.secondaryValueText.setText("0");
                            itemHolder.pieChart.setVisibility(View.GONE);
                            itemHolder.bottomLayout.setVisibility(View.GONE);

                            itemHolder.centerLayout.setVisibility(View.VISIBLE);
                        } else {
                            // Follows the same pattern as the card above, using the for-sale
                            // counts and colour pair 2.
                            int value = sumCounts(cardStock.getForsaleNums(), cardStock
                                    .getSubForsaleNums());

                            if (value == 0) {
                                itemHolder.secondaryValueText.setText("0");
                                itemHolder.pieChart.setVisibility(View.GONE);
                                itemHolder.bottomLayout.setVisibility(View.GONE);

                                itemHolder.centerLayout.setVisibility(View.VISIBLE);
                            } else {
                                itemHolder.pieChart.setVisibility(View.VISIBLE);
                                itemHolder.bottomLayout.setVisibility(View.VISIBLE);

                                itemHolder.centerLayout.setVisibility(View.GONE);
                                itemHolder.valueText.setText(numberFormat.format(value));

                                bindPieData(itemHolder.pieChart, cardStock.getForsaleNums(),
                                        cardStock.getSubForsaleNums(), 2);
                            }
                        }
                    }

                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            intent = new Intent(activity, ConcernDetailWeb.class);
                            intent.putExtra("type", "14");
                            startActivity(intent);
                        }
                    });
                } else if (titles[4].equals(type)) {
                    if (flagEnabled) {
                        itemHolder.rootLayout.setVisibility(View.GONE);
                        itemHolder.goDetailLayout.setVisibility(View.VISIBLE);
                        itemHolder.goDetailCenterHint.setVisibility(View.GONE);
                        itemHolder.goDetailBottomHint.setVisibility(View.VISIBLE);

                        itemHolder.exampleImage.setVisibility(View.VISIBLE);
                        itemHolder.exampleImage.setImageResource(R.drawable.concern_example_03_1);
                    } else {
                        itemHolder.rootLayout.setVisibility(View.VISIBLE);
                        itemHolder.goDetailLayout.setVisibility(View.GONE);

                        if (cardStock == null) {
                            itemHolder.secondaryValueText.setText("0");
                            itemHolder.pieChart.setVisibility(View.GONE);
                            itemHolder.bottomLayout.setVisibility(View.GONE);

                            itemHolder.centerLayout.setVisibility(View.VISIBLE);
                        } else {
                            // The two parts here are the ready and activated card counts, and type
                            // 3 makes bindPieData use the other label pair.
                            int value = sumCounts(cardStock.getReadyCardNums(), cardStock
                                    .getActivateCardNums());

                            if (value == 0) {
                                itemHolder.secondaryValueText.setText("0");
                                itemHolder.pieChart.setVisibility(View.GONE);
                                itemHolder.bottomLayout.setVisibility(View.GONE);

                                itemHolder.centerLayout.setVisibility(View.VISIBLE);
                            } else {
                                itemHolder.pieChart.setVisibility(View.VISIBLE);
                                itemHolder.bottomLayout.setVisibility(View.VISIBLE);

                                itemHolder.centerLayout.setVisibility(View.GONE);
                                itemHolder.valueText.setText(numberFormat.format(value));

                                bindPieData(itemHolder.pieChart, cardStock.getReadyCardNums(),
                                        cardStock.getActivateCardNums(), 3);
                            }
                        }
                    }

                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            intent = new Intent(activity, ConcernDetailWeb.class);
                            intent.putExtra("type", "15");
                            startActivity(intent);
                        }
                    });
                } else if (titles[5].equals(type)) {
                    if (flagEnabled) {
                        itemHolder.rootLayout.setVisibility(View.GONE);
                        itemHolder.goDetailLayout.setVisibility(View.VISIBLE);
                        itemHolder.goDetailCenterHint.setVisibility(View.GONE);
                        itemHolder.goDetailBottomHint.setVisibility(View.VISIBLE);

                        itemHolder.exampleImage.setVisibility(View.VISIBLE);
                        itemHolder.exampleImage.setImageResource(R.drawable.concern_example_04);
                    } else {
                        itemHolder.rootLayout.setVisibility(View.VISIBLE);
                        itemHolder.goDetailLayout.setVisibility(View.GONE);

                        if (cardStock == null) {
                            itemHolder.secondaryValueText.setText("0");
                            itemHolder.pieChart.setVisibility(View.GONE);
                            itemHolder.bottomLayout.setVisibility(View.GONE);

                            itemHolder.centerLayout.setVisibility(View.VISIBLE);
                        } else {
                            // The cancellation counts follow the same pattern, drawn with colour
                            // pair 4.
                            int value = sumCounts(cardStock.getAccountCancellationNums(),
                                    cardStock
                                            .getSubAccountCancellationNums());

                            if (value == 0) {
                                itemHolder.secondaryValueText.setText("0");
                                itemHolder.pieChart.setVisibility(View.GONE);
                                itemHolder.bottomLayout.setVisibility(View.GONE);

                                itemHolder.centerLayout.setVisibility(View.VISIBLE);
                            } else {
                                itemHolder.pieChart.setVisibility(View.VISIBLE);
                                itemHolder.bottomLayout.setVisibility(View.VISIBLE);

                                itemHolder.centerLayout.setVisibility(View.GONE);
                                itemHolder.valueText.setText(numberFormat.format(value));

                                bindPieData(itemHolder.pieChart, cardStock
                                                .getAccountCancellationNums(),
                                        cardStock.getSubAccountCancellationNums(), 4);
                            }
                        }
                    }

                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            intent = new Intent(activity, ConcernDetailWeb.class);
                            intent.putExtra("type", "16");
                            startActivity(intent);
                        }
                    });
                }

                // The smaller text, 11sp and 16sp, is used only while itemHeight is below its
                // starting value; otherwise 13sp and 18sp apply.
                if (itemHeight < defaultItemHeight) {
                    itemHolder.typeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                    itemHolder.valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                } else {
                    itemHolder.typeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                    itemHolder.valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, since the RecyclerView attaches each
            // item itself.
            View v = inflater.inflate(R.layout.fragment_concern_recycler_item, parent, false);
            RecyclerView.ViewHolder holder = new ItemViewHolder(v);
            return holder;
        }

        /**
         * Looks up every sub-view once for each inflated card, so that binding reuses them.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView typeText, valueText, secondaryValueText, goDetailTypeText,
                    goDetailCenterHint, goDetailBottomHint;
            private RelativeLayout rootLayout, bottomLayout, centerLayout, goDetailLayout;
            private PieChart pieChart;

            private ImageView exampleImage;
            private FrameLayout container;

            public ItemViewHolder(View itemView) {
                super(itemView);
                // Each card is half the screen width wide and itemHeight tall, which fills one
                // cell of the two-column grid.
                itemView.setLayoutParams(new RecyclerView.LayoutParams(DisplayUtils.screenWidth /
                        2, itemHeight));

                container = (FrameLayout) itemView.findViewById(R.id.fl_container);
                typeText = (TextView) itemView.findViewById(R.id
                        .fragment_concern_recycler_item_type);
                valueText = (TextView) itemView.findViewById(R.id
                        .fragment_concern_recycler_item_value);
                secondaryValueText = (TextView) itemView.findViewById(R.id
                        .fragment_concern_recycler_item_value1);
                rootLayout = (RelativeLayout) itemView.findViewById(R.id
                        .fragment_concern_recycler_item_rl);
                bottomLayout = (RelativeLayout) itemView.findViewById(R.id
                        .fragment_concern_recycler_item_bottom);
                centerLayout = (RelativeLayout) itemView.findViewById(R.id
                        .fragment_concern_recycler_item_center);
                pieChart = (PieChart) itemView.findViewById(R.id
                        .fragment_concern_recycler_item_piechart);
                goDetailLayout = (RelativeLayout) itemView.findViewById(R.id.rl_go_detail);
                goDetailTypeText = (TextView) itemView.findViewById(R.id.tv_go_detail_type);
                goDetailCenterHint = (TextView) itemView.findViewById(R.id.tv_go_detail_hint_center);
                goDetailBottomHint = (TextView) itemView.findViewById(R.id.tv_go_detail_hint_bottom);
                exampleImage = (ImageView) itemView.findViewById(R.id.iv_go_detail_example);

                // The font is loaded from the assets for every new holder, so getActivity() must
                // be non-null when holders are created.
                Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),
                        "Redocn_2010020316273004.ttf");
                valueText.setTypeface(typeface);
                secondaryValueText.setTypeface(typeface);

                styleChart(pieChart);
            }
        }
    }
}
