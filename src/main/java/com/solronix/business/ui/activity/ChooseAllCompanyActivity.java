/*
 * Lets the user pick departments from a superior department and its list of subordinates, both
 * read from the local database through commDBDAO, and hands the choice back to the caller as a
 * result Intent. When the isShowCheckBox extra is false it works as a single picker: tapping the
 * superior row, a list row or a search hit returns that department under "dep" and finishes.
 * Otherwise the selection lives in superChecked plus selectedDeps, which are preloaded from the
 * "data" extra, and the confirm button returns them under "deps" with an "allCheck" flag.
 * getCheckState turns that shared state into the all, none or partial look of the top check box.
 * Pull-to-refresh fetches the structure in RefreshDepsTask, and on a 200 response rereads both
 * lists from the database and drops chosen departments that are no longer listed.
 */
package com.solronix.business.ui.activity;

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
import android.widget.LinearLayout;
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
import java.util.List;

/**
 * 全公司调拨对象选择activity
 */

public class ChooseAllCompanyActivity extends BaseActivity {

    /**
     * Top "select all" image; its drawable follows getCheckState and shows ticked, unticked or
     * partial.
     */
    private ImageView allCheckBox;
    private ImageView superCheckBox;
    private TextView superDepView;
    private PullToRefreshListView listView;

    /**
     * First entry of the stored superDepList; stays null when that list is empty, and then the
     * superior row is hidden.
     */
    private Dep superDep;
    /**
     * Subordinate departments shown in the list; the adapter keeps its own copy, so after this
     * list changes it must be handed over again through setDeps.
     */
    private ArrayList<Dep> subDeps = new ArrayList<Dep>();
    private DepAdapter adapter;
    /**
     * False turns the screen into a single picker: check boxes and the confirm button are hidden,
     * and the first tap returns a result.
     */
    private boolean showCheckBox;

    /**
     * Chosen subordinate departments, matched by department id rather than by object, because
     * entries also arrive from the intent and from the search screen as separate instances. The
     * superior department is never stored here; superChecked records it instead.
     */
    private ArrayList<Dep> selectedDeps = new ArrayList<Dep>();

