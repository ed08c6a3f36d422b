/*
 * Shows the user's chat conversations from the local store in a pull-to-refresh list with swipe
 * menus for pinning and deleting. It binds to the messaging service to track login state and the
 * private key, and debounces incoming-message callbacks through ChatListHandler into a list
 * reload. Every reload replaces the shared conversations list, and the click and swipe handlers
 * index into that list by row position. Incoming intents open a one-to-one or group chat, or build
 * a group from several selected contacts and create it over HTTP through GroupCreateTask before
 * opening it.
 */
package com.solronix.business.im.ui.chatlist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.solronix.business.R;
import com.solronix.business.api.HttpClient;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ConfigurationUtil;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.event.LabelHolder;
import com.solronix.business.domain.http.HttpGroupCreateReqDomain;
import com.solronix.business.domain.http.HttpGroupInfoDomain;
import com.solronix.business.domain.http.HttpGroupInfoRspDomain;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.im.adapter.ConversationAdapter;
import com.solronix.business.im.aidl.MessagerCallback;
import com.solronix.business.im.aidl.MessagerService2;
import com.solronix.business.im.domain.ConversationBean;
import com.solronix.business.im.domain.GroupItem;
import com.solronix.business.im.domain.GroupMember;
import com.solronix.business.im.domain.event.ConversationChangedEvent;
import com.solronix.business.im.domain.event.DraftChangedEvent;
import com.solronix.business.im.media.ChatErrorNotifier;
import com.solronix.business.im.service.MessagerService;
import com.solronix.business.im.ui.ChatDemoActivity;
import com.solronix.business.im.ui.ContactsDiscussActivity;
import com.solronix.business.im.ui.GroupChatActivity;
import com.solronix.business.im.widget.keyboard.cache.EmojisCache;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.NetworkUtils2;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.widget.drop.DropManager;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshSwipeMenuListView;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;
import com.solronix.business.widget.swipemenulistview.SwipeMenu;
import com.solronix.business.widget.swipemenulistview.SwipeMenuCreator;
import com.solronix.business.widget.swipemenulistview.SwipeMenuItem;
import com.solronix.business.widget.swipemenulistview.SwipeMenuListView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle order matters: onCreateView builds the adapter, store and service binding that
 * reloadConversations and the event handlers depend on, and onDestroyView tears down the binding,
 * pending handler work and EventBus registration.
 */
public class ConversationListFragment extends Fragment {


    /**
     * Pull-to-refresh wrapper whose refreshable view is the SwipeMenuListView that receives the
     * swipe-menu creator and click listeners.
     */
    private PullToRefreshSwipeMenuListView listView;
    private ConversationAdapter adapter;
    /**
     * Read once in onCreateView to decide whether to bind to MessagerService.
     */
    private boolean bound = false;
    /**
     * Updated from the service on connect and on each login-state callback.
     */
    private boolean loggedIn = true;
    private RegistrationInfo registrationInfo;
    /**
     * Private key fetched from the service; it signs the group-creation token and is sent with the
     * create request, so it stays null until the service connects.
     */
    private String accessToken;

    /**
     * Holds the contact conversations only between the two queries in reloadConversations, which
     * appends them to conversations.
     */
    private List<ConversationBean> contactConversations = new ArrayList<ConversationBean>();
    /**
     * Backs the adapter and the click and swipe handlers, which look rows up by position, so it
     * must match what the adapter shows.
     */
    private List<ConversationBean> conversations = new ArrayList<ConversationBean>();

    /**
     * Local store used for conversations, messages, contact names and saved groups.
     */
    private AppVersionStore conversationDao;
    private MessagerService2 messagerService;
    /**
     * Created with the fragment so onMessageReceived and the refresh listener can post to it
     * before onCreateView.
     */
    private ChatListHandler handler = new ChatListHandler(this);
    /**
     * 刷新会话列表并结束下拉刷新
     */
    public void refreshList() {
        // Posts the label event only when the host is the main tab activity and it reports no
        // unread contacts.
        reloadConversations();
        if (getActivity() instanceof MainTabFragmentActivity) {
            if (!((MainTabFragmentActivity) getActivity()).isHasUnreadContacts()) {
                EventBus.getDefault().post(new LabelHolder("3"));
            }
        }
        // Ends the pull-to-refresh animation after the list has been reloaded.
        listView.onRefreshComplete();
    }

