/*
 * Shows the user's message summaries, one row per message type, read from a local store, and keeps
 * them current by asking a background service to pull new messages. The fragment pulls on resume,
 * when it is shown again, and on a pull-down refresh. Pulls are throttled to one every 5 seconds.
 * Broadcasts from elsewhere in the app end the refresh indicator or trigger a debounced reload
 * from the store, and that reload runs through a weakly held Handler. Rows can be swiped to delete
 * every stored message of their type, and tapping a row opens a message activity chosen by its
 * type.
 */
package com.solronix.business.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.solronix.business.R;
import com.solronix.business.adapter.MsgSummaryAdapter;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.http.contacts.Permission;
import com.solronix.business.domain.msg.MsgSummaryItemDomain;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.BusinessMsgActivity;
import com.solronix.business.ui.activity.SystemMsgActivity;
import com.solronix.business.ui.base.BaseFragment2;
import com.solronix.business.web.DepartmentNoticeWebActivity;
import com.solronix.business.widget.drop.DropManager;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshSwipeMenuListView;
import com.solronix.business.widget.swipemenulistview.SwipeMenu;
import com.solronix.business.widget.swipemenulistview.SwipeMenuCreator;
import com.solronix.business.widget.swipemenulistview.SwipeMenuItem;
import com.solronix.business.widget.swipemenulistview.SwipeMenuListView;

import java.lang.ref.WeakReference;
import java.util.List;

public class MsgFragment extends BaseFragment2{

    /**
     * Pull-to-refresh wrapper; the SwipeMenuListView inside it is reached through
     * getRefreshableView() for menus and clicks.
     */
    private PullToRefreshSwipeMenuListView listView;
    private MsgSummaryAdapter adapter;
    private BroadcastReceiver refreshReceiver;

    /**
     * Local store used for message summaries, per-user permissions and deleting by type; it must
     * be set in onCreateView before onActivityCreated and the permission checks use it.
     */
    private AppVersionStore msgManager;

    /**
     * The same list last passed to the adapter, so click and swipe positions index straight into
     * it; it is replaced on each reload from the store.
     */
    private List<MsgSummaryItemDomain> msgList;


    /**
     * Time in milliseconds of the last service pull, or -1 when none has been made or a manual
     * refresh has cleared the throttle.
     */
    private long lastPullTime = -1;

