/*
 * Shows one user's followed recharge and card-consumption figures: a top recharge total with a
 * two-slice pie chart, plus a two-column grid of tiles whose set depends on the user's role
 * permissions. Data comes from a per-user ConcernDataStore cache on resume, or from
 * ConcernConsumeTask when there is no cache or the user pulls to refresh. A successful response is
 * cached, then updateRechargeView and buildTabs feed the adapter, whose onBindViewHolder picks
 * pie, bar or example-image content for each tile. The concernData, showExample, permissions and
 * consumeTitles fields are shared by the fragment, its task and its adapter. Helper methods group
 * yearly consume rows into at most four bar-chart groups.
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
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.solronix.business.R;
import com.solronix.business.YMengApp;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.common.AmountFormats;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ConcernDataStore;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.config.UserCustomization;
import com.solronix.business.domain.ConcernConsumeData;
import com.solronix.business.domain.ConcernDepConsume;
import com.solronix.business.domain.ConsumeDetailDomain;
import com.solronix.business.domain.http.HttpGetMyConcernConsumeDomain;
import com.solronix.business.domain.http.contacts.Permission;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.TwoLabelAxisFormatter;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.AgencyManagerActivity;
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

/**
 * 关注_代充
 */
public class ConcernConsumeFragment extends Fragment{

	/**
	 * Taken from getActivity() in onCreate; used for intents, toasts and store lookups until the
	 * fragment is destroyed.
	 */
	private Context context;
	private PullToRefreshScrollView refreshLayout;
	private RecyclerView recyclerView;
	private TextView refreshText;
	private LinearLayout lastUpdateContainer;
	private LinearLayout rechargeLayout;
	private TextView updateTime;
	private TextView rechargeMonth;
	private TextView rechargeValue;
	private PieChart pieChart;
	private FrameLayout rechargeFrame;
	private Typeface typeface;
	private LinearLayout detailRechargeLayout;
    private TextView detailRechargeMonth;


	/**
	 * Read in onResume to get the current user's permission list, which decides which tiles
	 * buildTabs returns.
	 */
	private AppVersionStore dataRepository;
	private List<Permission> permissions;

	private ConsumeAdapter adapter;

	/**
	 * Latest data, from the per-user cache or the last successful request; null means nothing has
	 * been shown yet, and every render path checks it.
	 */
	private ConcernConsumeData concernData = null;
	/**
	 * Order matters: buildTabs, onBindViewHolder and setPieChartData compare against these entries
	 * by index 0 to 3.
	 */
	private String[] consumeTitles = {"代充总额", "代充额度", "本公司号卡消费累计", "下级公司号卡消费累计"};
	/**
	 * Starts from the saved UserCustomization filter and is replaced by the server flag after each
	 * successful request; when true, tiles show example images instead of charts.
	 */
	private boolean showExample;

	/**
	 * Groups thousands and keeps two decimals, so 1234.5 is shown as 1,234.50 and 0 as 0.00.
	 */
	private DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");

	/**
	 * Scrolls the pull-to-refresh ScrollView down to its own bottom coordinate after a refresh
	 * ends; onDestroyView removes it so it cannot run against a destroyed view.
	 */
	private final Runnable scrollBottomRunnable = new Runnable() {
		@Override
		public void run() {
			ScrollView refreshableView = (ScrollView) refreshLayout.getRefreshableView();
			refreshableView.scrollTo(0, refreshableView.getBottom());
		}
	};

	/**
	 * Marks the pull-to-refresh as succeeded, then posts the scroll runnable so the scroll happens
	 * after the refresh header has had time to settle.
	 */
	public void onRefreshSuccess(){
		refreshLayout.refreshSucceeded();
		ScrollView refreshableView = (ScrollView) refreshLayout.getRefreshableView();
		// Posted on the ScrollView itself so that removeCallbacks on the same view in
		// onDestroyView can cancel it.
		refreshableView.postDelayed(scrollBottomRunnable, 425);
	}

	/**
	 * Same as onRefreshSuccess except that the refresh is marked as failed; both end states scroll
	 * to the bottom 425 ms later.
	 */
	public void onRefreshFailure(){
		refreshLayout.refreshFailed();
		ScrollView refreshableView = (ScrollView) refreshLayout.getRefreshableView();
		refreshableView.postDelayed(scrollBottomRunnable, 425);
	}

