/*
 * Lets the user tick partner departments from the locally stored subordinate department list and
 * returns the ticked set with an allCheck flag. allDeps holds the rows and selectedDeps holds the
 * ticks, matched by department id. A pull-to-refresh request saves the server's answer and then
 * reloads the rows from the local store. When there are no departments, the select-all row changes
 * only its icon and the confirm button closes without setting a result.
 */
package com.solronix.business.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.UserCustomization;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.domain.http.contacts.Dep;
import com.solronix.business.domain.http.contacts.HttpContactsDomain;
import com.solronix.business.tools.ContactsJsonParser;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;

public class ChooseSubCompanyActivity extends BaseActivity {

    /**
     * Rows in display order, of which the adapter keeps its own copy.
     */
    private ArrayList<Dep> allDeps = new ArrayList<>();
    /**
     * Ticked departments, matched by department id through isSelected.
     */
    private ArrayList<Dep> selectedDeps = new ArrayList<>();
    private DepAdapter adapter;
    private PullToRefreshListView listView;
    private ImageView checkIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_choose_current_contacts);
        setDefaultHeadContentView();
        initData();
        initViews();
        initTitleBar();
    }

    private void initData() {
        // Rows come from the local store. A null or empty answer leaves the list empty, which
        // shows the empty view set in initViews.
        ArrayList<Dep> temp = commDBDAO
                .getDepList("subordinateDepList");
        if (temp != null && temp.size() > 0) {
            allDeps.addAll(temp);
        }
        // Incoming ticks are added as given. They are not checked against the rows until a refresh
        // runs syncSelected.
        ArrayList<Dep> selectedTemp = (ArrayList<Dep>) getIntent().getSerializableExtra("data");
        if (selectedTemp != null) {
            selectedDeps.addAll(selectedTemp);
        }
        adapter = new DepAdapter(allDeps);
    }

    private void initViews() {
        checkIcon = (ImageView) findViewById(R.id.choose_current_contacts_cb);
        listView = (PullToRefreshListView) findViewById(R.id.choose_current_contacts_lv);
        listView.setEmptyView(findViewById(R.id.choose_current_contacts_nodata));
        listView.setAdapter(adapter);
        updateCheckIcon();
        findViewById(R.id.choose_current_contacts_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no rows, only the header icon is set and neither the ticks nor the adapter
                // change. With rows, the all state clears every tick and any other state ticks
                // every row.
                if(allDeps.size() == 0){
                    if (getSelectionState() == 0) {
                        checkIcon.setBackgroundResource(R.drawable.ym_ic_choose_f);
                    } else {
                        checkIcon.setBackgroundResource(R.drawable.ym_ic_choose_t);
                    }
                }else {
                    if (getSelectionState() == 0) {
                        selectedDeps.clear();
                        checkIcon.setBackgroundResource(R.drawable.ym_ic_choose_f);
                    } else {
                        selectedDeps.clear();
                        selectedDeps.addAll(allDeps);
                        checkIcon.setBackgroundResource(R.drawable.ym_ic_choose_t);
                    }
                    adapter.notifyDataSetChanged();

                }
            }
        });
        findViewById(R.id.ll_go_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen gets every row, and its single pick comes back through
                // onActivityResult.
                Intent intent = new Intent(appContext,SearchAllCompanyActivity.class);
                intent.putExtra("dep",allDeps);
                startActivityForResult(intent,0);
            }
        });
        ((ListView)listView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position runs one ahead of the row index, and the department is read from the
                // adapter's copy.
                if (isSelected(adapter.getDep(position - 1))) {
                    removeDep(adapter.getDep(position - 1));
                } else {
                    selectedDeps.add(adapter.getDep(position - 1));
                }
                adapter.notifyDataSetChanged();
                updateCheckIcon();
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
                if (registrationInfo != null) {
                    DepsLoadTask task = new DepsLoadTask();
                    // The stored structure sign goes with the request. Without registration info
                    // no task starts.
                    task.execute(UserInfoStore.getInstance(appContext, registrationInfo.getUserId()).getStructureSign());
                }
            }
        });
    }

    private void initTitleBar() {
        new TitleBarHelper(this).setTitle("选择合作公司").setBackButton(
                R.drawable.cceim_ic_return_title,
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();

                    }
                })
                .setContactNameClick(0, null)
                .setTitleInfo(0, "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With an empty list the screen closes without setResult, so the caller
                        // gets the default cancelled result. Otherwise allCheck compares counts: 4
                        // rows with 4 ticks gives true.
                        if(allDeps.size() == 0){
                            finish();
                        }else {
                            Intent intent = new Intent();
                            intent.putExtra("deps", selectedDeps);
                            if (allDeps.size() == selectedDeps.size()) {
                                intent.putExtra("allCheck", true);
                            } else {
                                intent.putExtra("allCheck", false);
                            }
                            setResult(Activity.RESULT_OK, intent);
                            finish();

                        }
                    }
                });
    }

    /**
     * Holds its own copy of the rows. setDeps replaces that copy and redraws.
     */
    private class DepAdapter extends BaseAdapter {
        private ArrayList<Dep> deps = new ArrayList<>();
        private DepViewHolder holder;

        public DepAdapter(ArrayList<Dep> deps) {
            this.deps.addAll(deps);
        }

        public void setDeps(ArrayList<Dep> deps) {
            this.deps.clear();
            this.deps.addAll(deps);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return deps.size();
        }

        @Override
        public Object getItem(int position) {
            return getDep(position);
        }
        /**
         * Typed access used by the row click handler. It throws for an index outside the copy.
         */
        public Dep getDep(int position){
            return deps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext)
                        .inflate(R.layout.item_choose_company, null, false);
                holder = new DepViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (DepViewHolder) convertView.getTag();
            }
            holder.nameView.setText(deps.get(position).getDepartmentName());
            // The tick for each row comes from selectedDeps, matched by department id.
            if (isSelected(deps.get(position))) {
                holder.checkBox.setBackgroundResource(R.drawable.ym_ic_choose_t);
            } else {
                holder.checkBox.setBackgroundResource(R.drawable.ym_ic_choose_f);
            }
            return convertView;
        }

        class DepViewHolder {
            public ImageView checkBox;
            public TextView nameView;

            public DepViewHolder(View root) {
                checkBox = (ImageView) root.findViewById(R.id.item_choose_cpmpany_cb);
                nameView = (TextView) root.findViewById(R.id.item_choose_cpmpany_name);
            }
        }
    }

    /**
     * The department picked in the search is ticked, as a tap on its row would.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search or missing data leaves the selection unchanged. A department already
        // ticked is not added again.
        if (resultCode == RESULT_OK && data != null) {
            Dep dep = (Dep) data.getSerializableExtra("dep");
            if (dep != null && !isSelected(dep)) {
                selectedDeps.add(dep);
            }
            adapter.notifyDataSetChanged();
            updateCheckIcon();
        }
    }

    private void removeDep(Dep dep) {
        // Removes the first tick with the same department id. Adds are guarded by isSelected, so
        // one match is enough.
        for (Iterator<Dep> iterator = selectedDeps.iterator(); iterator.hasNext(); ) {
            Dep temp = iterator.next();
            if (TextUtils.equals(dep.getDepartmentId(), temp.getDepartmentId())) {
                iterator.remove();
                break;
            }
        }
    }

    private boolean isSelected(Dep item) {
        // Linear scan by department id. TextUtils.equals also treats two null ids as equal.
        for (Dep temp : selectedDeps) {
            if (TextUtils.equals(item.getDepartmentId(), temp.getDepartmentId())) {
                return true;
            }
        }
        return false;
    }

    // Drops selections that are no longer in the department list
    private void syncSelected() {
        // Example: with ticks D1 and D2 and reloaded rows D1 and D3, D2 is dropped and the header
        // shows a partial tick.
        for (Iterator<Dep> iterator = selectedDeps.iterator(); iterator.hasNext(); ) {
            Dep select = iterator.next();
            boolean found = false;
            for (Dep dep : allDeps) {
                if (TextUtils.equals(dep.getDepartmentId(), select.getDepartmentId())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                iterator.remove();
            }
        }
    }

    // 0: all selected, 1: none selected, 2: partly selected
    private int getSelectionState() {
        // Emptiness is checked first, so no rows and no ticks gives 1, not 0. With 3 rows, 3 ticks
        // gives 0 and 1 tick gives 2.
        return selectedDeps.size() == 0 ? 1 :
                (selectedDeps.size() == allDeps.size() ? 0 : 2);
    }

    private void updateCheckIcon() {
        // Icons: t for all, f for none, s for a partial selection.
        switch (getSelectionState()) {
            case 0:
                checkIcon.setBackgroundResource(R.drawable.ym_ic_choose_t);
                break;
            case 1:
                checkIcon.setBackgroundResource(R.drawable.ym_ic_choose_f);
                break;
            case 2:
                checkIcon.setBackgroundResource(R.drawable.ym_ic_choose_s);
                break;
        }
    }

    /**
     * Runs the structure request off the main thread and handles the raw response string on it.
     */
    private class DepsLoadTask extends AsyncTask<String, Integer, String>{

        @Override
        protected String doInBackground(String... params) {
            return buildRequest(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResponse(s);
        }

        protected String buildRequest(String...params){
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
            if(registrationInfo == null){
                return null;
            }
            long timeStamp = System.currentTimeMillis();
            // The token comes from the same millisecond timestamp that is sent with the request.
            String token = registrationInfo.generateToken(timeStamp);
            return HttpApi.getStructure(token,params[0],timeStamp+"");
        }

        protected void handleResponse(String response){
            super.onPostExecute(response);
            // The spinner stops first, so every early return below still ends the refresh.
            listView.onRefreshComplete();
            if(response == null){
                return;
            }
            RegistrationInfo registrationInfo =
                    RegistrationStore.getInfo(appContext);
            if (registrationInfo == null) {
                return;
            }
            HttpContactsDomain domain = ContactsJsonParser.parseContacts(response, commDBDAO, registrationInfo.getUserId());
            if(domain == null){
                return;
            }
            // On 200, when data is present, the tabs, extra functions and structure sign are
            // saved. The rows are then read back from the local store rather than from the
            // response, and a null list keeps the old rows and ticks.
            if(200 == domain.getCode()){
                if(domain.getData() != null) {
                    UserCustomization.saveTabsAndFunctions(domain.getData().getTabs(),
                            domain.getData().getMoreFunctions());
                    UserInfoStore.getInstance(appContext, registrationInfo.getUserId()).saveStructureSign(domain.getData().getSign(), domain.getData().getFlag());
                }
                ArrayList<Dep> temp = commDBDAO
                        .getDepList("subordinateDepList");
                if (temp != null) {
                    allDeps.clear();
                    allDeps.addAll(temp);
                    // Stale ticks are pruned before the header icon reads the counts.
                    syncSelected();
                    updateCheckIcon();
                    adapter.setDeps(allDeps);
                }
            } else if (401 == domain.getCode()) {
                ReLoginTask reLoginTask = new ReLoginTask(appContext);
                reLoginTask.execute("");
            } else {
                // Any other code shows the server's message.
                Toast.makeText(appContext, domain.msg, Toast.LENGTH_LONG).show();
            }
        }
    }

}