    /**
     * Delayed reload and stop-refresh messages are posted here; onDestroyView clears them all.
     */
    final MsgHandler msgHandler = new MsgHandler(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle){
        // Inflated with no parent; the fragment container attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_main_msg, null, false);
        initTitleBar(view);
        titleBar.setTitle(new String[]{"消息"});
        msgManager = AppVersionStore.getInstance(this.getActivity());
        //初始化
        listView = (PullToRefreshSwipeMenuListView) view.findViewById(R.id.ptr_fragment_msg);
        listView.setEmptyView(view.findViewById(R.id.ll_no_content));
        adapter = new MsgSummaryAdapter(getActivity());
        listView.setAdapter(adapter);
        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.swipe_menu_item_delete_bg)));
                // set item width
                deleteItem.setWidth(DisplayUtils.dpToPx(getActivity(), 80.0F));
                // set item title
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(16);
                // set item title font color
                deleteItem.setTitleColor(getResources().getColor(R.color.white));
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        ((SwipeMenuListView)listView.getRefreshableView()).setMenuCreator(creator);
        ((SwipeMenuListView)listView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Types 100 and 400 open SystemMsgActivity, and types 200, 300, 500 and 600 open
                // BusinessMsgActivity; each passes the row's type as "msgType". Any other type
                // opens nothing, but the row is still marked read below.
                if("100".equals(msgList.get(position).getMsgType())){
                    Intent intent = new Intent(getActivity(), SystemMsgActivity.class);
                    intent.putExtra("msgType", msgList.get(position).getMsgType());
                    startActivity(intent);
                }else if("200".equals(msgList.get(position).getMsgType())){
                    Intent intent = new Intent(getActivity(), BusinessMsgActivity.class);
                    intent.putExtra("msgType", "200");
                    startActivity(intent);
                }else if("300".equals(msgList.get(position).getMsgType())){
                    Intent intent = new Intent(getActivity(), BusinessMsgActivity.class);
                    intent.putExtra("msgType", msgList.get(position).getMsgType());
                    startActivity(intent);
                }else if("500".equals(msgList.get(position).getMsgType())){
                    Intent intent = new Intent(getActivity(), BusinessMsgActivity.class);
                    intent.putExtra("msgType", msgList.get(position).getMsgType());
                    startActivity(intent);
                }else if("400".equals(msgList.get(position).getMsgType())){
                    Intent intent = new Intent(getActivity(), SystemMsgActivity.class);
                    intent.putExtra("msgType", msgList.get(position).getMsgType());
                    startActivity(intent);
                }else if("600".equals(msgList.get(position).getMsgType())){
                    Intent intent = new Intent(getActivity(), BusinessMsgActivity.class);
                    intent.putExtra("msgType", msgList.get(position).getMsgType());
                    startActivity(intent);
                }
                // Clears the unread count only on the in-memory item so the badge disappears at
                // once; nothing here writes it back to the store.
                msgList.get(position).setUnread(0);
                adapter.notifyDataSetChanged();
            }
        });
        ((SwipeMenuListView)listView.getRefreshableView()).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the only menu item, the delete button built by the creator above.
                switch (index) {
                    case 0:
                        //删除
                        msgManager.deleteByMsgType(getActivity().getApplicationContext(), msgList.get(position).getMsgType());
                        msgList.remove(position);
                        adapter.setMessages(msgList);
                        break;
                }
                return false;
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeMenuListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
                // A manual pull clears the throttle so it always starts the service, even if an
                // automatic pull ran moments before.
                lastPullTime = -1;
                // Passes type "1" and id "0", the same arguments used by every automatic pull in
                // this fragment.
                pullMessage(getActivity().getApplicationContext(), "1", "0");
            }
        });
        listView.setBackgroundColor(getResources().getColor(R.color.beim_bg));
        ((SwipeMenuListView)listView.getRefreshableView()).setSelector(android.R.color.transparent);
        // 在创建Fragment时重新设置DropManager持有的Activity实例
        DropManager.getInstance().attachActivity(getActivity());
        // DropManager is a shared instance, so the current activity is reattached each time the
        // view is rebuilt.
        DropManager.getInstance().setMaxDragDistance(150);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle){
        super.onActivityCreated(bundle);
        // The receiver is registered before the list is loaded, so a reload broadcast arriving now
        // just triggers a later reload.
        registerRefreshReceiver();
        // The initial list comes from the store only; new messages arrive later through a pull and
        // a reload broadcast.
        msgList = msgManager.getMsgSummaryList();
        adapter.setMessages(msgList);
            //判断是否有通知的权限
            if (hasAnnouncementPermission()) {
                titleBar.setRightText(View.VISIBLE, "发布公告", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), DepartmentNoticeWebActivity.class);
                        // The web activity receives the announcement page URL built from the
                        // server endpoint configuration.
                        intent.putExtra("url", ServerEndpoints.buildUrl("/eas/ann_index.html", 3, 1));
                        startActivity(intent);

                    }
                });
            } else {
                titleBar.setRightText(View.GONE, "", null);
            }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Shows the indicator before pulling. If a pull ran less than 5 s ago, no service starts
        // and the throttle stops the indicator later. For example, a pull at t=0 and a resume at
        // t=3000 schedule finishRefresh for t=8000.
        listView.setRefreshing();
        pullMessage(getActivity(), "1", "0");
            //判断是否有通知的权限
            if (hasAnnouncementPermission()){
                titleBar.setRightText(View.VISIBLE, "发布公告", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), DepartmentNoticeWebActivity.class);
                        intent.putExtra("url", ServerEndpoints.buildUrl("/eas/ann_index.html", 3, 1));
                        startActivity(intent);

                    }
                });
            }else{
                titleBar.setRightText(View.GONE, "", null);
            }
    }

    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);
        // Only reacts when the fragment becomes visible again, as with show/hide tab switching,
        // where onResume is not called.
        if (!hidden){
            listView.setRefreshing();
            pullMessage(getActivity(), "1", "0");
            //判断是否有通知的权限
                if (hasAnnouncementPermission()){
                    titleBar.setRightText(View.VISIBLE, "发布公告", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), DepartmentNoticeWebActivity.class);
                            intent.putExtra("url", ServerEndpoints.buildUrl("/eas/ann_index.html", 3, 1));
                            startActivity(intent);
                        }
                    });
                }else{
                    titleBar.setRightText(View.GONE, "", null);
                }
        }
    }

    public void reloadMessages() {
        // A null adapter means the view has not been created yet, so a delayed reload that arrives
        // early does nothing.
        if (adapter != null) {
            msgList = msgManager.getMsgSummaryList();
            adapter.setMessages(msgList);
        }
    }

    public void finishRefresh() {
        // Stops the indicator only if it is still spinning, so a late throttled stop after a
        // completed refresh has no effect.
        if (listView != null && listView.isRefreshing()) {
            listView.stopRefreshing();
        }
    }

    /**
     *判断是否有发布公告权限
     */
    private boolean hasAnnouncementPermission(){
        // Returns true as soon as any of the current user's permissions has role id "200100". It
        // returns false when there is no registration info, when the permission list is null or
        // empty, or when no role matches.
        boolean resultBoo = false;
        RegistrationInfo registrationInfo = RegistrationStore.getInfo(getActivity());
        if (null == registrationInfo){
            return false;
        }
        List<Permission> permissions = msgManager.getPermissions(registrationInfo.getUserId());
        if (null != permissions){
            for (Permission permission : permissions){
                if (null != permission.getRoleId() && TextUtils.equals(permission.getRoleId(), "200100")){
                    resultBoo = true;
                    break;
                }
            }
        }
        return resultBoo;
    }


    private void pullMessage(Context context, String msgType, String msgId) {
        // Within 5000 ms of the last pull, no service starts. Any pending stop message is replaced
        // by one 5 s from now, so at most one is queued. For example, a last pull at t=10000 and a
        // call at t=14000 post a stop for t=19000.
        if(lastPullTime != -1 && (System.currentTimeMillis() - lastPullTime <= 5000)){
            msgHandler.removeMessages(4114);
            msgHandler.sendMessageDelayed(msgHandler.obtainMessage(4114), 5000);
            return;
        }
        Intent intent = new Intent();
        // Restricted to this app's package, so only its own service receives the pull request.
        intent.setAction("com.solronix.business.action.PullMessage");
        intent.putExtra("MSG_ID", msgId);
        intent.putExtra("MSG_TYPE", msgType);
        // Asks the service to post notifications for pulled messages.
        intent.putExtra("MSG_SHOW_NOTI", true);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
        // Set after the service is started, so the 5 s window counts from this call.
        lastPullTime = System.currentTimeMillis();
    }

    private void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solronix.yuanmeng.action.refreshComplete");
        intentFilter.addAction("com.solronix.yuanmeng.action.refreshErrorComplete");
        intentFilter.addAction("com.solronix.yuanmeng.action.refreshMsgUnReadCount");
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A completed refresh ends the indicator through refreshComplete, and an error
                // ends it through stopRefreshing. Any other registered action, here the
                // unread-count change, schedules a store reload 100 ms later. Earlier pending
                // reloads are removed first, so three broadcasts within 100 ms cause one reload.
                if(intent.getAction().equals("com.solronix.yuanmeng.action.refreshComplete")){
                    listView.refreshComplete();
                }else if(intent.getAction().equals("com.solronix.yuanmeng.action.refreshErrorComplete")){
                    listView.stopRefreshing();
                }else{
                    msgHandler.removeMessages(4107);
                    msgHandler.sendEmptyMessageDelayed(4107, 100);
                }
            }
        };
        // Registered on the activity, so it must be unregistered in onDestroyView or it would
        // outlive the view it updates.
        getActivity().registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshReceiver != null) {
            // The exception is caught and logged, so a failed unregister does not crash teardown.
            try {
                getActivity().unregisterReceiver(refreshReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Drops queued reloads and stops so none runs after the list view is gone.
        msgHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Static, and holds the fragment only weakly, so queued delayed messages do not keep a
     * destroyed fragment in memory.
     */
    private static class MsgHandler extends Handler {

        private WeakReference<Fragment> fragmentRef;

        public MsgHandler(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4107:
                    // The fragment may have been collected by the time the message runs; the
                    // reference is then null and the message is ignored.
                    if (fragmentRef.get() != null && fragmentRef.get() instanceof MsgFragment) {
                        ((MsgFragment) fragmentRef.get()).reloadMessages();
                    }
                    break;
                case 4114:
                    if (fragmentRef.get() != null && fragmentRef.get() instanceof MsgFragment) {
                        ((MsgFragment) fragmentRef.get()).finishRefresh();
                    }
                    break;
            }
        }
    }
}