	/**
	 * Only fetches objects that live longer than the view: the context, the version/permission
	 * store, the typeface for amounts and the cached example flag.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		dataRepository = AppVersionStore.getInstance(context);
		// The typeface is loaded from the app assets once per fragment and applied to the recharge
		// value and to every tile's value views.
		typeface = Typeface.createFromAsset(getActivity().getAssets(), "Redocn_2010020316273004.ttf");

		showExample = UserCustomization.isFilter();
	}

	/**
	 * Binds the views, sizes the recharge area, styles the top pie chart, and sets up the
	 * two-column grid with an empty adapter. The adapter must be built after refreshText,
	 * lastUpdateContainer and recyclerView are found, because its constructor changes their
	 * visibility and size.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Inflated without a parent, so layout params of the root come from the layout defaults
		// rather than the container.
		View rootView = inflater.inflate(R.layout.fragment_my_concern, null);
		refreshLayout = (PullToRefreshScrollView) rootView.findViewById(R.id.ptrsv_my_concern);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_concern);
		refreshText = (TextView) rootView.findViewById(R.id.tv_refresh);
		lastUpdateContainer = (LinearLayout) rootView.findViewById(R.id.ll_my_concern_last_update_time_container);
		rechargeLayout = (LinearLayout) rootView.findViewById(R.id.fragment_concern_consume_recharge);
		updateTime = (TextView) rootView.findViewById(R.id.tv_update_time);
		rechargeMonth = (TextView) rootView.findViewById(R.id.fragment_concern_consume_recharge_month);
		rechargeValue = (TextView) rootView.findViewById(R.id.fragment_concern_consume_recharge_value);
		pieChart = (PieChart) rootView.findViewById(R.id.fragment_concern_consume_piechart);
		rechargeFrame = (FrameLayout) rootView.findViewById(R.id.fl_recharge_container);
		detailRechargeLayout = (LinearLayout) rootView.findViewById(R.id.ll_go_detail_recharge);
		detailRechargeMonth = (TextView) rootView.findViewById(R.id.tv_go_detail_month_recharge);

		// The recharge block is 2/5 of the screen width tall; on a 1080-pixel-wide screen that is
		// 432 pixels.
		ViewGroup.LayoutParams rechargeLayoutParams = rechargeLayout.getLayoutParams();
		rechargeLayoutParams.height = DisplayUtils.screenWidth * 2 / 5;
		rechargeLayout.setLayoutParams(rechargeLayoutParams);

		rechargeValue.setTypeface(typeface);
		// Tapping the recharge frame opens ConcernDetailWeb with type "8"; the tiles use types
		// "7", "9" and "10".
		rechargeFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ConcernDetailWeb.class);
				intent.putExtra("type", "8");
				startActivity(intent);
			}
		});

		// Type 1 keeps the pie chart's size from the layout; only the tile charts (type 2) are
		// resized in code.
		stylePieChart(pieChart, 1);

		recyclerView.setHasFixedSize(true);
		// Two columns, matching the adapter's height rule of one row per two tiles.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
		recyclerView.setLayoutManager(gridLayoutManager);

		DividerDecoration itemDecoration = new DividerDecoration(getActivity());
		recyclerView.addItemDecoration(itemDecoration);

		// Starts with no tiles; onResume or a finished request fills it through updateItems.
		adapter = new ConsumeAdapter(getActivity(), new ArrayList<String>());
		recyclerView.setAdapter(adapter);

		// Each pull starts a new request; the request result ends the refresh through
		// onRefreshSuccess or onRefreshFailure.
		refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadConcernData();
			}
		});

		return rootView;
	}
	
	/**
	 * Re-reads the user's cached data and permissions every time the fragment resumes. With a
	 * cache it renders at once; without one it shows the refresh hint, hides the recharge block
	 * and starts a request.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Called before any data work so the refresh header reflects its current state when the
		// fragment comes back.
		refreshLayout.updateRefreshState();

		// When no registration info exists, concernData and permissions keep whatever they held
		// before, so a previous render can be reused.
		RegistrationInfo info = RegistrationStore.getInfo(context);
		if (info != null) {
			concernData = ConcernDataStore.getInstance(YMengApp.getAppContext(), info.getUserId()).getConsume();
			permissions = dataRepository.getPermissions(info.getUserId());
		}

		// Only the no-data path triggers a network request here; with cached data the view is
		// rendered without contacting the server.
		if (concernData == null) {
			refreshText.setVisibility(View.VISIBLE);
			rechargeLayout.setVisibility(View.GONE);
			loadConcernData();
		} else {
			updateRechargeView();
			adapter.updateItems(buildTabs(permissions));
		}
	}

	/**
	 * A fragment shown again through a transaction gets no onResume, so the refresh header state
	 * is updated here as well.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refreshLayout.updateRefreshState();
		}
	}

	/**
	 * Builds a token from the current time and starts the request; with no registration info or an
	 * empty token nothing is sent and the refresh is not ended by this method.
	 */
	private void loadConcernData() {

		RegistrationInfo info = RegistrationStore.getInfo(context);
		if (info != null) {
			long currentTimeMillis = System.currentTimeMillis();
			// The same millisecond value both seeds the token and is sent as the request time, so
			// the two stay consistent.
			String token = info.generateToken(currentTimeMillis);
			if (!TextUtils.isEmpty(token)) {
				// The token is passed in the constructor's first argument, which the task stores
				// as dateRange and forwards to HttpApi.getConcernConsume.
				new ConcernConsumeTask(token, currentTimeMillis + "").execute(new Void[0]);
			}
		}
	}


	/**
	 * Runs HttpApi.getConcernConsume in the background and handles the reply on the UI thread; it
	 * reads and writes the fragment's concernData and showExample directly as an inner class.
	 */
	private class ConcernConsumeTask extends BaseAsyncTask {

		private String dateRange;
		private String requestTime;

		/**
		 * Holds the two request arguments until doInBackground runs.
		 */
		public ConcernConsumeTask(String dateRange, String requestTime) {
			this.dateRange = dateRange;
			this.requestTime = requestTime;
		}

		/**
		 * Forwards to fetchConsume; the Object array from the base task is cast to Void[].
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return fetchConsume((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleResponse((HttpGetMyConcernConsumeDomain) o);
		}

		/**
		 * Blocking network call; must run off the UI thread, which doInBackground provides.
		 */
		protected HttpGetMyConcernConsumeDomain fetchConsume(Void... params) {
			return HttpApi.getConcernConsume(dateRange, requestTime);
		}

		/**
		 * Decides the outcome by response code: 200 caches and renders, 401 fails the refresh,
		 * starts a re-login and shows the error, any other code fails and shows the error, and a
		 * null reply only fails the refresh.
		 */
		protected void handleResponse(HttpGetMyConcernConsumeDomain domain) {
			// The base class's post-execute handling runs before any checks, so it happens even
			// when the fragment is already gone.
			super.onPostExecute(domain);

			// The reply can arrive after the activity is gone or finishing; touching views or the
			// context then is skipped entirely.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			// The user id is needed to key the cache; if the user has no registration info the
			// result is dropped, leaving the refresh unfinished.
			RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
			if (info == null) {
				return;
			}

			if (domain != null) {
				// The refresh is marked successful before the data check, so a 200 reply with no
				// data still ends the refresh without changing the view.
				if (domain.code == 200) {
					onRefreshSuccess();

					// True only when the flag is exactly "1"; a null, empty or other flag turns
					// examples off, and the choice is saved for the next onCreate.
					showExample = !TextUtils.isEmpty(domain.getFlag()) && TextUtils.equals(domain.getFlag(), "1");
					UserCustomization.saveFilter(showExample);

					// Data is cached under the user id before rendering so that the next onResume
					// can show it without a request.
					if (domain.getData() != null) {
						concernData = domain.getData();
						ConcernDataStore.getInstance(YMengApp.getAppContext(), info.getUserId()).saveConsume(concernData);

						updateRechargeView();
						adapter.updateItems(buildTabs(permissions));
					}

				} else if (domain.code == 401) {
					// A 401 ends the refresh as failed and starts ReLoginTask alongside the error
					// toast, whose text comes from ErrorMessages for the code and server message.
					onRefreshFailure();
					new ReLoginTask(context, false).execute(new String[0]);
					SuperToastFactory.create(context, ErrorMessages.getInstance().getMessage(domain.code, domain.msg),
							SuperToast.ToastStyle.ERROR, 5000).show();
				} else {
					// Any code other than 200 and 401 only fails the refresh and shows the mapped
					// error toast.
					onRefreshFailure();
					SuperToastFactory.create(context, ErrorMessages.getInstance().getMessage(domain.code, domain.msg),
							SuperToast.ToastStyle.ERROR, 5000).show();
				}
			} else {
				// A null reply fails the refresh without a toast.
				onRefreshFailure();
			}

		}
	}
	
