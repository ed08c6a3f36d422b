/*
 * Shows the staff of the cached structure's subordinate department list as an expandable
 * pull-to-refresh list, with one group per department entry and one child per staff member. Each
 * onStart runs refreshData, which reads the structure stored for the registered user from
 * commDBDAO and pushes it into the adapter. A pull starts LoadPartnerContactsTask, which sends the
 * saved structure sign to the server off the UI thread and, on a 200 reply, saves the new sign and
 * replaces the rows. ChatRefreshEvent posts from EventBus go through a handler, and code 4108
 * re-runs the cached load.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.solronix.business.domain.http.contacts.SubordinateDepList;
import com.solronix.business.tools.ContactsJsonParser;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.makeramen.roundedimageview.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 下级合作伙伴
 */
public class WorkContactPartnerActivity extends BaseActivity {
    private TitleBarHelper titleBar;
    private PullToRefreshExpandableListView listView;
    private LinearLayout searchLayout;
    private LinearLayout emptyView;
    /**
     * Created lazily by the first refreshData call, which runs from onStart after onCreate has set
     * up listView; later loads only push new data into it.
     */
    private PartnerExpandableAdapter adapter;
    /**
     * Rows that the child-click listener reads; the adapter keeps its own copy, so every place
     * that changes the rows updates both.
     */
    private List<SubordinateDepList> depList;
    /**
     * Built during field initialisation, so it runs on the Looper of the thread that constructs
     * the activity.
     */
    private PartnerHandler handler = new PartnerHandler(this);

    public WorkContactPartnerActivity() {
        depList = new ArrayList<>();
    }

