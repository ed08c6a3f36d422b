/*
 * Shows a contacts screen: a pull-to-refresh list whose header holds rows for work contacts and
 * group chat, followed by the user's usual contacts. On resume the rows are filled from the local
 * store for the registered user. A pull-down starts a background task that sends the stored
 * contacts sign to the server, saves the returned sign on success and replaces the rows. The task
 * ends the refresh through a handler holding a weak reference to the fragment. The adapter reads
 * and writes the fragment's contacts list, so the row click handler indexes the same data the rows
 * show.
 */
package com.solronix.business.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.solronix.business.R;
import com.solronix.business.YMengApp;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.domain.http.contacts.HttpUsualContactsDomain;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.im.ui.ContactsDiscussActivity;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.ContactsJsonParser;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.WorkContactActivity;
import com.solronix.business.ui.activity.WorkContactParticularsActivity;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshListView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * @类名 ContactsFragment
 * @功能描述 //通讯录界面
 */
public class ContactsFragment extends Fragment implements View.OnClickListener {
    /**
     * 常用联系人
     */
    private PullToRefreshListView contactList;
    /**
     * Created in onCreateView; onResume and the refresh task both call setContacts on it, so the
     * view must exist first.
     */
    private ContactsAdapter contactsAdapter;
    /**
     * 常联系人数据
     */
    private List<StaffContact> contacts = new ArrayList<>();
    /**
     * 获取手机注册信息
     */
    private RegistrationInfo registrationInfo;
    /**
     * 本地数据库
     */
    private AppVersionStore contactDao;

    /**
     * 业务team
     */
    private RelativeLayout workContactsLayout;

    /**
     * 发起群聊
     */
    private RelativeLayout groupChatLayout;

    //常用联系人
    private LinearLayout usualContactsLayout;


    /**
     * 更新handler
     */
    private RefreshHandler refreshHandler = new RefreshHandler(this);

    /**
     * 工作联系人（常用联系人下拉刷新）
     */
    public void finishRefresh() {
        // Called by RefreshHandler for REFRESH_FINISH and for any unknown message code.
        contactList.onRefreshComplete();
    }

