/*
 * Lists the staff of the user's current department in a pull-to-refresh list, under a header that
 * opens the superior and subordinate screens. onStart fills the list from the structure stored
 * locally under the current user. A pull runs LoadContactsTask, which requests the relations with
 * a time-based token and the saved structure sign, parses the reply, saves the new sign and
 * replaces the rows. Task results and ChatRefreshEvent events both become ActivityHandler
 * messages, which end the refresh, mark it failed or reload the rows. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy.
 */
package com.solronix.business.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.domain.event.ChatRefreshEvent;
import com.solronix.business.domain.event.ValueHolder;
import com.solronix.business.domain.http.contacts.HttpContactsDomain;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.http.contacts.Structure;
import com.solronix.business.tools.ContactsJsonParser;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshListView;
import com.makeramen.roundedimageview.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 工作通讯录列表
 */
public class WorkContactActivity extends BaseActivity implements View.OnClickListener {

    private TitleBarHelper titleBar;
    private LinearLayout superiorLayout;
    private LinearLayout subordinateLayout;
    /**
     * Header section for the current department; showStaffList hides it whenever staffList is
     * empty.
     */
    private LinearLayout currentLayout;
    private PullToRefreshListView listView;
    private ContactAdapter adapter;
    /**
     * Rows shown below the header. Item taps index it at position - 2. showStaffList and
     * handleResponse replace its contents only with a non-empty list, so an empty result keeps the
     * old rows.
     */
    private List<StaffContact> staffList = new ArrayList<>();
    /**
     * Holds the activity only through a weak reference, so a queued or delayed message does not
     * keep a destroyed activity reachable.
     */
    private ActivityHandler handler = new ActivityHandler(this);

    private static class ActivityHandler extends Handler {

        private WeakReference<Activity> activityRef;