	/**
	 * Removes the pending scroll runnable before the view is torn down; a RuntimeException during
	 * that lookup is printed and does not stop super.onDestroyView.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onDestroyView() {
		try{
			((ScrollView)refreshLayout.getRefreshableView()).removeCallbacks(scrollBottomRunnable);
		}catch (RuntimeException e){
			e.printStackTrace();
		}

		super.onDestroyView();
	}

	/**
	 * Adds nothing beyond the base class teardown.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Turns role permissions into tile titles: role id 200901 adds the first two titles, role id
	 * 200903 adds the last two and shows the recharge frame. With both roles the result is all
	 * four titles in consumeTitles order; with neither it is empty and the frame is hidden.
	 */
	private List<String> buildTabs(List<Permission> permissions) {
		List<String> tabs = new ArrayList<>();

		// Both early returns give an empty list and leave the recharge frame's visibility as it
		// was.
		if (concernData == null) {
			return tabs;
		}

		// No permissions means no tiles, even when data exists.
		if (permissions == null || permissions.isEmpty()) {
			return tabs;
		}

		boolean lv1 = false;
		boolean lv3 = false;

		// Duplicate permissions with the same role id only set the same flag again, so titles are
		// never added twice.
		for (int i = 0; i < permissions.size(); i++) {
			Permission permission = permissions.get(i);
			if (TextUtils.equals("200901", permission.getRoleId())) {
				lv1 = true;
			} else if (TextUtils.equals("200903", permission.getRoleId())) {
				lv3 = true;
			}
		}

		if (lv1) {
			tabs.add(consumeTitles[0]);
			tabs.add(consumeTitles[1]);
		}
		if (lv3) {
			tabs.add(consumeTitles[2]);
			tabs.add(consumeTitles[3]);

			// Only the 200903 role shows the recharge frame; every other permission set that
			// reaches this point hides it.
			rechargeFrame.setVisibility(View.VISIBLE);
		} else {
			rechargeFrame.setVisibility(View.GONE);
		}

		return tabs;
	}


	/**
	 * Null or empty text counts as zero; any other text must parse as a double or Double.valueOf
	 * throws NumberFormatException.
	 */
	private double parseAmount(String val) {
	    if (val == null || TextUtils.isEmpty(val)) {
	        return 0;
        }
	    return Double.valueOf(val);
    }

    /**
     * Adds every detail amount of every entry; a null list gives 0, and each entry's detail list
     * must be non-null.
     */
    private double sumConsume(List<ConcernDepConsume> consumes) {
	    double sum = 0;
	    if (consumes == null) {
	        return sum;
        }
        for (ConcernDepConsume c : consumes) {
	        List<ConsumeDetailDomain> consumeDetail = c.getConsumeDetail();
	        for (ConsumeDetailDomain d : consumeDetail) {
	            double amount = parseAmount(d.getConsume());
	            if (amount != 0) {
	                sum = sum + amount;
                }
            }
        }
        return sum;
    }

    /**
     * True when no detail parses to a nonzero amount, which includes an entry with an empty detail
     * list; stops at the first nonzero value.
     */
    private boolean isEmptyConsume(ConcernDepConsume consume) {
	    List<ConsumeDetailDomain> consumeDetail = consume.getConsumeDetail();
	    boolean empty = true;
	    for (ConsumeDetailDomain c : consumeDetail) {
	        double amount = parseAmount(c.getConsume());
	        if (amount != 0) {
	            empty = false;
	            break;
            }
        }
        return empty;
    }


    /**
     * Adds the consume amounts of details whose price text matches, over entries from fromIndex to
     * the end. For example, with fromIndex 3 and price "50", only details priced "50" in the
     * fourth and later entries are summed.
     */
    private double sumConsumeByPrice(int fromIndex, String price, List<ConcernDepConsume> consumes) {
	    double sum = 0;
        for (int i = fromIndex; i < consumes.size(); i++) {
            List<ConsumeDetailDomain> consumeDetail = consumes.get(i).getConsumeDetail();
            for (ConsumeDetailDomain c : consumeDetail) {
                if (TextUtils.equals(price, c.getPrice())) {
                    sum = sum + parseAmount(c.getConsume());
                }
            }
        }
        return sum;
    }

	// 占比低于5%的非零值按最大值的5%显示
	private double amountWithMinimum(String amount, double max) {
	    // With max 1000, an amount of 20 gives 0.02 and is drawn as 50, while 0 stays 0 and 100
	    // stays 100. When max is 0, a zero amount gives NaN, which fails the comparison, so the
	    // amount itself is returned.
	    double val = parseAmount(amount);
	    double percentage = val / max;
	    return (percentage < 0.05 && percentage != 0 ? max * 0.05 : val);
	}


	/**
	 * Prepares at most four bar groups: the kept entries, then a synthesized "其它" entry whose
	 * details hold per-price sums for everything after the last kept entry. Entries are compared
	 * by the price list of the entry with the most details.
	 */
	private List<ConcernDepConsume> selectConsumeYears(List<ConcernDepConsume> consumes) {
	    List<ConcernDepConsume> filterConsumes = new ArrayList<>();
	    int otherIndex = 0;
	    // Keeps, in input order, at most the first three entries that have some nonzero consume
	    // amount. Entries whose amounts are all zero are skipped and do not count toward the
	    // three. An empty input yields an empty list.
	    // Entries after the last one kept make up the "其它" group.
	    for (int i = 0, j = 0; i < consumes.size(); i++) {
	        if (isEmptyConsume(consumes.get(i))) {
	            continue;
            }
            // Once three entries are kept, later nonzero entries are skipped but still belong to
            // the "其它" group because otherIndex stops moving.
            if (j >= 3) {
                continue;
            }
            filterConsumes.add(consumes.get(i));
            j++;
	        // Points just past the last kept entry. With entries A, empty B, C, D, E, F where A,
	        // C, D are kept, otherIndex becomes 4, so E and F are summed into "其它"; if nothing is
	        // kept, it stays 0 and every entry is summed.
	        otherIndex = i + 1;
        }

        // The group is added whenever any entry follows the last kept one, even if those entries
        // are all empty, in which case its amounts are 0.
        if (otherIndex < consumes.size()) {
	        ConcernDepConsume consume = new ConcernDepConsume();
	        consume.setYears("其它");

	        List<ConsumeDetailDomain> detail = new ArrayList<>();
            // The price list comes from all input entries, so the "其它" group has one detail for
            // every price the longest entry lists.
            List<ConsumeDetailDomain> prices = longestDetailList(consumes);
            for (int i = 0; i < prices.size(); i++) {
                ConsumeDetailDomain consumeDetailDomain = new ConsumeDetailDomain();
                consumeDetailDomain.setPrice(prices.get(i).getPrice());
                // The sum is stored back as text because the bar code reads consume values through
                // parseAmount.
                consumeDetailDomain.setConsume(sumConsumeByPrice(otherIndex, prices.get(i).getPrice(), consumes) + "");
                detail.add(consumeDetailDomain);

            }
            consume.setConsumeDetail(detail);
            filterConsumes.add(consume);
        }

        return filterConsumes;
    }