    /**
     * 工作联系人（常用联系人下拉刷新失败）
     */
    public void finishRefreshWithError() {
        // Called by RefreshHandler for REFRESH_FAIL.
        contactList.onRefreshFailed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same store is read on resume for saved contacts and handed to the parser in the
        // refresh task.
        contactDao = AppVersionStore.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_contacts, null, false);
        // The header is inflated apart from the main layout and holds the two action rows and the
        // usual-contacts caption.
        View headerView = inflater.inflate(R.layout.view_contact_list_header, null);
        workContactsLayout = (RelativeLayout) headerView.findViewById(R.id.rl_contacts_work_contacts);
        groupChatLayout = (RelativeLayout) headerView.findViewById(R.id.rl_contacts_group);
        contactList = (PullToRefreshListView) mainView.findViewById(R.id.lv_contents_usual);
        // This caption is shown only when the store holds at least one usual contact; see
        // onResume.
        usualContactsLayout = (LinearLayout) headerView.findViewById(R.id.ll_contents_usual);
        ((ListView) contactList.getRefreshableView()).addHeaderView(headerView);
        // The header is added before the adapter is set, which older ListView versions require.
        contactsAdapter = new ContactsAdapter(getActivity());
        contactList.setAdapter(contactsAdapter);
        ((ListView) contactList.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the headers (the list's refresh row 0 and the header added above, 1)
                // are ignored here; its own rows handle their clicks through onClick.
                if (position > 1) {
                    // For example, row position 2 opens contacts[0] and position 3 opens
                    // contacts[1].
                    Intent in = new Intent(getActivity(), WorkContactParticularsActivity.class);
                    // The row index is two ahead of the index in contacts.
                    in.putExtra("info", (Serializable) contacts.get(position - 2));
                    startActivity(in);
                }
            }
        });


        contactList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                //签到用户信息
                RegistrationInfo register = RegistrationStore.getInfo(YMengApp.getAppContext());
                // The task gets the registered user's stored contacts sign as its single
                // parameter.
                if (register != null) {
                    //用户信息
                    new UsualContactsTask().execute(new String[]{UserInfoStore.getInstance(YMengApp.getAppContext(),
                            register.getUserId()).getContactsSign()});
                }
            }
        });
        // Both header rows are routed to onClick, which tells them apart by id.
        workContactsLayout.setOnClickListener(this);
        groupChatLayout.setOnClickListener(this);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on each resume; the refresh task uses this field off the main thread for the
        // token and the user id.
        registrationInfo = RegistrationStore.getInfo(getActivity());
        if (registrationInfo != null) {
            // This local list shadows the list view field of the same name and holds only stored
            // contacts.
            List<StaffContact> contactList = contactDao.getUsualContacts(registrationInfo.getUserId());
            if (contactList != null && contactList.size() > 0) {
                contactsAdapter.setContacts(contactList);
                usualContactsLayout.setVisibility(View.VISIBLE);
            } else {
                // With no stored contacts only the caption is hidden; the adapter keeps whatever
                // rows it already had.
                usualContactsLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_contacts_work_contacts:
                //工作联系人
                startActivity(new Intent(getActivity(), WorkContactActivity.class));
                break;
            case R.id.rl_contacts_group:
                //群聊
                startActivity(new Intent(getActivity(), ContactsDiscussActivity.class));
                break;
        }
    }

    /**
     * 常用联系人
     */
    private class UsualContactsTask extends BaseAsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // execute is given a String[], so the varargs array is that array and params[0] is the
            // contacts sign.
            return fetchUsualContacts((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // All result handling is moved into handleResponse, which runs on the main thread.
            handleResponse((HttpUsualContactsDomain) o);
        }

        protected HttpUsualContactsDomain fetchUsualContacts(String... params) {
            // One timestamp feeds both the token and the request argument, so the two always
            // agree.
            long timestamp = System.currentTimeMillis();
            String result = HttpApi.getContactList(
                    registrationInfo.generateToken(timestamp), params[0], "" + timestamp);

            // A null or empty response becomes null, which handleResponse reports as no server
            // response.
            return TextUtils.isEmpty(result) ? null : ContactsJsonParser.parseUsualContacts(result,
                    contactDao, registrationInfo.getUserId());
        }

        protected void handleResponse(HttpUsualContactsDomain domain) {
            // Runs the base class's post-execute work, since onPostExecute above does not call it.
            super.onPostExecute(domain);
            // Stops before touching views or showing toasts when the task was cancelled or the
            // fragment has no live activity.
            if (isCancelled() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            //domain为空服务器无响应，code为401登录超时，返回其他信息结束刷新，获取code=200成功结束刷新
            if (domain == null) {
                // No response: the refresh ends as failed and a toast is shown.
                refreshHandler.sendEmptyMessage(RefreshHandler.REFRESH_FAIL);
                Toast.makeText(getActivity(), "服务器无响应，请稍候再试！", Toast.LENGTH_SHORT).show();
                return;
            } else if (domain.getCode() == 200) {
                // Success: the refresh ends, the new sign is saved for the next request, and the
                // rows are replaced only if the list is non-empty.
                refreshHandler.sendEmptyMessage(RefreshHandler.REFRESH_FINISH);
                //用户信息
                RegistrationInfo register = RegistrationStore.getInfo(YMengApp.getAppContext());
                if (register != null) {
                    UserInfoStore.getInstance(YMengApp.getAppContext(), register.getUserId())
                            .saveContactsSign(domain.getData().getSign(), null);
                }
                List<StaffContact> data = domain.getData().getContacts();
                if (data != null && data.size() > 0) {
                    // An empty or missing list keeps the previous rows instead of clearing them.
                    contactsAdapter.setContacts(data);
                }
            } else if (domain.getCode() == 401) {
                // Expired login: the refresh fails, a re-login task starts and the server message
                // is shown.
                refreshHandler.sendEmptyMessage(RefreshHandler.REFRESH_FAIL);
                //重新登录
                new ReLoginTask(getActivity()).execute("");
                Toast.makeText(getActivity(), domain.getMsg(), Toast.LENGTH_SHORT).show();
            } else if (domain.getCode() == 304) {
                // Code 304 ends the refresh as finished with no data change and no toast.
                refreshHandler.sendEmptyMessage(RefreshHandler.REFRESH_FINISH);
            } else {
                // Any other code ends the refresh as failed and shows the server message.
                refreshHandler.sendEmptyMessage(RefreshHandler.REFRESH_FAIL);
                Toast.makeText(getActivity(), domain.getMsg(), Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * 常用联系人Adapter
     */
    class ContactsAdapter extends BaseAdapter {
        Context context;
        /**
         * Reassigned on every getView call, so it is only meaningful within that call.
         */
        ContactViewHolder holder;
        LayoutInflater inflater;


        public ContactsAdapter(Context context) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public void setContacts(List<StaffContact> itemContacts) {
            // Copies into the fragment's own list rather than keeping the caller's list, so the
            // click handler and getCount stay in step.
            contacts.clear();
            contacts.addAll(itemContacts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since contacts carry no separate id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // New views get a holder stored in their tag; recycled views reuse it to skip
            // findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_work_content, null);
                holder = new ContactViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }
            final StaffContact friend = contacts.get(position);
            // A recycled view may still have a pending photo request from its earlier row;
            // cancelling it keeps an old photo from landing on this row.
            if (holder.avatarView.getTag() != null && holder.avatarView.getTag() instanceof ImageLoader.ImageContainer) {
                ((ImageLoader.ImageContainer) holder.avatarView.getTag()).cancelRequest();
                holder.avatarView.setTag(null);
            }
            holder.nameView.setText(friend.getStaffName());
            holder.numberView.setText(friend.getPhoneNumber());
            // Contacts without a photo URL show the default portrait.
            if (TextUtils.isEmpty(friend.getPhotoUrl())) {
                holder.avatarView.setImageResource(R.drawable.centre_ic_unknown_portrait);
            } else {
                ImageLoader.ImageContainer imageContainer = ImageLoaderHelper.getInstance(
                        getActivity()).load(friend.getPhotoUrl(), holder.avatarView, R.drawable.centre_ic_unknown_portrait);
                // The request is kept in the tag so the next rebinding of this view can cancel it.
                holder.avatarView.setTag(imageContainer);
            }
            return convertView;
        }

        /**
         * Holds the three child views of one row, looked up once when the row is inflated.
         */
        class ContactViewHolder {
            public RoundedImageView avatarView;
            public TextView nameView;
            public TextView numberView;

            public ContactViewHolder(View convertView) {
                avatarView = (RoundedImageView) convertView.findViewById(R.id.iv_item_work_content_head);
                nameView = (TextView) convertView.findViewById(R.id.tv_item_work_content_name);
                numberView = (TextView) convertView.findViewById(R.id.tv_item_work_content_number);
            }
        }
    }


    /**
     * 更新通讯录Handler
     */
    private static class RefreshHandler extends Handler {

        /**
         * Message codes sent by the refresh task; any other code is handled like REFRESH_FINISH.
         */
        public static final int REFRESH_FINISH = 4097;
        public static final int REFRESH_FAIL = 4098;
        /**
         * Weak, so queued messages do not keep a destroyed fragment in memory.
         */
        private WeakReference<ContactsFragment> fragmentRef;

        public RefreshHandler(ContactsFragment contactsFragment) {
            fragmentRef = new WeakReference<ContactsFragment>(contactsFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops the message once the fragment has been garbage collected.
            if (fragmentRef.get() == null) {
                return;
            }
            ContactsFragment contactsFragment = fragmentRef.get();
            switch (msg.what) {
                case REFRESH_FINISH:
                    contactsFragment.finishRefresh();
                    break;
                case REFRESH_FAIL:
                    contactsFragment.finishRefreshWithError();
                    break;
                default:
                    // Unknown codes still close the refresh so the indicator does not stay
                    // spinning.
                    contactsFragment.finishRefresh();
                    break;
            }
        }
    }
}
