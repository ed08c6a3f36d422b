/*
 * Searches department balances passed in the Intent's "list" extra by department name and opens
 * AllotActivity for a chosen match. A text watcher sets the button label, and a click either
 * closes the screen or runs filterBalances, whose matches go to CompanyBalanceAdapter. Tapping a
 * row copies that department's name, id and formatted balance into an Intent, starts AllotActivity
 * and finishes this screen. The keyboard manager is only assigned in onResume, so the listeners
 * that hide the keyboard depend on it having run.
 */
package com.solronix.business.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.common.AmountFormats;
import com.solronix.business.domain.http.CollectBalanceInfo;
import com.solronix.business.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

public class SearchSubCompanyMoneyActivity extends Activity {


    Context context;
    /**
     * Set in onResume; read by the cancel click and the list touch listener.
     */
    InputMethodManager inputMethodManager;
    private CompanyBalanceAdapter adapter;
    private ListView listView;
    private ClearEditText filterEdit;
    private TextView cancelSearchView;
    private FrameLayout listBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_search_activity);
        initContext();
        initViews();
    }

    private void initContext() {
        context = getApplicationContext();
        adapter = new CompanyBalanceAdapter();
    }

    private void initViews() {
        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
        cancelSearchView = (TextView) findViewById(R.id.tv_cancle_search);
        listBackground = (FrameLayout) findViewById(R.id.search_lv_background);
        listView = (ListView) findViewById(R.id.search_lv_local_group);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the visible list, so it indexes the adapter's current
                // result list directly.
                Intent intent = new Intent(context, AllotActivity.class);
                intent.putExtra("isShow", false);
                intent.putExtra("depName", adapter.getBalance(position).getDepName());
                intent.putExtra("depId", adapter.getBalance(position).getDepId());
                // Divides the stored balance by 100D before formatting; for example, a stored
                // 12345 is passed to MONEY_FORMAT as 123.45. The "" + prefix makes the extra a
                // String.
                intent.putExtra("collectBalance",
                        "" + AmountFormats.Formats.MONEY_FORMAT.format(adapter.getBalance(position).getCollectBalance() / 100D));
                startActivity(intent);
                // Finishing here means leaving AllotActivity does not return to this search
                // screen.
                finish();
            }
        });
        bindListeners();

    }

    private void bindListeners() {
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (filterEdit.getText().toString().length() > 0) {
                    cancelSearchView.setText("搜索");
                } else {
                    cancelSearchView.setText("取消");
                }
            }
        });

        cancelSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label set by the watcher decides the action: "取消" closes the screen, and any
                // other label runs the search.
                if ("取消".equals(cancelSearchView.getText().toString())) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    finish();
                } else {
                    // Stays null when the keyword is empty, so the visibility check below must
                    // test for null as well as size.
                    List<CollectBalanceInfo> contacts = null;
                    String keyword = filterEdit.getText().toString();
                    if (!TextUtils.isEmpty(keyword)) {
                        contacts = filterBalances(keyword);
                    }
                    if (contacts != null && contacts.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        listBackground.setVisibility(View.VISIBLE);
                        // Only reached with matches; when nothing matches, the adapter keeps its
                        // earlier rows and only the hidden visibility hides them.
                        adapter.setBalances(contacts);
                    } else {
                        listView.setVisibility(View.INVISIBLE);
                        listBackground.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Hides the keyboard on the first touch of the list and returns false so the ListView
        // still handles scrolling and clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * Reads the full list from the Intent on each call and keeps entries whose department name
     * contains the keyword as a case-sensitive substring. Example: "East" matches "North East" but
     * not "east side".
     */
    private List<CollectBalanceInfo> filterBalances(String keyword) {
        List<CollectBalanceInfo> searchResult = new ArrayList<>();
        for (CollectBalanceInfo balance : (ArrayList<CollectBalanceInfo>) getIntent().getSerializableExtra("list")) {
            if (balance.getDepName().contains(keyword)) {
                searchResult.add(balance);
            }
        }
        return searchResult;
    }

    @Override
    protected void onResume() {
        super.onResume();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(filterEdit, InputMethodManager.SHOW_FORCED);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }


    /**
     * Holds the filtered balances and renders each row's department name and formatted balance.
     */
    private class CompanyBalanceAdapter extends BaseAdapter {

        class BalanceViewHolder {
            public BalanceViewHolder(View view) {
                companyText = (TextView) view.findViewById(R.id.item_allot_num_company);
                numberText = (TextView) view.findViewById(R.id.item_allot_num_num);
            }

            public TextView companyText;
            private TextView numberText;
        }

        /**
         * A single field reused by every getView call; it only holds the holder for the row
         * currently being bound.
         */
        private BalanceViewHolder holder;
        private List<CollectBalanceInfo> balances = new ArrayList<>();


        @Override
        public Object getItem(int position) {
            return getBalance(position);
        }

        /**
         * Copies the entries into the adapter's own list and calls notifyDataSetChanged itself, so
         * callers need not.
         */
        public void setBalances(List<CollectBalanceInfo> searchResult) {
            balances.clear();
            balances.addAll(searchResult);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return balances.size();
        }

        /**
         * Shared by getItem and the row click listener; an index outside the list throws
         * IndexOutOfBoundsException from List.get.
         */
        public CollectBalanceInfo getBalance(int position) {
            return balances.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated without attaching it to the parent; recycled rows get their
            // holder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_allot_num, null, false);
                holder = new BalanceViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (BalanceViewHolder) convertView.getTag();
            }
            holder.companyText.setText(balances.get(position).getDepName());
            // The balance is formatted the same way as the value sent to AllotActivity, so the row
            // and the next screen show the same figure.
            holder.numberText.setText("" + AmountFormats.Formats.MONEY_FORMAT.format(balances.get(position).getCollectBalance() / 100D));

            return convertView;
        }
    }

}
