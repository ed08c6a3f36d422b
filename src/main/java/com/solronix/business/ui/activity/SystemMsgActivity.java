/*
 * Shows the stored system or announcement messages of one type in a pull-to-refresh list and lets
 * the user forward a message into a chat. Pulling the list marks that type read and asks a
 * background service to pull messages; the service's completion broadcasts stop the refresh
 * spinner, and unread-count broadcasts schedule a delayed adapter refresh through MsgHandler.
 * Tapping a message's action stores its id in currentMsgId and opens a contact picker. The
 * picker's result selects a group or single chat, and openChatActivity saves that message into the
 * chat before starting the chat screen. The receiver registered in onCreate is released in
 * onDestroy, which also drops pending handler messages.
 */
package com.solronix.business.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.solronix.business.R;
import com.solronix.business.adapter.SystemMsgAdapter;
import com.solronix.business.base.constants.ClientIdHolder;
import com.solronix.business.domain.http.HttpGetMsgRespParamDomain;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.msg.MsgBodyDomain;
import com.solronix.business.im.domain.GroupItem;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.im.ui.ChatDemoActivity;
import com.solronix.business.im.ui.GroupChatActivity;
import com.solronix.business.tools.AppUtil;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.List;

public class SystemMsgActivity extends BaseActivity {
    /**
     * Id of the message whose action was tapped last; set before the picker opens and read by
     * openChatActivity once the picker returns.
     */
    private String currentMsgId;
    /**
     * Created in the constructor and tied to this activity only through a weak reference, so a
     * delayed message cannot keep a finished activity alive.
     */
    private MsgHandler handler;
    private TitleBarHelper headerBar;
    private PullToRefreshListView msgListView;
    private SystemMsgAdapter msgAdapter;
    private String msgType;
    /**
     * Request code for the contact picker; onActivityResult and the adapter listener use the same
     * value, 256, written out literally.
     */
    private final int pickContactRequestCode;
    private BroadcastReceiver refreshReceiver;

