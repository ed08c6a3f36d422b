/*
 * Shows the staff of the cached structure's super department list as a flat pull-to-refresh list
 * that opens a contact's details on tap. Each onStart runs refreshData, which reads the structure
 * stored for the registered user under the "superDepList" key and passes its staff list to
 * StaffListAdapter. A pull runs LoadSuperContactsTask, which sends the saved structure sign, saves
 * the new sign on a 200 reply and replaces the rows. ChatRefreshEvent posts are relayed through a
 * weakly referencing handler, and code 4108 reloads from the cache.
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

import com.android.volley.toolbox.ImageLoader;
import com.solronix.business.R;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.domain.event.ChatRefreshEvent;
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
 * 上级合作伙伴
 */
public class WorkContactSuperPartnerActivity extends BaseActivity {
    private TitleBarHelper titleBar;
    private LinearLayout searchLayout;
    private LinearLayout emptyView;
    private StaffListAdapter adapter;
    /**
     * Rows that the item-click listener reads; the adapter holds its own copy, and both are
     * updated together.
     */
    private List<StaffContact> staffList;
    private PullToRefreshListView listView;
    /**
     * Constructed with the activity, so it uses the Looper of the thread that constructs the
     * activity.
     */
    private SuperPartnerHandler handler = new SuperPartnerHandler(this);

    public WorkContactSuperPartnerActivity() {
        staffList = new ArrayList<>();
    }