	/**
	 * The largest single detail amount across all entries; it starts at 0, so an empty list or
	 * only negative amounts gives 0.
	 */
	private double maxConsume(List<ConcernDepConsume> consumes) {
	    double max = 0;
	    for (ConcernDepConsume c : consumes) {
	        List<ConsumeDetailDomain> consumeDetail = c.getConsumeDetail();
            for (ConsumeDetailDomain d : consumeDetail) {
                double amount = parseAmount(d.getConsume());
                if (max < amount) {
                    max = amount;
                }
            }
        }
	    return max;
    }

	/**
	 * Returns the detail list of the first entry with the most details, since a tie does not
	 * replace the current one; an empty input gives a new empty list.
	 */
	private List<ConsumeDetailDomain> longestDetailList(List<ConcernDepConsume> consumes) {
	    List<ConsumeDetailDomain> longestConsume = new ArrayList<>();
	    for (ConcernDepConsume c : consumes) {
	        List<ConsumeDetailDomain> consumeDetail = c.getConsumeDetail();
	        if (longestConsume.size() < consumeDetail.size()) {
	            longestConsume = consumeDetail;
            }
        }
	    return longestConsume;
    }

	/**
	 * Renders the top recharge block from concernData: update time, month label, total of current
	 * and lower department pay, and either the pie chart or the example layout. With no data the
	 * value text is set to 0.00 and nothing else changes.
	 */
	private void updateRechargeView() {
		double amount;
		if (concernData != null) {
		    long time = concernData.getCollectTime();
			
			// One day in milliseconds is subtracted from the collect time, so the label reads as
			// the end of the day before collection.
			String yesterday = AmountFormats.Formats.DateFormats.format(new Date(time - 86400000));
			String updateTimeString = yesterday + " 24:00";
			updateTime.setText(updateTimeString);
			
			double domainMoney = 0;
			// Null or empty pay text counts as zero, so the total is the sum of whichever parts
			// are present.
			String dep = concernData.getCurrentDepPay();
			if(dep != null && !"".equals(dep))
			domainMoney = Double.valueOf(dep);
			String chn = concernData.getLowerDepPay();
			double childMoney = 0;
			if(chn != null && !"".equals(chn))
			childMoney = Double.valueOf(chn);
			amount = domainMoney + childMoney;
			
			if (concernData.getDepPayMonth() != null) {
                
				// The label keeps the month text after its first four characters; the stored value
				// must have at least four characters or substring throws.
				String month = "("+concernData.getDepPayMonth().substring(4) + "月)";
				rechargeMonth.setText(month);
                detailRechargeMonth.setText(month);
			}

		    // The frame is resized on every render, using the same 2/5-of-screen-width height as
		    // the recharge block.
		    ViewGroup.LayoutParams rechargeFrameParams = rechargeFrame.getLayoutParams();
		    rechargeFrameParams.height = DisplayUtils.screenWidth * 2 / 5;
		    rechargeFrame.setLayoutParams(rechargeFrameParams);

			// In example mode the numeric block is swapped for the detail layout and no chart is
			// drawn.
			if (showExample) {
				rechargeLayout.setVisibility(View.GONE);
                detailRechargeLayout.setVisibility(View.VISIBLE);
			} else {
				rechargeLayout.setVisibility(View.VISIBLE);
                detailRechargeLayout.setVisibility(View.GONE);

				// A zero total hides the pie chart instead of drawing two empty slices.
				if (amount != 0) {
					pieChart.setVisibility(View.VISIBLE);
					setPieChartData(pieChart, "用户充值累计", concernData.getCurrentDepPay(),
							concernData.getLowerDepPay());
				} else {
					pieChart.setVisibility(View.GONE);
				}
			}
			

		} else {
			amount = 0;
		}

		// Runs on both paths, so the displayed total is always refreshed, showing 0.00 when there
		// is no data.
		rechargeValue.setText(moneyFormat.format(amount));
	}


	/**
	 * Sets up a tile bar chart once per view holder: no shadows, values above bars, all touch and
	 * zoom turned off, axis and legend text in the same grey. The chart is sized to a quarter of
	 * the screen width tall and half wide.
	 */
	private void styleBarChart(BarChart chart) {
		//隐藏阴影
		chart.setDrawBarShadow(false);

		//数值显示在柱状上方
		chart.setDrawValueAboveBar(true);

		// The cast requires the chart's parent in the tile layout to be a RelativeLayout.
		RelativeLayout.LayoutParams chartParams = (RelativeLayout.LayoutParams) chart.getLayoutParams();
		chartParams.height = DisplayUtils.screenWidth / 4;
		chartParams.width = DisplayUtils.screenWidth / 2;
		chart.setLayoutParams(chartParams);

		//描述文字
		chart.setDescription("");
		chart.setMaxVisibleValueCount(4);
		//手势是否拉伸
		chart.setPinchZoom(false);
		//设置背景
		chart.setDrawGridBackground(false);
		//是否双击放大图表
		chart.setDoubleTapToZoomEnabled(false);
		//是否拉伸
		chart.setScaleXEnabled(false);
		//是否拉伸
		chart.setScaleYEnabled(false);
		//是否可触摸
		chart.setTouchEnabled(false);

		//图表数据x轴显示位置
		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.a(false);
		xAxis.b(2);
		xAxis.a(Color.parseColor("#666666"));


		// The left axis uses this formatter with the labels "类型" and "消费", together with exactly
		// two labels set on the line below.
		TwoLabelAxisFormatter axisFormatter = new TwoLabelAxisFormatter("类型", "消费");

		//设置Y轴标签数量
		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setLabelCount(2, true);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		leftAxis.c(15f);
		leftAxis.a(axisFormatter);
		leftAxis.a(false);
		leftAxis.b(5f);
		leftAxis.a(Color.parseColor("#666666"));

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.b(false);


		Legend legend = chart.getLegend();
		legend.setPosition(Legend.LegendPosition.ABOVE_CHART_LEFT);
		legend.a(0f);
		legend.d(0f);
		legend.b(8f);
		legend.a(Color.parseColor("#666666"));

		chart.a(2500);
	}