        public ActivityHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The activity may already have been collected, and only a WorkContactActivity has the
            // callbacks used below.
            if (activityRef.get() != null && activityRef.get() instanceof WorkContactActivity) {
                WorkContactActivity activity = (WorkContactActivity) activityRef.get();
                switch (msg.what) {
                    // 4097 ends the refresh, 4098 marks it failed and 4108 reloads from local
                    // storage; any other code is ignored.
                    case 4097:
                        activity.finishRefresh();
                        break;
                    case 4098:
                        activity.showLoadError();
                        break;
                    case 4108:
                        activity.refreshData();
                        break;
                }
            }
        }

    }

    public void finishRefresh(){
        listView.onRefreshComplete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initListView, because the list is looked up by id in it.
        setChildContentView(R.layout.activity_work_contact);
        setDefaultHeadContentView();
        initTitleBar();
        initListView();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so coming back from a detail screen re-reads
        // the stored structure.
        showStaffList();
    }

    public void refreshData() {
        showStaffList();
    }

    public void showLoadError() {
        listView.onRefreshFailed();
    }

    /**
     * With no registration info the activity finishes. Otherwise it reads the structure saved
     * under the user id with the key "currentDepList" and shows its staff.
     */
    private void showStaffList(){
        RegistrationInfo info = RegistrationStore.getInfo(appContext);
        if (info == null) {
            finish();
        } else {
            Structure structure = commDBDAO.getStructure(info.getUserId(), "currentDepList");
            if (structure != null && structure.getCurrentDepList() != null && structure.getCurrentDepList().getStaffList() != null) {
                List<StaffContact> staffContactList = structure.getCurrentDepList().getStaffList();
                if (staffContactList != null && staffContactList.size() > 0) {
                    staffList.clear();
                    staffList.addAll(staffContactList);
                }
            }
            // Hides the current-department header when there are no rows, for example on first use
            // with nothing stored.
            if (staffList.size() == 0) {
                currentLayout.setVisibility(View.GONE);
            } else {
                currentLayout.setVisibility(View.VISIBLE);
            }
            // The adapter is created on the first call only; later calls copy the rows into it
            // with updateData.
            if (adapter == null) {
                adapter = new ContactAdapter(appContext, staffList);
                listView.setAdapter(adapter);
            } else {
                adapter.updateData(staffList);
            }
        }
    }

    private void initTitleBar() {
        titleBar = new TitleBarHelper(this);
        titleBar
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WorkContactActivity.this.finish();
                    }
                }).setContactNameClick(0, null)
                .setTitleInfoEnabled(false);
        titleBar.setTitle("工作通讯录");
    }

    private void initListView() {
        // Inflated without a parent because it is passed to addHeaderView.
        View headerView = LayoutInflater.from(appContext).inflate(R.layout.view_work_contact_list_header, null);
        superiorLayout = (LinearLayout) headerView.findViewById(R.id.ll_work_content_superior);
        subordinateLayout = (LinearLayout) headerView.findViewById(R.id.ll_work_content_subordinate);
        currentLayout = (LinearLayout) headerView.findViewById(R.id.ll_work_content_current);
        listView = (PullToRefreshListView) findViewById(R.id.lv_work_content_current);
        ((ListView)listView.getRefreshableView()).addHeaderView(headerView);
        superiorLayout.setOnClickListener(this);
        subordinateLayout.setOnClickListener(this);
        ((ListView)listView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 是刷新头, 1 是列表头
                if (position > 1) {
                    Intent intent = new Intent(WorkContactActivity.this, WorkContactParticularsActivity.class);
                    // A tap at position 3 opens the detail screen with staffList.get(1), the
                    // second staff member.
                    intent.putExtra("info", (Serializable) staffList.get(position - 2));
                    startActivity(intent);
                }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                RegistrationInfo info = RegistrationStore.getInfo(appContext);
                if (info != null) {
                    // Sends the saved structure sign, which handleResponse replaces after each 200
                    // reply. No request is made when no user is registered.
                    new LoadContactsTask().execute(UserInfoStore.getInstance(appContext, info.getUserId()).getStructureSign());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_work_content_superior: //我的上级
                startActivity(new Intent(appContext, WorkContactSuperPartnerActivity.class));
                break;
            case R.id.ll_work_content_subordinate: //我的下级
                startActivity(new Intent(appContext, WorkContactPartnerActivity.class));
                break;

        }
    }

    /**
     * Copies the event's code into a message. A positive delay posts it later: code 4108 with
     * delay 500 calls refreshData after 500 ms.
     */
    public void onEvent(ChatRefreshEvent event) {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = event.getWhat();
            if (event.getDelay() > 0) {
                handler.sendMessageDelayed(message, event.getDelay());
            } else {
                handler.sendMessage(message);
            }
        }
    }

    public void onEvent(ValueHolder valueHolder) {
        // Finishes only when the value is exactly "WorkContactActivity", the simple name of this
        // class.
        if (valueHolder.getValue().equals(WorkContactActivity.class.getSimpleName())) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters and clears queued messages so no event or delayed message reaches the
        // activity after destruction.
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Fetches the contact structure off the main thread and applies the result in onPostExecute.
     */
    private class LoadContactsTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return signRequest(params);
        }

        @Override
        protected void onPostExecute(String responseBodyStr) {
            handleResponse(responseBodyStr);
        }

        /**
         * Returns null when no user is registered or when HttpApi returns nothing. The same
         * millisecond timestamp feeds both the token and the request's time argument.
         */
        protected String signRequest(String... params) {

            String responseBodyStr = null;

            RegistrationInfo info = RegistrationStore.getInfo(appContext);

            if (info != null) {

                long time = System.currentTimeMillis();

                String token = info.generateToken(time);

                responseBodyStr = HttpApi.getRelation(token, params[0], time + "");
            }
            return responseBodyStr;
        }

        protected void handleResponse(String responseBodyStr) {
            super.onPostExecute(responseBodyStr);
            // Skips the result if the task was cancelled or the activity is closing.
            if (!isCancelled() && !isFinishing()) {
                if (responseBodyStr != null) {//请求服务器成功

                    RegistrationInfo info = RegistrationStore.getInfo(appContext);
                    if (info == null) {//未登录

                        // The user signed out while the request was running, so the refresh is
                        // marked failed.
                        handler.sendEmptyMessage(4098);
                    } else {//已登录

                        // The parser receives the DAO and the user id as well as the body.
                        HttpContactsDomain domain = ContactsJsonParser.parseContacts(responseBodyStr, commDBDAO, info.getUserId());

                        if (domain != null && domain.getCode() == 200) {//请求成功
                            //根据用户Id保存通讯录版本号
                            UserInfoStore.getInstance(appContext, info.getUserId()).saveStructureSign(domain.getData().getSign(), domain.getData().getFlag());
                            //刷新数据
                            List<StaffContact> staffContactList = domain.getData().getStructure().getCurrentDepList().getStaffList();
                            if(staffContactList!=null&&staffContactList.size()>0){
                                staffList.clear(); // the rows a tap reads
                                staffList.addAll(staffContactList);
                                // The adapter already exists here because showStaffList ran in
                                // onStart for a registered user.
                                adapter.updateData(staffContactList);
                            }
                            // The refresh is ended even when the new list is empty and the old
                            // rows stay.
                            handler.sendEmptyMessage(4097);
                        } else if (domain != null && domain.getCode() == 401) {//Token 失效，重新登录
                            // Starts a re-login task, marks the refresh failed and shows the
                            // server's message.
                            new ReLoginTask(appContext).execute("");
                            handler.sendEmptyMessage(4098);
                            Toast.makeText(appContext, domain.getMsg(), Toast.LENGTH_SHORT).show();
                        } else if (domain != null && domain.getCode() == 304) {
                            //服务器返回304
                            handler.sendEmptyMessage(4097);
                        } else {
                            // Covers a null parse result and any other code. A message is shown
                            // only when a domain was parsed.
                            handler.sendEmptyMessage(4098);
                            if (domain != null) {
                                Toast.makeText(appContext, domain.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                } else {//请求服务器失败
                    // A null body means the request gave no response. The refresh fails and a
                    // fixed message is shown.
                    handler.sendEmptyMessage(4098);
                    Toast.makeText(appContext, "服务器无响应，请稍候再试！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Keeps its own copy of the rows, so changing staffList has no effect on the display until
     * updateData is called.
     */
    private class ContactAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;
        List<StaffContact> data;

        public ContactAdapter(Context context,List<StaffContact> staffListParam) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            data = new ArrayList<>();
            data.addAll(staffListParam);
        }

        /**
         * Replaces the copy and redraws. Passing staffList itself is allowed because the adapter
         * clears only its own list.
         */
        public void updateData(List<StaffContact> staffListParam) {
            data.clear();
            data.addAll(staffListParam);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so an id does not identify a staff member across updates.
            return position;
        }

        /**
         * Reassigned on every getView call and only meaningful within that call.
         */
        private ContactViewHolder holder;

        @Override
        public View getView(int position, View converView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view; recycled rows take their
            // holder from the tag.
            if (converView == null) {
                converView = inflater.inflate(R.layout.item_work_content, null);
                holder = new ContactViewHolder(converView);
                converView.setTag(holder);
            } else {
                holder = (ContactViewHolder) converView.getTag();
            }

            //重用ImageView取消之前的请求并清空Tag
            if ((holder.imageHead.getTag() != null) && holder.imageHead.getTag() instanceof ImageContainer) {
                ((ImageContainer) holder.imageHead.getTag()).cancelRequest();
                holder.imageHead.setTag(null);
            }

            StaffContact info = data.get(position);
            holder.nameView.setText(info.getStaffName());
            holder.numberView.setText(info.getPhoneNumber());

            // An empty photo URL gets the placeholder directly, with no request.
            if(TextUtils.isEmpty(info.getPhotoUrl())){
                holder.imageHead.setImageResource(R.drawable.centre_ic_unknown_portrait);
            }else{
                ImageContainer imageContainer = ImageLoaderHelper.getInstance(appContext).load(info.getPhotoUrl(),
                        holder.imageHead, R.drawable.centre_ic_unknown_portrait);
                // Keeps the container so the next reuse of this view can cancel the request.
                holder.imageHead.setTag(imageContainer);
            }
            return converView;
        }

        /**
         * Caches the row's three child views so they are looked up once per inflated row.
         */
        class ContactViewHolder {
            public RoundedImageView imageHead;
            public TextView nameView;
            public TextView numberView;

            public ContactViewHolder(View view) {
                imageHead = (RoundedImageView) view.findViewById(R.id.iv_item_work_content_head);
                nameView = (TextView) view.findViewById(R.id.tv_item_work_content_name);
                numberView = (TextView) view.findViewById(R.id.tv_item_work_content_number);
            }
        }
    }
}
