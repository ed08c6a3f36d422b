/*
 * Searches the departments passed in the intent extra "dep" by name and returns the chosen one to
 * the caller. Typing toggles the right-hand button between 取消, which hides the keyboard and closes
 * the screen, and 搜索, which filters by substring and shows the matches in the list. Tapping a row
 * puts that Dep in the result intent under "dep" with RESULT_OK. The input method manager is
 * fetched in onResume, before any listener that uses it can fire, and the keyboard is requested
 * each time the screen resumes.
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
import com.solronix.business.domain.http.contacts.Dep;
import com.solronix.business.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

public class SearchAllCompanyActivity extends Activity {
    Context appContext;


    private ListView listView;
    private CompanyAdapter adapter;
    private ClearEditText filterEdit;
    private TextView cancelSearchView;
    private FrameLayout searchBackground;
    InputMethodManager inputMethodManager;
    private List<Dep> depList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_search_activity);
        initData();
        initViews();
    }

    private void initData() {
        appContext = getApplicationContext();
        // The cast is unchecked, so the caller must put a serializable List of Dep under "dep".
        depList = (List<Dep>) getIntent().getSerializableExtra("dep");
        adapter = new CompanyAdapter();
    }

    private void initViews() {
        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
        cancelSearchView = (TextView) findViewById(R.id.tv_cancle_search);
        searchBackground = (FrameLayout) findViewById(R.id.search_lv_background);
        listView = (ListView) findViewById(R.id.search_lv_local_group);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The result carries the department of the row, from the filtered list last shown.
                intent.putExtra("dep", adapter.getDep(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        initListeners();
    }
    private void initListeners() {
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button label doubles as its mode: the click handler below compares its text
                // against 取消, so the two literals must stay identical.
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
                if ("取消".equals(cancelSearchView.getText().toString())) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    finish();
                } else {
                    String filterString = filterEdit.getText().toString();
                    List<Dep> results = null;
                    // An empty filter leaves results null and hides the list. A non-empty filter
                    // gives a list, empty when nothing matches, and an empty list also hides the
                    // list and background.
                    if (!TextUtils.isEmpty(filterString)) {
                        results = filterDeps(filterString);
                    }
                    if (results != null && results.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        searchBackground.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.INVISIBLE);
                        searchBackground.setVisibility(View.INVISIBLE);
                    }
                    adapter.setData(results);
                }
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard on the first touch of any tap or scroll. Returning false lets
                // the list still handle the touch, so row clicks keep working.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
    }
    /**
     * Matching is a case-sensitive substring test on the department name, and matches keep the
     * order of depList. For example, filter "Sales" keeps "East Sales" but not "sales".
     */
    private List<Dep> filterDeps(String filterString) {
        List<Dep> deps = new ArrayList<Dep>();
        for (Dep dep : depList) {
            if (dep.getDepartmentName().contains(filterString)) {
                deps.add(dep);
            }
        }
        return deps;
    }

    @Override
    protected void onResume() {
        super.onResume();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput asks for the keyboard on the filter field. toggleSoftInput flips the
        // keyboard's current state rather than only opening it.
        inputMethodManager.showSoftInput(filterEdit, InputMethodManager.SHOW_FORCED);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Shows the departments from the last search. setData replaces items as a whole, so positions
     * passed to getDep refer to the list currently on screen.
     */
    private class CompanyAdapter extends BaseAdapter {
        private List<Dep> items = new ArrayList<Dep>();
        /**
         * Scratch state reused across getView calls; it is only meaningful during a single call.
         */
        private ViewHolder holder;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getDep(position);
        }

        public Dep getDep(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then recycled. The ViewHolder kept in the view's tag
            // avoids a findViewById call when a row is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.item_choose_company, null, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Dep dep = items.get(position);
            holder.nameView.setText(dep.getDepartmentName());
            return convertView;
        }

        /**
         * Copies the given list into items instead of keeping a reference, then tells the ListView
         * to redraw.
         */
        public void setData(List<Dep> data) {
            items.clear();
            items.addAll(data);
            notifyDataSetChanged();
        }

        class ViewHolder {
            public TextView nameView;

            public ViewHolder(View layout) {
                nameView = (TextView) layout.findViewById(R.id.item_choose_cpmpany_name);
            }
        }
    }

}