	/**
	 * Draws one bar series per price and one x group per selected year entry. Amounts go through
	 * amountWithMinimum so small nonzero bars stay visible next to the largest one.
	 */
	private void setBarChartData(BarChart chart, List<ConcernDepConsume> consumes) {

		List<String> xVals = new ArrayList<>();
		List<ConcernDepConsume> filterConsumes = selectConsumeYears(consumes);
		List<List<BarEntry>> yyVals = new ArrayList<>();
		// The series are defined by the prices of the entry with the most details among the
		// selected ones, including the "其它" group.
		List<ConsumeDetailDomain> prices = longestDetailList(filterConsumes);
		for (int i = 0; i < prices.size(); i++) {
		    List<BarEntry> yVals = new ArrayList<>();
		    yyVals.add(yVals);
        }

        // The maximum is taken over the selected entries, so the "其它" sums can set the scale.
        double maxAmount = maxConsume(filterConsumes);
		for (int i = 0; i < filterConsumes.size(); i++) {
			List<ConsumeDetailDomain> consumeDetail = filterConsumes.get(i).getConsumeDetail();
            xVals.add(filterConsumes.get(i).getYears());
            // For each series price, only the first detail with a matching price becomes a bar at
            // x index i; an entry without that price adds no bar to that series.
            for (int j = 0; j < prices.size(); j++) {
                for (int k = 0; k < consumeDetail.size(); k++) {

                    if (TextUtils.equals(consumeDetail.get(k).getPrice(), prices.get(j).getPrice())) {
                        yyVals.get(j).add(new BarEntry((float)amountWithMinimum(consumeDetail.get(k).getConsume(), maxAmount), i));
                        break;
                    }
                }
            }
		}
		//设置柱状数据
		List<com.github.mikephil.charting.d.b.a_2> dataSets = new ArrayList<>();
		// yyVals and prices have the same size, so the index gives each series its price label.
		for (int i = 0; i < yyVals.size(); i++) {
            BarDataSet set = new BarDataSet(yyVals.get(i), prices.get(i).getPrice());
            // The value passed shrinks by 15 for each group: 2 groups give 70, 4 groups give 40.
            set.a(100f - filterConsumes.size() * 15);
            set.a(false);
            set.c(Color.parseColor("#424242"));
            // The first two series get their own colors; the third and any later series share one
            // color.
            switch (i) {
                case 0:
                    set.b(Color.rgb(72, 177, 219));
                    break;
                case 1:
                    set.b(Color.rgb(244, 131, 34));
                    break;
                default:
                    set.b(Color.rgb(121, 224, 70));
                    break;
            }

            dataSets.add(set);
        }

		// With an empty input list both label and series lists are empty, which gives the chart an
		// empty data set.
		chart.setData(new BarData(xVals, dataSets));
		chart.a(2500);
		}




	/**
	 * Shared setup for the top pie chart (type 1) and the tile pie charts (type 2); any type other
	 * than 1 is resized to a quarter of the screen width tall and half wide.
	 */
	private void stylePieChart(PieChart pieChart, int type) {
		// The cast below requires a RelativeLayout parent, which is why the top chart skips this
		// resizing.
		if (type != 1) {
			RelativeLayout.LayoutParams pieChartParams = (RelativeLayout.LayoutParams) pieChart.getLayoutParams();
			pieChartParams.height = DisplayUtils.screenWidth / 4;
			pieChartParams.width = DisplayUtils.screenWidth / 2;
			pieChart.setLayoutParams(pieChartParams);
		}
		//使用百分比
		pieChart.setUsePercentValues(true);
		//描述文字
		pieChart.setDescription("");
		pieChart.b(5, 10, 5, 5);
		//拖拽阻尼摩擦系数（范围在0-1之间），系数越大摩擦力越大，饼状图转的越不方便
		pieChart.setDragDecelerationFrictionCoef(0.95f);
		//是否展示饼状图中间的圆洞
		pieChart.setDrawHoleEnabled(true);
		//饼状图中间小圆圈的颜色
		pieChart.setHoleColorTransparent(true);
		//设置饼状图透明圆环背景颜色
		pieChart.setTransparentCircleColor(Color.WHITE);
		//设置饼状图透明度(范围是0-255,0代表完全透明，255代表完全不透明)
		pieChart.setTransparentCircleAlpha(110);
		//设置饼状图中间的小圆的半径
		pieChart.setHoleRadius(58f);
		//设置饼状图透明圆环的半径
		pieChart.setTransparentCircleRadius(61f);

		//图表中间内容
		pieChart.setDrawCenterText(true);

		//图表内容：文字剂
		pieChart.setDrawSliceText(false);

		//是否可触摸
		pieChart.setTouchEnabled(false);

		//设置饼状图旋转的角度
		pieChart.setRotationAngle(315);
		// 触摸旋转
		pieChart.setRotationEnabled(true);
		pieChart.setHighlightPerTapEnabled(true);

		//饼状图动画
		pieChart.a(1400, Easing.EasingOption.EaseInOutQuad);

		/**
		 * 设置饼状图说明
		 */

		Legend l = pieChart.getLegend();
		l.setPosition(Legend.LegendPosition.LEFT_OF_CHART);
		l.c(7f);
		l.d(0f);
		l.a(0f);
		l.b(8f);
		l.a(Color.parseColor("#666666"));
	}