    /**
     * Public entry point so the static handler can trigger a cached reload without reaching the
     * private method.
     */
    public void refresh() {
        refreshData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_work_contact_partner);
        setDefaultHeadContentView();
        initTitleBar();
        initViews();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so rows reflect whatever the background task or
        // another screen last stored.
        refreshData();
    }

    /**
     * Loads from local storage only; no network call is made here. Without a registration there is
     * no user to read for, so the screen closes.
     */
    private void refreshData() {
        RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
        if (registrationInfo == null) {
            finish();
            return;
        }
        Structure structure = commDBDAO.getStructure(registrationInfo.getUserId(), "subordinateDepList");
        if (structure != null) {
            List<SubordinateDepList> tempList = structure.getSubordinateDepList();
            // A missing or empty cached list leaves the previous rows in place rather than
            // clearing the screen.
            if (tempList != null && tempList.size() > 0) {
                depList.clear();
                depList.addAll(tempList);
            }
        }
        // The adapter copies the list it is given, so later changes to depList are shown only
        // after updateData.
        if (adapter == null) {
            adapter = new PartnerExpandableAdapter(appContext, depList);
            ((ExpandableListView) listView.getRefreshableView()).setAdapter(adapter);
        } else {
            adapter.updateData(depList);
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
        titleBar.setTitle("下级合作伙伴");
    }

    private void initViews() {
        listView = (PullToRefreshExpandableListView) findViewById(R.id.el_work_contact_partner);
        searchLayout = (LinearLayout) findViewById(R.id.ll_go_search);
        emptyView = (LinearLayout) findViewById(R.id.work_contact_partner_nodata);
        // The list widget shows this layout in place of the list while the adapter reports no
        // groups.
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
        ((ExpandableListView) listView.getRefreshableView()).setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // groupPosition and childPosition index depList directly, which holds the same
                // rows as the adapter after each load; the chosen staff entry is passed as a
                // Serializable extra.
                Intent intent = new Intent(appContext, WorkContactParticularsActivity.class);
                intent.putExtra("info", (Serializable) depList.get(groupPosition)
                        .getStaffList().get(childPosition));
                startActivity(intent);
                // Returning true marks the click as handled.
                return true;
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // With no registration the pull starts no task, so nothing calls onRefreshComplete
                // or onRefreshFailed for it.
                RegistrationInfo info = RegistrationStore.getInfo(appContext);
                if (info != null) {
                    UserInfoStore userInfoStore = UserInfoStore.getInstance(appContext, info.getUserId());
                    // The last saved structure sign is sent with the request; a 304 reply is
                    // treated as nothing new to apply.
                    new LoadPartnerContactsTask().execute(userInfoStore.getStructureSign());
                }
            }
        });
    }

    /**
     * EventBus calls this for each ChatRefreshEvent while the activity is registered; posting
     * through the handler moves the work onto the handler's thread and allows the event's delay. A
     * delay of 0 or less sends at once.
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
        // Stops event delivery after destruction; messages already queued on the handler still
        // reach handleMessage.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Static with a weak reference, so queued or delayed messages do not keep a destroyed activity
     * in memory.
     */
    private static class PartnerHandler extends Handler {
        private WeakReference<Activity> activityRef;

        public PartnerHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The weak reference may already be cleared when a delayed message arrives; in that
            // case the message is dropped.
            if (activityRef.get() != null && activityRef.get() instanceof WorkContactPartnerActivity) {
                WorkContactPartnerActivity activity = (WorkContactPartnerActivity) activityRef.get();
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
     * Inner, not static, because child rows load photos through the activity's appContext.
     */
    class PartnerExpandableAdapter extends BaseExpandableListAdapter {
        LayoutInflater inflater;
        List<SubordinateDepList> depList;

        /**
         * Scratch holders reused across calls; each getGroupView or getChildView sets them before
         * use.
         */
        ContactGroupHolder groupHolder;
        ContactChildHolder childHolder;

        List<StaffContact> staffList;

        /**
         * Copies the given list so the adapter's rows change only through updateData.
         */
        public PartnerExpandableAdapter(Context context, List<SubordinateDepList> list) {
            inflater = LayoutInflater.from(context);
            depList = new ArrayList<>();
            depList.addAll(list);
        }

        /**
         * Replaces all rows and asks the list to redraw; groups and children are looked up again
         * by position.
         */
        public void updateData(List<SubordinateDepList> list) {
            depList.clear();
            depList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int i, boolean isExpanded, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.item_contact_partner_father, null);
                groupHolder = new ContactGroupHolder(view);
                view.setTag(groupHolder);
            } else {
                groupHolder = (ContactGroupHolder) view.getTag();
            }
            // The arrow drawable follows the expanded state each time the row is bound, since
            // recycled rows may come from another group.
            if (isExpanded) {
                groupHolder.indicator.setBackgroundResource(R.drawable.contacts_ic_partner_s);
            } else {
                groupHolder.indicator.setBackgroundResource(R.drawable.contacts_ic_partner_f);
            }
            // When the entry has no department object, the header falls back to the department
            // name of its first staff member.
            if (depList.get(i).getDep() != null) {
                groupHolder.nameView.setText(depList.get(i).getDep().getDepartmentName());
            } else {
                groupHolder.nameView.setText(depList.get(i).getStaffList().get(0).getDepartmentName());
            }
            return view;
        }

        /**
         * Ids are plain positions, matching hasStableIds returning false.
         */
        @Override
        public long getGroupId(int i) {
            return i;
        }

        class ContactGroupHolder {
            TextView nameView;
            ImageView indicator;

            public ContactGroupHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.tv_item_contact_partner_father);
                indicator = (ImageView) view.findViewById(R.id.iv_item_contact_partner_father);
            }
        }

        @Override
        public int getGroupCount() {
            return depList.size();
        }

        @Override
        public Object getGroup(int i) {
            return depList.get(i);
        }

        /**
         * A null staff list counts as an empty group, so the group header still shows with no
         * children.
         */
        @Override
        public int getChildrenCount(int i) {
            return depList.get(i).getStaffList() != null ? depList.get(i).getStaffList().size() : 0 ;
        }

        /**
         * Recycled views carry their holder in the tag; new ones are inflated and tagged.
         */
        @Override
        public View getChildView(int i, int j, boolean b, View view, ViewGroup viewGroup) {
            if (view != null) {
                childHolder = (ContactChildHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.item_work_content, null);
                childHolder = new ContactChildHolder(view);
                view.setTag(childHolder);
            }
            // Kept in the adapter field only as the list for the current call; each call
            // overwrites it.
            staffList = depList.get(i).getStaffList();
            StaffContact contact = staffList.get(j);
            // A recycled row may still have a photo request from the row it showed before;
            // cancelling it stops that image from landing on this contact.
            if (childHolder.avatar.getTag() != null && childHolder.avatar.getTag() instanceof ImageLoader.ImageContainer) {
                ((ImageLoader.ImageContainer) childHolder.avatar.getTag()).cancelRequest();
                childHolder.avatar.setTag(null);
            }
            childHolder.nameView.setText(contact.getStaffName());
            childHolder.numberView.setText(contact.getPhoneNumber());
            // Contacts without a photo URL get the placeholder at once; otherwise the placeholder
            // is passed to the loader, and the returned container is stored so the next bind can
            // cancel it.
            if (TextUtils.isEmpty(contact.getPhotoUrl())) {
                childHolder.avatar.setImageResource(R.drawable.centre_ic_unknown_portrait);
            } else {
                ImageLoader.ImageContainer imageContainer = ImageLoaderHelper.getInstance(appContext).load(contact.getPhotoUrl(), childHolder.avatar, R.drawable.centre_ic_unknown_portrait);
                childHolder.avatar.setTag(imageContainer);
            }
            return view;
        }

        /**
         * Child ids are positions within the group, so two groups can report the same child id.
         */
        @Override
        public long getChildId(int i, int j) {
            return j;
        }

        @Override
        public Object getChild(int i, int j) {
            return depList.get(i).getStaffList().get(j);
        }

        class ContactChildHolder {
            RoundedImageView avatar;
            TextView nameView;
            TextView numberView;

            public ContactChildHolder(View view) {
                this.avatar = (RoundedImageView) view.findViewById(R.id.iv_item_work_content_head);
                this.nameView = (TextView) view.findViewById(R.id.tv_item_work_content_name);
                this.numberView = (TextView) view.findViewById(R.id.tv_item_work_content_number);
            }
        }
    }

    /**
     * Takes the structure sign as its only parameter, fetches on a background thread, and applies
     * the reply on the UI thread.
     */
    private class LoadPartnerContactsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            return buildRequest(strings);
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            handleResponse(jsonStr);
        }

        /**
         * Runs on the background thread; returns null when there is no registration, which
         * handleResponse reports as no server reply.
         */
        protected String buildRequest(String... params) {
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            if (info == null) {
                return null;
            }
            // The same millisecond value seeds the token and is sent as decimal text, so a
            // timestamp t goes out both as generateToken(t) and as the string of t.
            long timestamp = System.currentTimeMillis();
            return HttpApi.getRelation(info.generateToken(timestamp), params[0], timestamp + "");
        }

        /**
         * Runs on the UI thread. Every path ends the pull with onRefreshComplete or
         * onRefreshFailed so the spinner stops.
         */
        protected void handleResponse(String jsonStr) {
            super.onPostExecute(jsonStr);
            if (jsonStr != null) {
                RegistrationInfo info = RegistrationStore.getInfo(appContext);
                if (info == null) {
                    listView.onRefreshFailed();
                    return;
                }
                // The parser is given commDBDAO and the user id along with the JSON; its code
                // field chooses which branch runs below.
                HttpContactsDomain mHttpContactsDomain = ContactsJsonParser.parseContacts(jsonStr, commDBDAO, info.getUserId());
                if (mHttpContactsDomain != null && mHttpContactsDomain.getCode() == 200) {
                    UserInfoStore userInfoStore = UserInfoStore.getInstance(appContext, info.getUserId());
                    // Saving the new sign and flag means the next pull sends them in place of the
                    // old sign.
                    userInfoStore.saveStructureSign(mHttpContactsDomain.getData().getSign(), mHttpContactsDomain.getData().getFlag());
                    // Parses the same reply again; its structure provides the new rows.
                    HttpContactsDomain mHttpSubordinateDomain = ContactsJsonParser.parseContacts(jsonStr, commDBDAO, info.getUserId());
                    if (mHttpSubordinateDomain != null && mHttpSubordinateDomain.getData() != null) {
                        List<SubordinateDepList> tempList = mHttpSubordinateDomain.getData().getStructure().getSubordinateDepList();
                        // An empty subordinate list in the reply keeps the rows already shown.
                        if (tempList != null && tempList.size() > 0) {
                            depList.clear(); // the rows a tap reads
                            depList.addAll(tempList);
                            adapter.updateData(tempList);
                        }
                    }
                    listView.onRefreshComplete();
                } else if (mHttpContactsDomain != null && mHttpContactsDomain.getCode() == 401) {
                    //token过期，重新获取
                    ReLoginTask task = new ReLoginTask(appContext);
                    // Starts a background re-login so a later pull can use a fresh token; this
                    // pull still fails.
                    task.execute("");
                    listView.onRefreshFailed();
                    Toast.makeText(appContext, mHttpContactsDomain.getMsg(), Toast.LENGTH_SHORT).show();
                } else if (mHttpContactsDomain != null && mHttpContactsDomain.getCode() == 304) {
                    // No row changes, but the pull completes rather than fails.
                    listView.onRefreshComplete();
                } else {
                    // Any other code, or a reply the parser could not read, fails the pull and
                    // shows the server message or the fixed fallback text.
                    listView.onRefreshFailed();
                    Toast.makeText(appContext, mHttpContactsDomain != null ? mHttpContactsDomain.getMsg() : "服务器无响应，请稍候再试！", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Reached when buildRequest returned null or the request produced no body.
                listView.onRefreshFailed();
                Toast.makeText(appContext, "服务器无响应，请稍候再试！", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