    private boolean superChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_choose_allot);
        setDefaultHeadContentView();

        // Order matters: initViews and initTitleBar read superDep, superChecked, showCheckBox and
        // the adapter, all of which initData sets.
        initData();
        initViews();
        initTitleBar();
    }

    private void initData() {
        showCheckBox = getIntent().getBooleanExtra("isShowCheckBox", true);
        ArrayList<Dep> superADeps = commDBDAO.getDepList("superDepList");
        if (null != superADeps && superADeps.size() > 0) {
            superDep = superADeps.get(0);
        }
        ArrayList<Dep> subADeps = commDBDAO.getDepList("subordinateDepList");
        if (null != subADeps && subADeps.size() > 0) {
            subDeps.addAll(subADeps);
        }
        // Must run after superDep is loaded, because incoming entries are compared against the
        // superior department's id.
        initSelected();
        adapter = new DepAdapter(subDeps);
    }

    //初始化已选择数据
    private void initSelected() {
        // An entry matching the superior's id only sets superChecked; every other entry is kept in
        // selectedDeps even if it is not in subDeps, until pruneSelected runs after a refresh.
        ArrayList<Dep> deps = (ArrayList<Dep>) getIntent().getSerializableExtra("data");
        if (null != deps) {
            for (Dep dep : deps) {
                if (null != superDep && TextUtils.equals(superDep.getDepartmentId(), dep.getDepartmentId())) {
                    superChecked = true;
                } else {
                    selectedDeps.add(dep);
                }
            }
        }
    }

    private void initViews() {
        allCheckBox = (ImageView) findViewById(R.id.choose_allot_all_cb);
        superCheckBox = (ImageView) findViewById(R.id.choose_allot_super_cb);
        LinearLayout allCheckLayout = (LinearLayout) findViewById(R.id.choose_allot_all_ll);

        LinearLayout superLayout = (LinearLayout) findViewById(R.id.choose_allot_all_super);
        superDepView = (TextView) findViewById(R.id.choose_allot_super_tv);
        // Without a superior department its row is hidden, so the row's click handler below only
        // runs when superDep is set.
        if (null == superDep) {
            superLayout.setVisibility(View.GONE);
        } else {
            superDepView.setText(superDep.getDepartmentName());
        }
        listView = (PullToRefreshListView) findViewById(R.id.choose_allot_sub_lv);

        if (!showCheckBox) {
            allCheckBox.setVisibility(View.GONE);
            superCheckBox.setVisibility(View.GONE);
            allCheckLayout.setVisibility(View.GONE);
        }

        // Initial drawables reflect the preselection made in initSelected.
        refreshAllCheckBox();
        if (superChecked) {
            superCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_t);
        } else {
            superCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_f);
        }
        superLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // In single-picker mode the superior department is returned at once.
                if (!showCheckBox) {
                    Intent data = new Intent();
                    data.putExtra("dep", superDep);
                    setResult(RESULT_OK, data);
                    finish();
                    return;
                }
                // With no subordinates the superior department is the whole set, so the all box is
                // set to match it directly.
                if (subDeps.size() == 0) {
                    if (superChecked) {
                        superChecked = false;
                        superCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_f);
                        allCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_f);
                    } else {
                        superChecked = true;
                        superCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_t);
                        allCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_t);
                    }
                    return;
                }
                if (superChecked) {
                    superChecked = false;
                    superCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_f);
                } else {
                    superChecked = true;
                    superCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_t);
                }
                // With subordinates the all box depends on both parts; for example, ticking the
                // superior while 2 of 3 subordinates are chosen gives state 2, partial.
                refreshAllCheckBox();
            }
        });

        listView.setAdapter(adapter);

        allCheckLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A click toggles between full and empty: from state 0 everything is cleared, and
                // from none or partial everything is selected.
                if (subDeps.size() == 0) {
                    if (getCheckState() == 0) {
                        superChecked = false;
                        superCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_f);
                        allCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_f);
                    } else {
                        superChecked = true;
                        superCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_t);
                        allCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_t);
                    }
                } else {
                    // For example, with 3 subordinates and 1 chosen the state is 2, so the else
                    // branch ticks all 3 plus the superior.
                    if (getCheckState() == 0) {
                        selectedDeps.clear();
                        superChecked = false;
                        superCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_f);
                        allCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_f);
                    } else {
                        selectedDeps.clear();
                        superChecked = true;
                        selectedDeps.addAll(subDeps);
                        superCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_t);
                        allCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_t);
                    }
                    // Redraws the rows, whose ticks getView reads from selectedDeps.
                    adapter.notifyDataSetChanged();
                }
            }
        });
        findViewById(R.id.ll_go_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen receives the superior plus all subordinates under "dep"; its
                // pick comes back in onActivityResult.
                Intent intent = new Intent(ChooseAllCompanyActivity.this, SearchAllCompanyActivity.class);
                ArrayList<Dep> depList = new ArrayList<>();
                if (null != superDep) {
                    depList.add(superDep);
                }
                if (null != subDeps) {
                    depList.addAll(subDeps);
                }
                intent.putExtra("dep", depList);
                startActivityForResult(intent, 0);
            }
        });
        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                                    int idx, long id) {
                if (!showCheckBox) {
                    Intent data = new Intent();
                    // Positions from the refreshable list are one higher than the adapter's, so
                    // position 1 maps to adapter entry 0.
                    data.putExtra("dep", ChooseAllCompanyActivity.this.adapter.getDep(idx - 1));
                    setResult(RESULT_OK, data);
                    finish();
                }

                // Toggles membership by department id, then redraws the rows and the all box.
                if (isSelected(ChooseAllCompanyActivity.this.adapter.getDep(idx - 1))) {
                    removeSelected(ChooseAllCompanyActivity.this.adapter.getDep(idx - 1));
                } else {
                    selectedDeps.add(ChooseAllCompanyActivity.this.adapter.getDep(idx - 1));
                }
                ChooseAllCompanyActivity.this.adapter.notifyDataSetChanged();
                refreshAllCheckBox();
            }

        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh request is only started for a registered user; the stored structure
                // sign is the task's only parameter.
                RegistrationInfo regInfo = RegistrationStore.getInfo(appContext);
                if (regInfo != null) {
                    new RefreshDepsTask().execute(UserInfoStore.getInstance(appContext, regInfo.getUserId())
                            .getStructureSign());
                }
            }
        });
    }

    private void initTitleBar() {
        TitleBarHelper helper = new TitleBarHelper(this);
        // Back finishes without setResult, so the caller receives RESULT_CANCELED.
        helper.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        ).setContactNameClick(0, null);
        helper.setTitle("调拨对象查询");
        if (showCheckBox) {
            // The confirm button exists only in check-box mode.
            helper.setTitleInfo(0, "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Dep> depList = new ArrayList<Dep>();
                    Intent data = new Intent();
                    // With no subordinates, "allCheck" is put as true only when the superior is
                    // ticked; otherwise it is not put at all.
                    if (subDeps.size() == 0) {
                        if (superChecked && null != superDep) {
                            depList.add(superDep);
                            data.putExtra("allCheck", true);
                        }
                    } else {
                        depList.addAll(selectedDeps);
                        if (superChecked && null != superDep) {
                            depList.add(superDep);
                        }
                        // allCheck compares counts only: 3 of 3 subordinates plus the superior
                        // gives true, while 3 of 3 without the superior gives false.
                        if (selectedDeps.size() == subDeps.size() && superChecked) {
                            data.putExtra("allCheck", true);
                        } else {
                            data.putExtra("allCheck", false);
                        }
                    }
                    data.putExtra("deps", depList);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }
    }

    /**
     * Removes the first entry whose department id equals dep's, so a department obtained from
     * another source still removes its stored counterpart.
     */
    private void removeSelected(Dep dep) {
        Iterator<Dep> ito = selectedDeps.iterator();
        while (ito.hasNext()) {
            Dep tmp = ito.next();
            if (TextUtils.equals(dep.getDepartmentId(), tmp.getDepartmentId())) {
                ito.remove();
                break;
            }
        }
    }

    /**
     * Linear scan comparing ids with TextUtils.equals, which also treats two null ids as equal.
     */
    private boolean isSelected(Dep dep) {
        boolean isSelected = false;
        for (Dep tmp : selectedDeps) {
            if (TextUtils.equals(dep.getDepartmentId(), tmp.getDepartmentId())) {
                isSelected = true;
                break;
            }
        }
        return isSelected;
    }

    // 移除不在下级列表中的已选项
    private void pruneSelected() {
        // Iterates over a copy because removeSelected changes selectedDeps, and removing while
        // iterating the list itself would throw ConcurrentModificationException. Each selected id
        // missing from the new subDeps is dropped, which keeps the counts in getCheckState
        // comparable.
        for (Dep dep : new ArrayList<Dep>(selectedDeps)) {
            boolean isSubFound = false;
            for (Dep subDep : subDeps) {
                if (TextUtils.equals(subDep.getDepartmentId(), dep.getDepartmentId())) {
                    isSubFound = true;
                    break;
                }
            }
            if (!isSubFound) {
                removeSelected(dep);
            }
        }
    }

    /**
     * Maps getCheckState to the all box drawable: 0 ticked, 1 unticked, 2 partial.
     */
    private void refreshAllCheckBox() {
        switch (getCheckState()) {
            case 0:
                allCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_t);
                break;
            case 1:
                allCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_f);
                break;
            case 2:
                allCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_s);
                break;

        }
    }

    /**
     * 获取选中状态
     *
     * @return 0：全选  1：全不选 2：半选
     */
    private int getCheckState() {
        // Compares counts, not contents: the superior ticked with 4 of 4 subordinates gives 0,
        // neither chosen gives 1, and any mix gives 2. With no subordinates and the superior
        // ticked, 0 equals 0, so the result is also 0.
        int state = 0;
        if (superChecked) {
            if (selectedDeps.size() == subDeps.size()) {
                state = 0;
            } else {
                state = 2;
            }
        } else {
            if (selectedDeps.size() == 0) {
                state = 1;
            } else {
                state = 2;
            }
        }
        return state;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, since only the search screen is started from here; a
        // cancelled search changes nothing.
        if (resultCode == RESULT_OK) {
            // In single-picker mode the search result is forwarded unchanged as this screen's own
            // result.
            if (!showCheckBox) {
                setResult(RESULT_OK, data);
                finish();
                return;
            }
            // With check boxes the department picked in the search is ticked, as a tap on it would.
            Dep dep = (Dep) data.getSerializableExtra("dep");
            // A hit on the superior sets superChecked; any other hit is added only if its id is
            // not already chosen.
            if (null != superDep && TextUtils.equals(superDep.getDepartmentId(), dep.getDepartmentId())) {
                superChecked = true;
                superCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_t);
            } else if (!isSelected(dep)) {
                selectedDeps.add(dep);
            }
            adapter.notifyDataSetChanged();
            refreshAllCheckBox();
        }
    }

    /**
     * Fetches the company structure off the main thread and applies it to the lists on the main
     * thread.
     */
    private class RefreshDepsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return requestDeps(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String requestDeps(String... params) {
            String result = null;
            RegistrationInfo regInfo = RegistrationStore.getInfo(appContext);
            if (regInfo == null) {
                return result;
            }
            // One timestamp both signs the token and is sent as a string, so the two describe the
            // same moment.
            long time = System.currentTimeMillis();
            result = HttpApi.getStructure(regInfo.generateToken(time), params[0], time + "");
            return result;
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            // Ends the pull-to-refresh animation before any early return, so a failed request also
            // stops it.
            listView.onRefreshComplete();
            if (result == null) {
                return;
            }
            RegistrationInfo regInfo = RegistrationStore.getInfo(appContext);
            if (regInfo == null) {
                return;
            }

            HttpContactsDomain httpDomain = ContactsJsonParser.parseContacts(result, commDBDAO,
                    regInfo.getUserId());
            if (httpDomain == null) {
                return;
            }

            // On 200 the tabs, functions and new structure sign and flag are saved for later
            // refreshes, then the lists are reread. On 401 a re-login starts, and any other code
            // shows the server's message.
            if (httpDomain.getCode() == 200) {
                if (httpDomain.getData() != null) {
                    UserCustomization.saveTabsAndFunctions(httpDomain.getData().getTabs(),
                            httpDomain.getData().getMoreFunctions());
                    UserInfoStore.getInstance(appContext, regInfo.getUserId()).saveStructureSign(
                            httpDomain
                                    .getData()
                                    .getSign(),
                            httpDomain
                                    .getData()
                                    .getFlag());
                }
                //更新modify的数据
                ArrayList<Dep> deps = commDBDAO.getDepList("superDepList");
                // The superior is replaced only when the stored list is non-empty; its tick state
                // is kept and redrawn.
                if (null != deps && deps.size() > 0) {
                    superDep = deps.get(0);
                    superDepView.setText(superDep.getDepartmentName());
                    if (superChecked) {
                        superCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_t);
                    } else {
                        superCheckBox.setBackgroundResource(R.drawable.ym_ic_choose_f);
                    }
                }
                ArrayList<Dep> subDepUpdate = commDBDAO.getDepList("subordinateDepList");
                if (null != subDepUpdate) {
                    // Order matters: the selection is pruned before the all box is recomputed, and
                    // the list goes to the adapter last because the adapter keeps a separate copy.
                    subDeps.clear();
                    subDeps.addAll(subDepUpdate);
                    pruneSelected();
                    refreshAllCheckBox();
                    adapter.setDeps(subDeps);
                }
            } else if (httpDomain.getCode() == 401) {
                new ReLoginTask(appContext).execute("");
            } else {
                Toast.makeText(appContext, httpDomain.msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lists the subordinate departments from its own copy, drawing each row's tick from the
     * activity's selectedDeps.
     */
    private class DepAdapter extends BaseAdapter {
        private List<Dep> deps = new ArrayList<Dep>();
        private ViewHolder holder;

        @Override
        public Object getItem(int position) {
            return getDep(position);
        }

        /**
         * Copies the given list, so later changes to that list reach the adapter only through
         * setDeps.
         */
        public DepAdapter(List<Dep> deps) {
            this.deps.addAll(deps);
        }

        public void setDeps(List<Dep> deps) {
            this.deps.clear();
            this.deps.addAll(deps);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return deps.size();
        }

        public Dep getDep(int position) {
            return deps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // Rows are recycled, with a ViewHolder stored as the view's tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(appContext);
                convertView = inflater.inflate(R.layout.item_choose_company, null, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (!showCheckBox) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            holder.nameView.setText(deps.get(position).getDepartmentName());
            // The tick is recomputed on every bind, so calling notifyDataSetChanged after a
            // selection change redraws every row correctly.
            if (isSelected(deps.get(position))) {
                holder.checkBox.setBackgroundResource(R.drawable.ym_ic_choose_t);
            } else {
                holder.checkBox.setBackgroundResource(R.drawable.ym_ic_choose_f);
            }
            return convertView;
        }

        class ViewHolder {
            public ImageView checkBox;
            public TextView nameView;

            public ViewHolder(View convertView) {
                checkBox = ((ImageView) convertView.findViewById(R.id.item_choose_cpmpany_cb));
                nameView = ((TextView) convertView.findViewById(R.id.item_choose_cpmpany_name));
            }
        }
    }
}