    /**
     * 刷新失败（无网络）时重新加载会话列表并结束下拉刷新
     */
    public void onRefreshFailed(){
        // Still reloads from the local store, because the store does not need the network.
        reloadConversations();
        if (getActivity() instanceof MainTabFragmentActivity) {
            if (!((MainTabFragmentActivity) getActivity()).isHasUnreadContacts()) {
                EventBus.getDefault().post(new LabelHolder("3"));
            }
        }
        // Ends the pull-to-refresh in its failed state rather than its completed state.
        listView.onRefreshFailed();
    }

    /**
     * Wires the bound service to this fragment's callback and fills login state and access token
     * as soon as the binding is ready.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL interface so later calls go through it.
            messagerService = MessagerService2.MessagerServiceStub.asInterface(service);
            try {
                // Registering first means login and message updates reach serviceCallback from
                // here on.
                messagerService.registerCallback(serviceCallback);
                // A RemoteException in any of these calls leaves the earlier fields set and the
                // later ones unchanged.
                loggedIn = messagerService.isLoggedIn();
                accessToken = messagerService.getPrivateKey(); // the tab opens after login: group creation needs the key now
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unregisters only if a service proxy was ever obtained.
            if (messagerService != null) {
                try {
                    messagerService.unregisterCallback(serviceCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Clearing the proxy stops onDestroyView from unregistering and unbinding again.
            messagerService = null;
            serviceCallback = null;
        }
    };

    /**
     * Receives service events; only login-state changes and message arrivals do anything here.
     */
    private MessagerCallback serviceCallback = new MessagerCallback.CallbackStub() {

        @Override
        public void onLoginStatusChanged(int loginState) throws RemoteException {
            // A state of 1 counts as logged in; any other value sets the offline status, so the
            // global status follows every callback.
            loggedIn = loginState == 1;
            if (loggedIn) {
                accessToken = messagerService.getPrivateKey();
                ConfigurationUtil.loginStatus = ConfigurationUtil.LOGIN_STATUS.login;
            } else {
                ConfigurationUtil.loginStatus = ConfigurationUtil.LOGIN_STATUS.offline;
            }
        }

        @Override
        public void onMessageStateChanged(String userName, int subscribe, int type) {

        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onDataChanged() {

        }

        @Override
        public void onMessageReceived(int type, int count, String from, String body, int chatType, int unread, int total) {
            // Debounces bursts: removing the pending message first means that, for example, three
            // messages 100 ms apart cause one refresh 400 ms after the last.
            handler.removeMessages(4107);
            handler.sendEmptyMessageDelayed(4107, 400);
        }

    };

    /**
     * Opens a chat chosen from the intent extras: type 1 carries a group, otherwise a serializable
     * "json" list of contacts is read.
     */
    public void handleIncomingIntent(Intent intent) {
        if (intent != null) {
            // Loads the stored registration; without it no chat is opened and no group is created.
            registrationInfo = RegistrationStore.getInfo(getActivity().getApplicationContext());
            if (registrationInfo == null) {
                return;
            }
            // Type 1 opens the carried group directly, while any other value, including the
            // default 0, takes the contact path.
            if (intent.getIntExtra("type", 0) == 1) {
                GroupItem item = (GroupItem) intent.getSerializableExtra("group");
                if (null != item) {
                    Intent conversationIntent = GroupChatActivity.createIntent(getActivity(), item.getGroupId(), item.getName(), 300, Long.MAX_VALUE);
                    startActivity(conversationIntent);
                }
            } else {
                // An empty list returns early, a single contact opens a one-to-one chat, and two
                // or more start group creation.
                List<StaffContact> contacts = (List<StaffContact>) intent.getSerializableExtra("json");
                if (contacts.size() == 0) {
                    return;
                }
                if (contacts.size() == 1) {
                    StaffContact item = contacts.get(0);
                    if (null != item) {
                        Intent conversationIntent = ChatDemoActivity.createIntent(getActivity(), item.getStaffNo(), item.getStaffName(), 200, Long.MAX_VALUE);
                        startActivity(conversationIntent);
                    }
                } else {
                    // staffNos holds the selected contacts, users holds only the current user, and
                    // datas collects GroupMember rows that later receive the new group id.
                    List<String> staffNos = new ArrayList<String>();
                    List<String> users = new ArrayList<String>();
                    List<GroupMember> datas = new ArrayList<GroupMember>();
                    String title = "";
                    int count = 0;
                    // The current user goes into users but not into datas, so the saved member
                    // list holds only the selected contacts.
                    users.add(registrationInfo.getUserId());
                    for (StaffContact item : contacts) {
                        count++;
                        GroupMember member = new GroupMember();
                        member.uid = item.getStaffNo();
                        member.contactName = item.getStaffName();
                        datas.add(member);
                        // Appends a comma after every name but the last, so contacts A, B and C
                        // give the title "A,B,C".
                        if (count == contacts.size()) {
                            title = title + item.getStaffName();
                        } else {
                            title = title + item.getStaffName() + ",";
                        }
                        staffNos.add(item.getStaffNo());
                    }

                    // One timestamp feeds both the token and reqTimestamp, so the two values in
                    // the request agree.
                    long currentTimestamp = System.currentTimeMillis();
                    HttpGroupCreateReqDomain reqDomain = new HttpGroupCreateReqDomain(registrationInfo.generateXmppToken(currentTimestamp, accessToken), title, users, staffNos);
                    reqDomain.reqTimestamp = currentTimestamp + "";
                    // 任务按 String[] 读取参数
                    new GroupCreateTask(reqDomain,datas).execute(new String[]{""});
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Initialises the emoji cache and the local store before the adapter and listeners that
        // use them.
        View view = inflater.inflate(R.layout.fragment_chat_list, null, false);
        EmojisCache.getInstance(getActivity());
        conversationDao = AppVersionStore.getInstance(getActivity());
        listView = (PullToRefreshSwipeMenuListView) view.findViewById(R.id.ptr_chat_list);

        listView.setEmptyView(view.findViewById(R.id.ll_no_content));
        adapter = new ConversationAdapter(getActivity());
        listView.setAdapter(adapter);

        // Builds each row's swipe menu from its view type: type 0 gets an unpin item and type 1 a
        // pin item, and both then get a delete item.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Any other view type gets no pin entry, so delete is its only item.
                switch (menu.getViewType()) {
                    case 0:
                        // 显示取消置顶
                        // set item background
                        SwipeMenuItem cancelTopItem = new SwipeMenuItem(
                                getActivity());
                        cancelTopItem.setBackground(new ColorDrawable(getResources()
                                .getColor(R.color.swipe_menu_item_top_bg)));
                        cancelTopItem.setWidth(DisplayUtils.dpToPx(getActivity(),
                                88));

                        // set item title
                        cancelTopItem.setTitle("取消置顶");
                        cancelTopItem.setTitleSize(16);
                        cancelTopItem.setTitleColor(getResources()
                                .getColor(R.color.white));
                        // add to menu
                        menu.addMenuItem(cancelTopItem);
                        break;
                    case 1:
                        // 显示置顶
                        SwipeMenuItem topItem = new SwipeMenuItem(
                                getActivity());
                        // set item background
                        topItem.setBackground(new ColorDrawable(getResources()
                                .getColor(R.color.swipe_menu_item_top_bg)));
                        topItem
                                .setWidth(DisplayUtils.dpToPx(getActivity(),
                                        80));
                        //set item description
                        topItem.setTitle("置顶");
                        topItem.setTitleSize(16);
                        topItem.setTitleColor(getResources().getColor(R.color.white));
                        // add to menu
                        menu.addMenuItem(topItem);
                        break;
                }
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem
                        .setBackground(new ColorDrawable(getResources().getColor(
                                R.color.swipe_menu_item_delete_bg)));
                // set item width
                deleteItem
                        .setWidth(DisplayUtils.dpToPx(getActivity(),
                                80));
                //set item description
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(16);
                deleteItem.setTitleColor(getResources().getColor(R.color.white));
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        // set creator
        listView.getRefreshableView().setMenuCreator(creator);
        // Opens the tapped conversation and clears its unread count in memory.
        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConversationBean bean = conversations.get(position);
                if (null != bean) {
                    Intent conversationIntent;
                    // Contact type 500 opens the group chat screen; every other type opens the
                    // one-to-one chat.
                    if (bean.getContactType() == 500) {
                        conversationIntent = GroupChatActivity.createIntent(getActivity(), bean.getUserId(), bean.getUserName(), 300, Long.MAX_VALUE);
                    } else {
                        conversationIntent = ChatDemoActivity.createIntent(getActivity(), bean.getUserId(), bean.getUserName(), 200, Long.MAX_VALUE);
                    }
                    startActivity(conversationIntent);
                    // Resets only the in-memory count and re-feeds the adapter.
                    conversations.get(position).setUnread(0);
                    adapter.setConversations(conversations);
                }
            }
        });
        // Menu index 0 is the pin toggle and index 1 is delete, matching the item order added by
        // the creator.
        listView.getRefreshableView().setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0://切换置顶
                        ConversationBean bean = conversations.get(position);
                        // Flips the stored pin flag and reloads only if the store reports success.
                        if (conversationDao.setConversationTop(bean.getUserId(), !bean.isTop())) {
                            reloadConversations();
                        }
                        break;
                    case 1://删除
                        // Deletes the messages and the conversation record before removing the
                        // row, so a later reload does not bring it back.
                        conversationDao.deleteMessages(conversations.get(position).getUserId());
                        conversationDao.deleteConversation(conversations.get(position).getUserId());
                        // Removing by position keeps conversations in step with the adapter
                        // without a store query.
                        conversations.remove(position);
                        adapter.setConversations(conversations);
                        adapter.notifyDataSetChanged();
                        break;
                }
                return false;
            }
        });
        // Checks the network on each pull and posts the matching handler message with the same 400
        // ms delay used for incoming messages.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeMenuListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
                final boolean isConnected = NetworkUtils2.isNetworkConnected(getActivity().getApplicationContext());
                if (isConnected) {
                    handler.sendEmptyMessageDelayed(4107, 400);
                }else {
                    handler.sendEmptyMessageDelayed(8209, 400);
                }
            }
        });
        // Binds with BIND_AUTO_CREATE so MessagerService starts if it is not running.
        if (!bound) {
            Intent intent = new Intent(getActivity(), MessagerService.class);
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // 将按下的背景色设置为透明
        listView.getRefreshableView().setSelector(android.R.color.transparent);
        // Attaches the host activity to the drag manager and caps drag distance at 150.
        DropManager.getInstance().attachActivity(getActivity());
        DropManager.getInstance().setMaxDragDistance(150);

        // Registers for the onEventMainThread handlers below; onDestroyView unregisters.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * Loads the list once the activity exists, after onCreateView has set up the store and
     * adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadConversations();
    }

    //刷新会话列表
    public void onEventMainThread(ConversationChangedEvent event) {
        // Reloads the whole list from the store rather than patching one row.
        reloadConversations();
    }

    /**
     * Updates the draft on the first conversation whose user id matches, then re-feeds the adapter
     * even when nothing matched.
     */
    public void onEventMainThread(DraftChangedEvent event) {
        for (ConversationBean conversation : conversations) {
            if (TextUtils.equals(conversation.getUserId(), event.getUserId())) {
                // TextUtils.isEmpty is true for null as well as "", so a null draft is stored as
                // an empty string.
                if (TextUtils.isEmpty(event.getDraft())) {
                    conversation.setDraft("");
                } else {
                    conversation.setDraft(event.getDraft());
                }
                break;
            }
        }
        adapter.setConversations(conversations);
    }

    /**
     * 重新加载会话内容并刷新列表
     */
    private void reloadConversations() {
        // Clears the current lists before both are replaced by the store's query results.
        conversations.clear();
        contactConversations.clear();
        // The returned list becomes the shared list, so regular conversations come first and
        // contact conversations are appended after them.
        conversations = conversationDao.queryConversations(200);
        contactConversations = conversationDao.queryContactConversations(200);
        conversations.addAll(contactConversations);
        // Group rows keep their stored name; other rows get their display name from the contact
        // lookup.
        for (int i = 0; i < conversations.size(); i++) {
            ConversationBean bean = conversations.get(i);
            if (bean.getContactType() != 500) {
                bean.setUserName(conversationDao.queryContactName(bean.getUserId()));
            }
        }
        adapter.setConversations(conversations);
    }

    /**
     * Reloads 150 ms after each resume, through the handler so onDestroyView can cancel it.
     */
    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadConversations();
            }
        }, 150);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters and unbinds only when a service proxy exists.
        if (messagerService != null) {
            try {
                messagerService.unregisterCallback(serviceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            getActivity().unbindService(serviceConnection);
        }
        // Passing null removes every pending runnable and message, so no delayed reload or refresh
        // reaches a destroyed view.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * 创建群聊请求
     */
    private class GroupCreateTask extends BaseAsyncTask {
        /**
         * Request built by handleIncomingIntent; its gname also names the saved group.
         */
        private HttpGroupCreateReqDomain domain;
        /**
         * Members without a group id until a successful response stamps one on each.
         */
        List<GroupMember> members;

        /**
         * Runs on the background thread and casts the parameters back to the String[] passed to
         * execute.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return requestCreateGroup((String[]) params);
        }

        /**
         * Runs on the main thread and hands the response to handleCreateResult.
         */
        @Override
        protected void onPostExecute(Object o) {
            handleCreateResult((HttpGroupInfoRspDomain) o);
        }

        public GroupCreateTask(HttpGroupCreateReqDomain domain, List<GroupMember> members) {
            this.domain = domain;
            this.members = members;
        }

        /**
         * The input strings are ignored; the request uses only the stored domain and the
         * fragment's access token.
         */
        protected HttpGroupInfoRspDomain requestCreateGroup(String... input) {
            return HttpClient.createGroup(domain, accessToken);
        }

        /**
         * A null result does nothing; code 200 saves and opens the new group; any other code shows
         * an error toast if the fragment is still attached.
         */
        protected void handleCreateResult(HttpGroupInfoRspDomain result) {
            super.onPostExecute(result);
            if (result != null) {
                if (result.code == 200) {
                    HttpGroupInfoDomain item = result.getData();
                    // Copies the server's group id onto every member so the saved rows point at
                    // the new group.
                    for (int i = 0; i < members.size(); i++) {
                        members.get(i).gid = item.getGid();
                    }
                    // The creator is the registered user and the creation time is the local clock,
                    // not a server value.
                    GroupItem group = new GroupItem(item.getGid(), domain.gname, registrationInfo.getUserId(), System.currentTimeMillis());
                    group.setGroupMembers(members);
                    ContactsDiscussActivity.AddToGroupData addToGroupData = new ContactsDiscussActivity.AddToGroupData();
                    addToGroupData.members = members;
                    addToGroupData.group = group;
                    // Saves the group before the attached check, so it is stored even if the
                    // fragment has left its activity.
                    conversationDao.saveGroup(group);
                    if (getActivity() != null) {
                        Intent intent = GroupChatActivity.createIntent(getActivity(), group.getGroupId(), group.getName(), 300, Long.MAX_VALUE);
                        startActivity(intent);
                    }
                } else if (getActivity() != null) {
                    // Code 401 also raises a chat error notice; both branches show the same
                    // message for 5000 ms.
                    if (result.getCode() == 401) {
                        ChatErrorNotifier.notifyError(getActivity(), (byte) 1, (byte) 1, "");
                        SuperToastFactory.create(getActivity(), ErrorMessages.getInstance().getMessage(result.code, result.msg), SuperToast.a_2.f, 5000).show();
                    } else {
                        SuperToastFactory.create(getActivity(), ErrorMessages.getInstance().getMessage(result.code, result.msg), SuperToast.a_2.f, 5000).show();
                    }
                }
            }
        }
    }

    /**
     * Delivers refresh results to the fragment on the main thread, holding it only weakly so
     * pending messages do not keep it alive.
     */
    private static class ChatListHandler extends Handler {
        private WeakReference<Fragment> activityRef;

        public ChatListHandler(Fragment context) {
            super();
            activityRef = new WeakReference<Fragment>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 4107 runs a normal refresh and 8209 a failed one; other codes are ignored, and
            // a collected fragment drops the message.
            switch (msg.what) {
                case 4107:
                    if (activityRef.get() != null && activityRef.get() instanceof ConversationListFragment) {
                        ((ConversationListFragment) activityRef.get()).refreshList();
                    }
                    break;
                case 8209:
                    if (activityRef.get() != null && activityRef.get() instanceof ConversationListFragment) {
                        ((ConversationListFragment)activityRef.get()).onRefreshFailed();
                    }
                    break;
            }
        }
    }
}