	/**
	 * Builds a two-slice chart labelled "本公司" and "下级公司" from two amount strings, with null or
	 * empty amounts counted as zero. Percent values are turned on in stylePieChart, and the slice
	 * labels come from the custom formatter.
	 */
	private void setPieChartData(PieChart pieChart, String consumeType, String amount1, String amount2) {

		float val1 = (float) parseAmount(amount1);
		float val2 = (float) parseAmount(amount2);

		// The float values and the extra double values set on each entry both come from
		// parseAmount of the same text.
		ArrayList<Entry> yVals = new ArrayList<>();
		Entry entry1 = new Entry(val1, 0);
		Entry entry2 = new Entry(val2, 1);
		entry1.a(parseAmount(amount1));
		entry2.a(parseAmount(amount2));
		yVals.add(entry1);
		yVals.add(entry2);

		ArrayList<String> xVals = new ArrayList<>();
		xVals.addAll(Arrays.asList("本公司", "下级公司"));

		// create pieDataSet
		PieDataSet dataSet = new PieDataSet(yVals, "");
		dataSet.a(2f);
		dataSet.c(5f);

		ArrayList<Integer> colors = new ArrayList<Integer>();
		// The color pair is chosen by the title text; a consumeType other than these three leaves
		// the color list empty.
		if (consumeTitles[0].equals(consumeType)) {
			colors.add(Color.rgb(56, 181, 235));
			colors.add(Color.rgb(248, 223, 14));
		} else if (consumeTitles[1].equals(consumeType)) {
			colors.add(Color.rgb(11, 191, 187));
			colors.add(Color.rgb(244, 131, 34));
		} else if ("用户充值累计".equals(consumeType)) {
			colors.add(Color.rgb(128,144,214));
			colors.add(Color.rgb(254,174,100));
		}
		dataSet.a(colors);

		// Returns an empty string when the entry's g() value is zero, otherwise that value with
		// two decimals, so an empty slice gets no label.
		com.github.mikephil.charting.b.f formatter = new com.github.mikephil.charting.b.f() {
			@Override
			public String a(double i, Entry entry, int i1, com.github.mikephil.charting.f.h viewPortHandler) {
				if (entry.g() == 0) {
					return "";
				}
				DecimalFormat decimalFormat = new DecimalFormat("0.00");
				return decimalFormat.format(entry.g());
			}
		};

		// The x labels list holds the two company labels matching entry indexes 0 and 1.
		PieData data = new PieData(xVals, dataSet);
		data.a(new com.github.mikephil.charting.b.e());
		data.a(11f);
		data.b(Color.parseColor("#424242"));
		data.a(formatter);

		pieChart.setData(data);
		pieChart.a((com.github.mikephil.charting.c.d[]) null);
		//刷新
		pieChart.invalidate();
	}

	
	/**
	 * Grid adapter for the tiles; each item is one title from consumeTitles, and binding reads the
	 * fragment's concernData and showExample directly. The grid's height is set by hand to fit all
	 * rows, since the RecyclerView sits inside the pull-to-refresh ScrollView.
	 */
	private class ConsumeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		List<String> items = new ArrayList<>();
		private LayoutInflater inflater;
        /**
         * Each tile is 2/5 of the screen width tall; defaultItemHeight keeps the starting value
         * for the text-size check in binding.
         */
        private int itemHeight = DisplayUtils.screenWidth * 2 / 5;
        private int defaultItemHeight = itemHeight;
        private Intent clickIntent;

		/**
		 * Copies the initial titles only when data exists and switches between the refresh hint
		 * and the last-update row to match.
		 */
		public ConsumeAdapter(Context c, List<String> list) {
			this.inflater = LayoutInflater.from(c);
			if (concernData != null) {
				this.items.addAll(list);
				refreshText.setVisibility(View.GONE);
				lastUpdateContainer.setVisibility(View.VISIBLE);
			} else {
				refreshText.setVisibility(View.VISIBLE);
				lastUpdateContainer.setVisibility(View.GONE);
			}
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            // Rows are the tile count divided by two, rounded up: 3 tiles give 1 + 1 = 2 rows, so
            // the grid is twice the tile height.
            layoutParams.height = (items.size() / 2 + items.size() % 2) * itemHeight;
            recyclerView.setLayoutParams(layoutParams);
		}

        /**
         * Replaces the tiles and resizes the grid with the same row rule. Without data the list
         * stays empty, the refresh hint is shown and the recharge block is hidden.
         */
        private void updateItems(List<String> tabs) {
            items.clear();
            if (concernData != null) {
                items.addAll(tabs);
                refreshText.setVisibility(View.GONE);
                lastUpdateContainer.setVisibility(View.VISIBLE);
            } else {
                refreshText.setVisibility(View.VISIBLE);
                rechargeLayout.setVisibility(View.GONE);
            }
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.height = (items.size() / 2 + items.size() % 2) * itemHeight;
            recyclerView.setLayoutParams(layoutParams);

            // A full refresh is used because the tile count, and with it the grid height, can
            // change.
            notifyDataSetChanged();
        }

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Fills one tile by title. Holders are reused across titles, so each branch sets the
		 * visibility of every row and chart it uses rather than relying on earlier state. Each
		 * branch also sets the click target.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		    if (!(holder instanceof ConsumeViewHolder)) {
		        return;
            }
			ConsumeViewHolder consumeHolder = (ConsumeViewHolder) holder;

            // The height is set again on every bind so reused holders follow the current
            // itemHeight.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) consumeHolder.itemView.getLayoutParams();
            lp.height = itemHeight;
            consumeHolder.itemView.setLayoutParams(lp);
			String type = items.get(position);