    public SystemMsgActivity() {
        this.pickContactRequestCode = 256;
        this.handler = new MsgHandler(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything other than RESULT_OK (-1), such as a cancelled picker, ends here without
        // opening a chat.
        if (resultCode != -1) {
            return;
        }
        switch (requestCode) {
            case 256:
                if (data != null) {
                    // The picker reports type 1 for a chosen group, which opens a group chat (chat
                    // type 300); any other type is read as a list of staff contacts.
                    if (data.getIntExtra("type", 0) == 1) {
                        GroupItem group = (GroupItem) data.getSerializableExtra("group");
                        if (group != null) {
                            openChatActivity(group.getGroupId(), group.getName(), 300);
                            return;
                        }
                        return;
                    }
                    List<StaffContact> json = (List) data.getSerializableExtra("json");
                    // Only a selection of exactly one contact opens a single chat (type 200); with
                    // zero, or two or more, contacts nothing happens.
                    if (json.size() != 0 && json.size() == 1) {
                        StaffContact contact = json.get(0);
                        if (contact != null) {
                            openChatActivity(contact.getStaffNo(), contact.getStaffName(), 200);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is set before the list and title helpers look up their views.
        setChildContentView(R.layout.activity_common_msg);
        setDefaultHeadContentView();
        // Refreshes the system-message notice when the screen opens, and again on each
        // unread-count broadcast.
        AppUtil.refreshMsgNotice(getApplicationContext(), ClientIdHolder.SYSTEM_MSG);
        // msgType has to be read before the title bar and adapter are built, since both use it.
        readMsgType();
        checkMsgId();
        setupTitleBar();
        setupListView();
        registerRefreshReceiver();
    }

    private void readMsgType() {
        this.msgType = getIntent().getStringExtra("msgType");
    }

    private void checkMsgId() {
        String msgId = getIntent().getStringExtra("msgId");
        if (msgId != null) {
        }
    }

    private void setupTitleBar() {
        // msgType "100" selects the first title; any other value, null included, selects the
        // second.
        String title = "100".equals(this.msgType) ? "系统消息" : "公告消息";
        this.headerBar = new TitleBarHelper(this);
        this.headerBar.setTitle(title).setContactNameClick(0, null).setBackButton(Integer.valueOf(R.drawable.cceim_ic_return_title), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemMsgActivity.this.finish();
            }
        });
    }

    private void setupListView() {
        this.msgListView = (PullToRefreshListView) findViewById(R.id.lv_msg);
        this.msgListView.setEmptyView(findViewById(R.id.ll_no_content));
        // The adapter reports a message's action with its id, which is kept so the chat opened
        // after the picker carries that message.
        this.msgAdapter = new SystemMsgAdapter(this, this.msgType, new SystemMsgAdapter.OnMsgActionListener() {
            @Override
            public void onMsgAction(String msgId) {
                SystemMsgActivity.this.currentMsgId = msgId;
                SystemMsgActivity.this.startActivityForResult(PickWorkContactActivity.newIntent(SystemMsgActivity.this.appContext, 1, null, (byte) 4), 256);
            }
        });
        this.msgListView.setAdapter(this.msgAdapter);
        this.msgListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull first marks this type as read, then asks the service to pull messages;
                // the spinner stops only when a completion broadcast arrives.
                SystemMsgActivity.this.commDBDAO.setReadState(SystemMsgActivity.this.appContext.getApplicationContext(), SystemMsgActivity.this.msgType, 1);
                SystemMsgActivity.this.sendPullMessage(SystemMsgActivity.this.appContext.getApplicationContext(), "1", "0");
            }
        });
        ((ListView) this.msgListView.getRefreshableView()).setSelector(17170445);
    }

    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solronix.yuanmeng.action.refreshComplete");
        filter.addAction("com.solronix.yuanmeng.action.refreshErrorComplete");
        filter.addAction("com.solronix.yuanmeng.action.refreshMsgUnReadCount");
        this.refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // refreshComplete and refreshErrorComplete stop the spinner in the normal or error
                // style; the only other registered action, refreshMsgUnReadCount, lands in the
                // last branch.
                if (intent.getAction().equals("com.solronix.yuanmeng.action.refreshComplete")) {
                    SystemMsgActivity.this.msgListView.onRefreshComplete();
                } else if (intent.getAction().equals("com.solronix.yuanmeng.action.refreshErrorComplete")) {
                    SystemMsgActivity.this.msgListView.onRefreshErrorComplete();
                } else {
                    AppUtil.refreshMsgNotice(context, ClientIdHolder.SYSTEM_MSG);
                    // Debounce adapter refreshes triggered by unread-count broadcasts
                    SystemMsgActivity.this.handler.removeMessages(4109);
                    Message msg = SystemMsgActivity.this.handler.obtainMessage();
                    msg.what = 4109;
                    // Example: three broadcasts 100 ms apart each cancel the pending message, so a
                    // single refresh runs 500 ms after the third.
                    SystemMsgActivity.this.handler.sendMessageDelayed(msg, 500);
                }
            }
        };
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(this.refreshReceiver, filter);
    }

    private void refreshAdapter() {
        if (this.msgAdapter != null) {
            this.msgAdapter.refresh(false);
        }
    }

    /**
     * Starts the pull service inside this app's package with the given type and message id and
     * with notifications off; the pull-to-refresh listener passes type "1" and id "0".
     */
    private void sendPullMessage(Context context, String type, String msgId) {
        Intent intent = new Intent();
        intent.setAction("com.solronix.business.action.PullMessage");
        intent.putExtra("MSG_ID", msgId);
        intent.putExtra("MSG_TYPE", type);
        intent.putExtra("MSG_SHOW_NOTI", false);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen marks the whole type read and redraws the list.
        this.commDBDAO.setReadState(this.appContext.getApplicationContext(), this.msgType, 1);
        this.msgAdapter.refresh(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.refreshReceiver != null) {
            unregisterReceiver(this.refreshReceiver);
        }
        // A null token removes every pending message, including a queued debounced refresh.
        this.handler.removeCallbacksAndMessages(null);
    }

    private static class MsgHandler extends Handler {
        private WeakReference<Activity> activityRef;

        public MsgHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4109:
                    // The weak reference may already be cleared, in which case the refresh is
                    // dropped.
                    if (this.activityRef.get() != null && (this.activityRef.get() instanceof SystemMsgActivity)) {
                        ((SystemMsgActivity) this.activityRef.get()).refreshAdapter();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Builds one MessageBean from the stored message that currentMsgId points to, stamping the
     * notice create time, expiry and sender onto its body, and saves it for the target chat; to is
     * a group id for type 300 and a staff number otherwise.
     */
    private void openChatActivity(String to, String chatName, int type) {
        MessageBean mb;
        boolean isDestruct = false;
        boolean isSecret = false;
        HttpGetMsgRespParamDomain tmp = this.commDBDAO.getMsgById(this.currentMsgId);
        MsgBodyDomain MsgBodyDomain = tmp.getBody();
        MsgBodyDomain.setNoticeCreateTime(tmp.getCreateTime() + "");
        MsgBodyDomain.setNoticeExpTime(tmp.getExpTime() + "");
        MsgBodyDomain.setNoticeSender(tmp.getSender());
        if (300 == type) {
            mb = new MessageBean(to, true, true, MsgBodyDomain, System.currentTimeMillis(), 0);
        } else {
            // A single chat needs the logged-in user; without registration info nothing is saved
            // or opened.
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(this.appContext);
            if (registrationInfo == null) {
                return;
            }
            mb = new MessageBean(to, true, false, MsgBodyDomain, System.currentTimeMillis(), 0);
            // The secret and self-destruct flags are kept per user and peer, in a preferences file
            // named userId_to; e.g. user u1 and peer s9 read file u1_s9.
            SharedPreferences preferences = getSharedPreferences(registrationInfo.getUserId() + "_" + to, 0);
            isDestruct = preferences.getBoolean("Destruct", false);
            isSecret = preferences.getBoolean("Secret", false);
        }
        // Subject encodes the secret / self-destruct chat flags
        if (isSecret && !isDestruct) {
            mb.setSubject(28);
        } else if (!isSecret && isDestruct) {
            mb.setSubject(38);
        } else if (isSecret && isDestruct) {
            mb.setSubject(48);
        } else {
            // Group chats never read the flags, so they always get subject 18, as does a single
            // chat with neither flag set.
            mb.setSubject(18);
        }
        // The chat screen opens only if saveMessage returns a positive value; otherwise the user
        // stays on this list.
        if (this.commDBDAO.saveMessage(mb) > 0) {
            if (300 == type) {
                startActivity(GroupChatActivity.createIntent(this.appContext, to, chatName, type, Long.MAX_VALUE));
            } else {
                startActivity(ChatDemoActivity.createIntent(this.appContext, to, chatName, type, Long.MAX_VALUE));
            }
        }
    }
}
