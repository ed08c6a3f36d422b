/*
 * Lists the collect balance of each subordinate company, loaded from the server by a background
 * task and shown in a pull-to-refresh list. The loading flag stops onStart and pull-to-refresh
 * from running two BalanceTasks at once. onStart also shows a progress dialog, which is created
 * once and reused. BalanceTask requests the data with a token built from the stored registration.
 * Back on the UI thread, it fills the adapter on success, starts a re-login on 401, or shows an
 * error toast. Tapping a row opens AllotActivity for that company, and the search bar passes the
 * last loaded list to SearchSubCompanyMoneyActivity.
 */
package com.solronix.business.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.common.AmountFormats;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.http.CollectBalanceInfo;
import com.solronix.business.domain.http.HttpCollectBalanceInfo;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SubCompanyMoneyActivity extends BaseActivity {

    /**
     * contentLayout is hidden in initViews. emptyLayout is registered as the list's empty view.
     */
    private LinearLayout contentLayout, emptyLayout, searchLayout;
    private PullToRefreshListView listView;
    private TitleBarHelper headBar;
    private BalanceAdapter adapter;
    /**
     * True while a BalanceTask is running. It is cleared only at the end of onPostExecute.
     */
    private boolean loading = false;
    private Dialog loadingDialog;
    /**
     * The last list returned by the server. It stays null until the first successful load, so the
     * search screen can receive a null extra.
     */
    private ArrayList<CollectBalanceInfo> balanceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_choose_current_contacts);
        setDefaultHeadContentView();
        initViews();
        initHeadBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the screen becomes visible, so the data reloads on each return
        // unless a load is already running.
        if(!loading){
            loading = true;
            if(loadingDialog == null){
                loadingDialog = DialogUtils.createProgressDialog(this, null, "正在获取数据，请稍等", false);
            }
            loadingDialog.show();
            // doInBackground ignores the string argument.
            new BalanceTask().execute("");
        }

    }

    private void initViews() {
        contentLayout = (LinearLayout) findViewById(R.id.choose_current_contacts_ll);
        listView = (PullToRefreshListView) findViewById(R.id.choose_current_contacts_lv);
        emptyLayout = (LinearLayout) findViewById(R.id.choose_current_contacts_nodata);
        // The empty view is shown whenever the adapter has no items, including before the first
        // load finishes.
        listView.setEmptyView(emptyLayout);
        contentLayout.setVisibility(View.GONE);
        adapter = new BalanceAdapter();
        listView.setAdapter(adapter);
        searchLayout = (LinearLayout) findViewById(R.id.ll_go_search);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent(appContext, SearchSubCompanyMoneyActivity.class);
                data.putExtra("list", balanceList);
                startActivity(data);
            }
        });
        ((ListView)listView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent(appContext, AllotActivity.class);
                data.putExtra("isShow", false);
                data.putExtra("depName",adapter.getBalanceAt(position - 1).getDepName());
                data.putExtra("depId", adapter.getBalanceAt(position - 1).getDepId());
                // The balance is divided by 100 as a double before formatting, so 123456 becomes
                // 1234.56. The list rows use the same conversion.
                data.putExtra("collectBalance", "" + AmountFormats.Formats.amountFormat.format(adapter.getBalanceAt(position - 1).getCollectBalance() / 100D));
                startActivity(data);
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // If a load is already running, the pull is ended at once so its spinner does not
                // hang; the running task will refresh the list.
                if(!loading){
                    loading = true;
                    new BalanceTask().execute("");
                }else{
                    listView.onRefreshComplete();
                }
            }
        });
    }

    private void initHeadBar() {
        headBar = new TitleBarHelper(this);
        headBar.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setContactNameClick(0,null);
        headBar.setTitle("下级合作公司额度");
    }

    private class BalanceTask extends AsyncTask<String, Void, HttpCollectBalanceInfo>{

        @Override
        protected HttpCollectBalanceInfo doInBackground(String... params) {
            HttpCollectBalanceInfo collectBalanceInfo = null;
            // With no stored registration the task returns null, and onPostExecute then just
            // resets its state without showing a toast.
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            if(info != null){
                // The same timestamp feeds both the token and the request, so the two always
                // match.
                long millis = System.currentTimeMillis();
                collectBalanceInfo =  HttpApi.getCollectBalanceInfo(info.generateToken(millis), millis + "");
            }
            return collectBalanceInfo;
        }

        @Override
        protected void onPostExecute(HttpCollectBalanceInfo httpCollectBalanceInfo) {
            super.onPostExecute(httpCollectBalanceInfo);
            // Ends the pull spinner no matter which path started the load.
            listView.onRefreshComplete();
            if(loadingDialog != null && loadingDialog.isShowing()) {
                // dismiss can throw IllegalArgumentException when the dialog's window is already
                // gone. The exception is caught so that loading is still reset below.
                try{
                    loadingDialog.dismiss();
                }catch (IllegalArgumentException e){
                    // dialog no longer attached
                }
            }
            if(httpCollectBalanceInfo != null){
                // On code 200, a null list leaves the previously shown items in place.
                if(httpCollectBalanceInfo.code == 200){
                    balanceList = httpCollectBalanceInfo.getCollectBalanceInfo();
                    if(balanceList != null){
                        adapter.setItems(balanceList);
                    }
                }else if(httpCollectBalanceInfo.code == 401){
                    // Code 401 starts a re-login and shows the server's message as it is. Any
                    // other code is mapped to a message through ErrorMessages.
                    new ReLoginTask(appContext).execute("");
                    Toast.makeText(appContext, httpCollectBalanceInfo.msg, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(appContext, ErrorMessages.getInstance().getMessage(httpCollectBalanceInfo.code, httpCollectBalanceInfo.msg), Toast.LENGTH_SHORT).show();
                }
            }
            // Reset after every branch, including a null result, so that the next onStart or pull
            // can load again.
            loading = false;
        }
    }

    /**
     * Keeps its own copy of the items. setItems replaces the contents and redraws the list.
     */
    private class BalanceAdapter extends BaseAdapter {

        private List<CollectBalanceInfo> items = new ArrayList<>();
        /**
         * Shared by all getView calls and only valid during each call.
         */
        private BalanceViewHolder holder;
        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * The list must not be null; onPostExecute checks this before calling.
         */
        public void setItems(List<CollectBalanceInfo> list){
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        public CollectBalanceInfo getBalanceAt(int pos){
            return items.get(pos);
        }

        @Override
        public Object getItem(int position) {
            return getBalanceAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the holder stored in its tag. A new row inflates
            // item_allot_num and stores a fresh holder in its tag.
            if(convertView == null){
                convertView = LayoutInflater.from(appContext).inflate(R.layout.item_allot_num, null, false);
                holder = new BalanceViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (BalanceViewHolder) convertView.getTag();
            }
            holder.companyText.setText(items.get(position).getDepName());
            String balance = "" + AmountFormats.Formats.amountFormat.format(items.get(position).getCollectBalance() / 100D);
            holder.numText.setText(balance);
            return convertView;
        }

        class BalanceViewHolder {
            public TextView companyText;
            private TextView numText;
            public BalanceViewHolder (View view) {
                companyText = (TextView) view.findViewById(R.id.item_allot_num_company);
                numText = (TextView) view.findViewById(R.id.item_allot_num_num);
            }
        }

    }
}