			consumeHolder.typeView.setText(type);
			consumeHolder.goDetailType.setText(type);
			// Recharge-total tile: in example mode it shows the first example image and the
			// recharge month; otherwise it shows the sum of current and lower department recharge.
			if (consumeTitles[0].equals(type)) {
				// The example branch sets the month only when data and a month exist, so a reused
				// holder can keep an earlier month text otherwise.
				if (showExample) {
					consumeHolder.detailRow.setVisibility(View.GONE);
                    consumeHolder.goDetailLayout.setVisibility(View.VISIBLE);
                    consumeHolder.exampleImage.setImageResource(R.drawable.concern_example_01);
                    if (concernData != null && concernData.getDepRechargeMonth() != null) {
                        String month = "(" + concernData.getDepRechargeMonth().substring(4) + "月)";
                        consumeHolder.goDetailMonth.setVisibility(View.VISIBLE);
                        consumeHolder.goDetailMonth.setText(month);
                    }
                } else {
                    consumeHolder.detailRow.setVisibility(View.VISIBLE);
                    consumeHolder.goDetailLayout.setVisibility(View.GONE);
                    consumeHolder.nowView.setVisibility(View.VISIBLE);

                    
                    // Null or empty recharge text counts as zero; both stay zero when there is no
                    // data.
                    double domainMoney = 0;
                    double chlMoney = 0;
                    if(concernData != null){
	                    String currentValue = concernData.getCurrentDepRecharge();
	                    if(currentValue != null && !"".equals(currentValue))
	                    	domainMoney = Double.valueOf(currentValue);
	                    currentValue = concernData.getLowerDepRecharge();
	                    if(currentValue != null && !"".equals(currentValue))
	                    	chlMoney = Double.valueOf(currentValue);
                    }
                    double amount = domainMoney + chlMoney;

                    consumeHolder.barChart.setVisibility(View.GONE);
                    consumeHolder.monthView.setVisibility(View.VISIBLE);
                    // Zero shows the single centered value and hides the pie; any other total
                    // shows the value and pie in the bottom row.
                    if (amount == 0) {
                    	if(concernData != null){
                    		if (concernData.getDepRechargeMonth() != null) {
                                String month = "(" + concernData.getDepRechargeMonth().substring(4) + "月)";
                                consumeHolder.monthView.setText(month);
                            }
	                    }
                        consumeHolder.value1View.setText(moneyFormat.format(amount));
                        consumeHolder.pieChart.setVisibility(View.GONE);
                        consumeHolder.bottomRow.setVisibility(View.INVISIBLE);
                        consumeHolder.centerRow.setVisibility(View.VISIBLE);
                    } else {
                    	if(concernData != null)
                    	if (concernData.getDepRechargeMonth() != null) {
                            String month = "(" + concernData.getDepRechargeMonth().substring(4) + "月)";
                            consumeHolder.monthView.setText(month);
                        }
                        consumeHolder.valueView.setText(moneyFormat.format(amount));

                        // The total can only be nonzero when concernData is non-null, so these
                        // getters are reached only with data.
                        setPieChartData(consumeHolder.pieChart, consumeTitles[0], concernData.getCurrentDepRecharge(), concernData.getLowerDepRecharge());

                        consumeHolder.pieChart.setVisibility(View.VISIBLE);
                        consumeHolder.bottomRow.setVisibility(View.VISIBLE);
                        consumeHolder.centerRow.setVisibility(View.INVISIBLE);
                    }

                }

				// Opens ConcernDetailWeb with type "7" whether or not example mode is on.
				consumeHolder.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickIntent = new Intent(context, ConcernDetailWeb.class);
						clickIntent.putExtra("type", "7");
						startActivity(clickIntent);
					}
				});
			} else if (consumeTitles[1].equals(type)) {
				// Quota tile: uses the current and lower department free amounts, never shows a
				// month, and opens the agency manager on tap.
				if (showExample) {
                    consumeHolder.detailRow.setVisibility(View.GONE);
                    consumeHolder.goDetailLayout.setVisibility(View.VISIBLE);
                    consumeHolder.exampleImage.setImageResource(R.drawable.concern_example_02);
                } else {
                    consumeHolder.detailRow.setVisibility(View.VISIBLE);
                    consumeHolder.goDetailLayout.setVisibility(View.GONE);
                    consumeHolder.nowView.setVisibility(View.VISIBLE);

                    // parseAmount makes null or empty amounts count as zero.
                    double domainMoney = 0;
                    double chlMoney = 0;
                    if(concernData!=null){
                    	domainMoney = parseAmount(concernData.getCurrentDepFree());
                        chlMoney = parseAmount(concernData.getLowerDepFree());
                    }
                    double amount = domainMoney + chlMoney;

                    consumeHolder.barChart.setVisibility(View.GONE);
                    consumeHolder.monthView.setVisibility(View.GONE);
                    if (amount == 0) {
                        consumeHolder.value1View.setText(moneyFormat.format(amount));
                        consumeHolder.pieChart.setVisibility(View.GONE);
                        consumeHolder.bottomRow.setVisibility(View.INVISIBLE);
                        consumeHolder.centerRow.setVisibility(View.VISIBLE);
                    } else {
                    	consumeHolder.valueView.setText(moneyFormat.format(amount));
                        setPieChartData(consumeHolder.pieChart, consumeTitles[1], concernData.getCurrentDepFree(), concernData.getLowerDepFree());
                        consumeHolder.pieChart.setVisibility(View.VISIBLE);
                        consumeHolder.bottomRow.setVisibility(View.VISIBLE);
                        consumeHolder.centerRow.setVisibility(View.INVISIBLE);
                    }

                }
				consumeHolder.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickIntent = new Intent(getActivity(),AgencyManagerActivity.class);//跳转至代理通道
						clickIntent.putExtra("isShow", true);
						// The balance passed on is the current department free amount only, or "0"
						// when there is no data.
						if(concernData == null){
							clickIntent.putExtra("collectBalance", "0");
						}else{
							clickIntent.putExtra("collectBalance", concernData.getCurrentDepFree());
						}
						startActivity(clickIntent);
					}
				});

			} else if (consumeTitles[2].equals(type)) {
				// Own-company card consumption tile: it has no example mode and always shows the
				// summed yearly consumption with its month.
				consumeHolder.detailRow.setVisibility(View.VISIBLE);
				consumeHolder.goDetailLayout.setVisibility(View.GONE);
				consumeHolder.nowView.setVisibility(View.GONE);

				// Stays 0 without data; sumConsume also treats a null list as 0.
				double amount = 0;
				if(concernData != null){
					amount = sumConsume(concernData.getCurrentDepConsume());
					if (concernData.getCurrentDepConsumeMonth() != null) {

						String month = "(" + concernData.getCurrentDepConsumeMonth().substring(4) + "月)";
						consumeHolder.monthView.setText(month);
					}
				}

				consumeHolder.pieChart.setVisibility(View.GONE);
				consumeHolder.monthView.setVisibility(View.VISIBLE);
				if (amount == 0) {
					consumeHolder.value1View.setText(moneyFormat.format(amount));
					consumeHolder.barChart.setVisibility(View.GONE);
					consumeHolder.bottomRow.setVisibility(View.INVISIBLE);
					consumeHolder.centerRow.setVisibility(View.VISIBLE);
					// The zero case still sets empty bar data so a reused chart does not keep old
					// bars.
					setBarChartData(consumeHolder.barChart, new ArrayList<ConcernDepConsume>());
				} else {
					consumeHolder.valueView.setText(moneyFormat.format(amount));
					consumeHolder.barChart.setVisibility(View.VISIBLE);
					consumeHolder.bottomRow.setVisibility(View.VISIBLE);
					consumeHolder.centerRow.setVisibility(View.INVISIBLE);
					setBarChartData(consumeHolder.barChart, concernData.getCurrentDepConsume());
				}
				consumeHolder.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickIntent = new Intent(context, ConcernDetailWeb.class);
						clickIntent.putExtra("type", "9");
						startActivity(clickIntent);
					}
				});
			} else if (consumeTitles[3].equals(type)) {
				// Lower-company consumption tile: example image 05 with the recharge month in
				// example mode, otherwise the summed lower department consumption as a bar chart.
				if (showExample) {
                    consumeHolder.detailRow.setVisibility(View.GONE);
                    consumeHolder.goDetailLayout.setVisibility(View.VISIBLE);
                    consumeHolder.exampleImage.setImageResource(R.drawable.concern_example_05);
                    if (concernData != null && concernData.getDepRechargeMonth() != null) {
                        String month = "(" + concernData.getDepRechargeMonth().substring(4) + "月)";
                        consumeHolder.goDetailMonth.setVisibility(View.VISIBLE);
                        consumeHolder.goDetailMonth.setText(month);
                    }
                } else {
                    consumeHolder.detailRow.setVisibility(View.VISIBLE);
                    consumeHolder.goDetailLayout.setVisibility(View.GONE);
                    consumeHolder.nowView.setVisibility(View.GONE);

                    // The lower-department consumption sum drives the choice between the zero
                    // layout and the bar chart below.
                    double amount = 0;
                    if(concernData != null){
	                    amount = sumConsume(concernData.getLowerDepConsume());
	                    if (concernData.getLowerDepConsumeMonth() != null) {
	                        String month = "(" + concernData.getLowerDepConsumeMonth().substring(4) + "月)";
	                        consumeHolder.monthView.setText(month);
	                    }
                    }

                    consumeHolder.pieChart.setVisibility(View.GONE);
                    consumeHolder.barChart.setVisibility(View.VISIBLE);
                    consumeHolder.monthView.setVisibility(View.VISIBLE);
                    if (amount == 0) {
                        consumeHolder.value1View.setText(moneyFormat.format(amount));
                        consumeHolder.barChart.setVisibility(View.GONE);
                        consumeHolder.bottomRow.setVisibility(View.INVISIBLE);
                        consumeHolder.centerRow.setVisibility(View.VISIBLE);
                    } else {
                        consumeHolder.valueView.setText(moneyFormat.format(amount));
                        consumeHolder.barChart.setVisibility(View.VISIBLE);
                        consumeHolder.bottomRow.setVisibility(View.VISIBLE);
                        consumeHolder.centerRow.setVisibility(View.INVISIBLE);
                        setBarChartData(consumeHolder.barChart, concernData.getLowerDepConsume());
                    }
                }
				// Opens ConcernDetailWeb with type "10" in both example and normal modes.
				consumeHolder.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						clickIntent = new Intent(context, ConcernDetailWeb.class);
						clickIntent.putExtra("type", "10");
						startActivity(clickIntent);
					}
				});
			}

			// Smaller text is used only while itemHeight is below its starting value; at the
			// default height the larger sizes apply.
			if (itemHeight < defaultItemHeight) {
                consumeHolder.typeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                consumeHolder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                consumeHolder.typeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                consumeHolder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
		}

		/**
		 * Every tile uses the same item layout, inflated against the grid but not attached, so the
		 * grid adds it itself.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ConsumeViewHolder(inflater.inflate(R.layout.fragment_concern_consume_item, parent, false));
		}



		/**
		 * Holds the views of one tile; both chart types are styled once here so binding only has
		 * to set data and visibility.
		 */
		private class ConsumeViewHolder extends RecyclerView.ViewHolder {

			private FrameLayout container;
			private TextView typeView;
			private TextView valueView;
			private TextView value1View;
			private TextView monthView;
			private TextView nowView;
			private RelativeLayout detailRow;
			private RelativeLayout bottomRow;
			private RelativeLayout centerRow;
			private BarChart barChart;
			private PieChart pieChart;
			private RelativeLayout goDetailLayout;
			private TextView goDetailType;
			private TextView goDetailMonth;
			private ImageView exampleImage;

			public ConsumeViewHolder(View itemView) {
				super(itemView);
				// Each tile is half the screen width wide, giving two tiles per row, and
				// itemHeight tall.
				itemView.setLayoutParams(new RecyclerView.LayoutParams(DisplayUtils.screenWidth / 2, itemHeight));

				container = (FrameLayout) itemView.findViewById(R.id.fl_container);
				typeView = (TextView) itemView.findViewById(R.id.fragment_concern_consume_item_type);
				valueView = (TextView) itemView.findViewById(R.id.fragment_concern_consume_item_value);
				value1View = (TextView) itemView.findViewById(R.id.fragment_concern_consume_item_value1);
				monthView = (TextView) itemView.findViewById(R.id.fragment_concern_consume_item_mounth);
				nowView = (TextView) itemView.findViewById(R.id.fragment_concern_consume_item_now);
				detailRow = (RelativeLayout) itemView.findViewById(R.id.fragment_concern_consume_item_rl);
				bottomRow = (RelativeLayout) itemView.findViewById(R.id.fragment_concern_consume_item_bottom);
				centerRow = (RelativeLayout) itemView.findViewById(R.id.fragment_concern_consume_item_center);

				barChart = (BarChart) itemView.findViewById(R.id.fragment_concern_consume_item_chart);
				pieChart = (PieChart) itemView.findViewById(R.id.fragment_concern_consume_item_piechart);

				goDetailLayout = (RelativeLayout) itemView.findViewById(R.id.rl_go_detail);
				goDetailType = (TextView) itemView.findViewById(R.id.tv_go_detail_type);
				goDetailMonth = (TextView) itemView.findViewById(R.id.tv_go_detail_month);
				exampleImage = (ImageView) itemView.findViewById(R.id.iv_go_detail_example);

				valueView.setTypeface(typeface);
				value1View.setTypeface(typeface);

				// Type 2 makes the tile pie chart resize to a quarter of the screen width tall and
				// half wide, the same as the bar chart.
				styleBarChart(barChart);
				stylePieChart(pieChart, 2);
			}
		}


	}
	

}