    /**
     * Public hook for the static handler, which cannot call the private refreshData.
     */
    public void refresh() {
        refreshData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_work_contact_super_partner);
        setDefaultHeadContentView();
        // Events arriving before the views exist only post handler messages, which run after
        // onCreate returns on that thread.
        EventBus.getDefault().register(this);
        initTitleBar();
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshData();
    }

    /**
     * Cache-only load; without a registration there is no user id to read for, so the activity
     * finishes.
     */
    private void refreshData() {
        RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
        if (registrationInfo == null) {
            finish();
            return;
        }
        Structure structure = commDBDAO.getStructure(registrationInfo.getUserId(), "superDepList");
        // A structure without a super department entry, or with an empty staff list, leaves the
        // current rows unchanged.
        if (structure != null && structure.getSuperDepList() != null) {
            List<StaffContact> tempList = structure.getSuperDepList().getStaffList();
            if (tempList != null && tempList.size() > 0) {
                staffList.clear();
                staffList.addAll(tempList);
            }
        }
        // The adapter is made on the first load, after initViews has found listView, and only
        // updated afterwards.
        if (adapter == null) {
            adapter = new StaffListAdapter(appContext, staffList);
            listView.setAdapter(adapter);
        } else {
            adapter.updateData(staffList);
        }
    }


    private void initTitleBar() {
        titleBar = new TitleBarHelper(this);
        titleBar.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }).setContactNameClick(0, null).setTitleInfoEnabled(false);
        titleBar.setTitle("上级合作伙伴");
    }

    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.lv_work_contact_super);
        searchLayout = (LinearLayout) findViewById(R.id.ll_go_search);
        emptyView = (LinearLayout) findViewById(R.id.work_contact_super_nodata);
        // The list widget shows this layout in place of the list while the adapter has no rows.
        listView.setEmptyView(emptyView);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistrationInfo info = RegistrationStore.getInfo(appContext);
                if (info != null) {
                    Intent searchIntent = new Intent(appContext, ContactsSearchActivity.class);
                    searchIntent.putExtra("userId", info.getUserId());
                    startActivity(searchIntent);
                }
            }
        });
        ((ListView) listView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // position 0 is the pull-to-refresh header
                if (i > 0) {
                    Intent intent = new Intent(appContext, WorkContactParticularsActivity.class);
                    // Positions are offset by one, so tapping position 3 opens staffList entry 2.
                    intent.putExtra("info", (Serializable) staffList.get(i - 1));
                    startActivity(intent);
                }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Without a registration no task starts, so nothing ends this pull.
                RegistrationInfo info = RegistrationStore.getInfo(appContext);
                if (info != null) {
                    UserInfoStore userInfoStore = UserInfoStore.getInstance(appContext, info.getUserId());
                    // Sends the last saved structure sign so the server can answer 304 when
                    // nothing changed.
                    new LoadSuperContactsTask().execute(userInfoStore.getStructureSign());
                }
            }
        });
    }

    /**
     * EventBus delivers on the posting thread; queuing a message moves the reload onto the
     * handler's thread and honours the event's delay. Values of 0 or less send the message at
     * once.
     */
    public void onEvent(ChatRefreshEvent refreshEvent) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = refreshEvent.getWhat();
            if (refreshEvent.getDelay() > 0) {
                handler.sendMessageDelayed(msg, refreshEvent.getDelay());
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Holds the activity weakly, so pending or delayed messages do not keep a finished screen
     * alive.
     */
    private static class SuperPartnerHandler extends Handler {
        private WeakReference<Activity> activityRef;

        public SuperPartnerHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips the message when the activity has already been collected.
            if (activityRef.get() != null && activityRef.get() instanceof WorkContactSuperPartnerActivity) {
                WorkContactSuperPartnerActivity activity = (WorkContactSuperPartnerActivity) activityRef.get();
                switch (msg.what) {
                    // event code that asks for the list to be reloaded
                    case 4108:
                        activity.refresh();
                        break;
                }
            }
        }
    }

    /**
     * Fetches with the saved sign on a background thread and applies the reply on the UI thread.
     */
    private class LoadSuperContactsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            return buildRequest(strings);
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            handleResponse(jsonStr);
        }

        /**
         * Background step; a missing registration returns null, which handleResponse reports as no
         * server reply.
         */
        protected String buildRequest(String... params) {
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            if (info == null) {
                return null;
            }
            // One millisecond value feeds both the token and the decimal timestamp string, so both
            // are built from the same t.
            long timestamp = System.currentTimeMillis();
            return HttpApi.getRelation(info.generateToken(timestamp), params[0], timestamp + "");
        }

        /**
         * UI-thread step; every branch calls onRefreshComplete or onRefreshFailed so the pull
         * spinner stops.
         */
        protected void handleResponse(String jsonStr) {
            super.onPostExecute(jsonStr);
            if (jsonStr != null) {
                RegistrationInfo info = RegistrationStore.getInfo(appContext);
                if (info == null) {
                    listView.onRefreshFailed();
                    return;
                }
                // The code in the parsed reply picks the branch: 200 applies data, 401 re-logs in,
                // 304 completes with no change, anything else fails.
                HttpContactsDomain mHttpContactsDomain = ContactsJsonParser.parseContacts(jsonStr, commDBDAO, info.getUserId());
                if (mHttpContactsDomain != null && mHttpContactsDomain.getCode() == 200) {
                    UserInfoStore userInfoStore = UserInfoStore.getInstance(appContext, info.getUserId());
                    // The stored sign and flag are what the next pull sends.
                    userInfoStore.saveStructureSign(mHttpContactsDomain.getData().getSign(), mHttpContactsDomain.getData().getFlag());
                    List<StaffContact> tempList = mHttpContactsDomain.getData().getStructure().getSuperDepList().getStaffList();
                    // An empty staff list in the reply keeps the rows already shown.
                    if (tempList != null && tempList.size() > 0) {
                        staffList.clear(); // the rows a tap reads
                        staffList.addAll(tempList);
                        adapter.updateData(tempList);
                    }
                    listView.onRefreshComplete();
                } else if (mHttpContactsDomain != null && mHttpContactsDomain.getCode() == 401) {
                    // Starts a background re-login so a later pull can use a fresh token, while
                    // this pull is marked failed and the server message is shown.
                    ReLoginTask task = new ReLoginTask(appContext);
                    task.execute("");
                    listView.onRefreshFailed();
                    Toast.makeText(appContext, mHttpContactsDomain.getMsg(), Toast.LENGTH_SHORT).show();
                } else if (mHttpContactsDomain != null && mHttpContactsDomain.getCode() == 304) {
                    // Nothing to apply, so the pull completes without touching the rows.
                    listView.onRefreshComplete();
                } else {
                    // An unknown code or an unreadable reply fails the pull and shows the server
                    // message, or the fixed text when nothing was parsed.
                    listView.onRefreshFailed();
                    Toast.makeText(appContext, mHttpContactsDomain != null ? mHttpContactsDomain.getMsg() : "服务器无响应，请稍候再试！", Toast.LENGTH_SHORT).show();
                }
            } else {
                listView.onRefreshFailed();
                Toast.makeText(appContext, "服务器无响应，请稍候再试！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Inner class so getView can load photos through the activity's appContext.
     */
    class StaffListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context context;
        List<StaffContact> staffList;
        StaffViewHolder holder;

        /**
         * Copies the incoming list so rows change only through updateData.
         */
        public StaffListAdapter(Context context, List<StaffContact> list) {
            this.context = context;
            this.staffList = new ArrayList<>();
            inflater = LayoutInflater.from(context);
            staffList.addAll(list);
        }


        class StaffViewHolder {
            public RoundedImageView avatar;
            public TextView nameView;
            public TextView numberView;

            public StaffViewHolder(View view) {
                this.avatar = (RoundedImageView) view.findViewById(R.id.iv_item_work_content_head);
                this.nameView = (TextView) view.findViewById(R.id.tv_item_work_content_name);
                this.numberView = (TextView) view.findViewById(R.id.tv_item_work_content_number);
            }
        }

        /**
         * Replaces every row and triggers a redraw; item ids are positions, so nothing else is
         * kept between updates.
         */
        public void updateData(List<StaffContact> list) {
            staffList.clear();
            staffList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return staffList.size();
        }

        @Override
        public Object getItem(int i) {
            return staffList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Recycled views carry their holder in the tag; new ones are inflated and tagged before
         * binding.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.item_work_content, null);
                holder = new StaffViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (StaffViewHolder) view.getTag();
            }
            StaffContact contact = staffList.get(i);
            // A recycled row can still be loading a photo for the contact it showed earlier;
            // cancelling the stored container stops that image from overwriting this one.
            if (holder.avatar.getTag() != null && holder.avatar.getTag() instanceof ImageLoader.ImageContainer) {
                ((ImageLoader.ImageContainer) holder.avatar.getTag()).cancelRequest();
                holder.avatar.setTag(null);
            }
            holder.nameView.setText(contact.getStaffName());
            holder.numberView.setText(contact.getPhoneNumber());
            // No URL means the placeholder at once; otherwise the loader shows the placeholder
            // until the photo arrives, and its container is kept for cancelling on the next bind.
            if (TextUtils.isEmpty(contact.getPhotoUrl())) {
                holder.avatar.setImageResource(R.drawable.centre_ic_unknown_portrait);
            } else {
                ImageLoader.ImageContainer imageContainer = ImageLoaderHelper.getInstance(appContext).load(contact.getPhotoUrl(), holder.avatar, R.drawable.centre_ic_unknown_portrait);
                holder.avatar.setTag(imageContainer);
            }
            return view;
        }
    }
}
