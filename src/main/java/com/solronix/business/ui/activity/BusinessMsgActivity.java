/*
 * Shows one category of pushed notices in a pull-to-refresh list and lets the user forward a
 * notice into a single or group chat. The title comes from the "msgType" extra. Pulling the list
 * marks that type as read and asks a background service for new messages. The service reports back
 * through three broadcasts: two end the pull animation, and the third schedules a delayed adapter
 * reload through RefreshHandler. Forwarding is a two-step round trip. The adapter callback stores
 * selectedMsgId and opens a contact picker, and onActivityResult turns the picked contact or group
 * into a saved MessageBean before opening the chat screen.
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
import com.solronix.business.YMengApp;
import com.solronix.business.adapter.MsgListAdapter;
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

public class BusinessMsgActivity extends BaseActivity{

    /**
     * 标题栏
     */
    private TitleBarHelper titleBar;

    /**
     * 下拉ListView
     */
    private PullToRefreshListView listView;
    /**
     * 消息列表，消息适配器
     */
    private MsgListAdapter adapter;

    /**
     * 待转发的通知的id
     */
    private String selectedMsgId;
    /**
     * 消息类型  200：业务消息，300：号卡消息，500：代充消息，600：佣金消息
     */
    private String msgType;

    /**
     * Request code for the contact picker launched from the adapter's forward callback;
     * onActivityResult only acts on this code.
     */
    public final int REQUEST_PICK_CONTACT = 0x100;

    /**
     * 重新加载消息列表
     */
    private RefreshHandler handler = new RefreshHandler(this);

    /**
     * Holds the activity weakly, so a reload message still queued after the activity is gone
     * neither keeps it in memory nor touches its views. The reference is rechecked on every
     * message.
     */
    private static class RefreshHandler extends Handler {
        private WeakReference<Activity> activityRef;

        public RefreshHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 4106 is only ever posted by the unread-count branch of refreshReceiver, 500 ms
                // after the latest broadcast.
                case 4106:
                    //刷新列表
                    if(activityRef.get() != null && activityRef.get() instanceof BusinessMsgActivity){
                        ((BusinessMsgActivity) activityRef.get()).refreshAdapter();
                    }
                    break;
            }
        }
    }



    /**
     * 消息发生变化广播
     */
    private BroadcastReceiver refreshReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns no data, and nothing is forwarded.
        if(resultCode != RESULT_OK){
            return;
        }
        switch (requestCode){
            case REQUEST_PICK_CONTACT:
                if(data != null){
                    int type = data.getIntExtra("type", 0);
                    //选择的群组
                    if (type == 1) {
                        GroupItem groupItem = (GroupItem) data.getSerializableExtra("group");
                        //群聊
                        if (groupItem != null) {
                            this.openChat(groupItem.getGroupId(), groupItem.getName()
                                    , 300);
                        }
                    } else {
                        List<StaffContact> chooseStaffList = (List<StaffContact>) data.getSerializableExtra("json");
                        // Forwarding to a single person needs exactly one chosen staff member;
                        // picking none or several ends the flow silently.
                        if(chooseStaffList.size() == 0 || chooseStaffList.size() != 1){
                            return;
                        }
                        //单聊
                        StaffContact chooseStaff = chooseStaffList.get(0);
                        if(chooseStaff != null) {
                            this.openChat(chooseStaff.getStaffNo(), chooseStaff.getStaffName()
                                    , 200);
                        }
                    }
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // selectedMsgId must survive recreation while the picker is open, because openChat reads
        // it only after the result comes back.
        if(savedInstanceState != null){
            selectedMsgId = savedInstanceState.getString("selectedMsgId");
        }
        setChildContentView(R.layout.activity_common_msg);
        setDefaultHeadContentView();
        // Called with the same arguments again whenever the unread count changes.
        AppUtil.resetState(getApplicationContext(), ClientIdHolder.clientId);
        parseIntent();
        setupTitleBar();
        setupListView();
        // Registered last, after listView and adapter exist, because the receiver uses both; it is
        // unregistered in onDestroy.
        registerRefreshReceiver();
    }

    private void parseIntent(){
        Intent intent = getIntent();
        this.msgType = intent.getStringExtra("msgType");
        String selectedMsgId = intent.getStringExtra("msgId");
        if(selectedMsgId != null){
        }
    }

    private void setupTitleBar(){
        this.titleBar = new TitleBarHelper(this);
        String title = "业务消息";
        // A missing or unknown msgType keeps the default title, the same one used for "200".
        if("200".equals(msgType)){
            title = "业务消息";
        }else if("300".equals(msgType)){
            title = "号卡消息";
        }else if("500".equals(msgType)){
            title = "代充消息";
        }else if("600".equals(msgType)){
            title = "佣金消息";
        }
        titleBar.setTitle(title)
                .setContactNameClick(Integer.valueOf(0),null)
                .setBackButton(Integer.valueOf(R.drawable.cceim_ic_return_title),null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    private void setupListView(){
        this.listView = (PullToRefreshListView) findViewById(R.id.lv_msg);

        this.listView.setEmptyView(findViewById(R.id.ll_no_content));

        // Tapping forward on a row only records the notice id and opens the picker. The chat
        // message itself is built later in openChat.
        adapter = new MsgListAdapter(YMengApp.getAppContext(), msgType, new MsgListAdapter.OnForwardListener() {
            @Override
            public void onForward(String msgID) {
                selectedMsgId = msgID;
                Intent forwardIntent = PickWorkContactActivity.newIntent(appContext, 1, null, (byte) 4);
                startActivityForResult(forwardIntent, REQUEST_PICK_CONTACT);
            }
        });
        this.listView.setAdapter(adapter);

        // The pull only starts the sync. The spinner stops when a refreshComplete or
        // refreshErrorComplete broadcast arrives.
        this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                //当前类型的消息置为已读状态
                commDBDAO.setReadState(appContext.getApplicationContext(), msgType, 1);

                //加载最新消息
                sendPullMessage(appContext.getApplicationContext(), "1", "0");
            }
        });

        ((ListView)this.listView.getRefreshableView()).setSelector(android.R.color.transparent);

    }

    private void registerRefreshReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solronix.yuanmeng.action.refreshComplete");
        intentFilter.addAction("com.solronix.yuanmeng.action.refreshErrorComplete");
        intentFilter.addAction("com.solronix.yuanmeng.action.refreshMsgUnReadCount");

        //注册监听程序
        this.refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The final else branch catches every other action in the filter, which here is
                // only the unread-count action.
                if (intent.getAction().equals("com.solronix.yuanmeng.action.refreshComplete")) {

                    //同步完成，结束下拉刷新
                    listView.onRefreshComplete();

                } else if (intent.getAction().equals("com.solronix.yuanmeng.action.refreshErrorComplete")) {

                    //同步失败，结束下拉刷新
                    listView.onRefreshErrorComplete();

                } else {
                    //未读数变化，延时重新加载消息
                    AppUtil.resetState(context, ClientIdHolder.clientId);

                    // Dropping any pending 4106 before posting a new one debounces bursts. Three
                    // broadcasts 100 ms apart cause a single reload, 500 ms after the last one.
                    handler.removeMessages(4106);
                    Message msg = handler.obtainMessage();
                    msg.what = 4106;
                    handler.sendMessageDelayed(msg,500);

                }
            }
        };

        registerReceiver(refreshReceiver, intentFilter);

    }

    /**
     * Does nothing until setupListView has created the adapter.
     */
    private void refreshAdapter(){
        if(adapter != null){
            adapter.updateStore(false);
        }
    }

    /**
     * setPackage makes the intent resolve only to a service inside this app. MSG_SHOW_NOTI false
     * is sent because the user is already looking at the list.
     */
    private void sendPullMessage(Context context, String msgType, String msgId){
        Intent intent = new Intent();
        intent.setAction("com.solronix.business.action.PullMessage");
        intent.putExtra("MSG_ID", msgId);
        intent.putExtra("MSG_TYPE", msgType);
        intent.putExtra("MSG_SHOW_NOTI", false);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen marks the whole type as read and reloads the adapter, so the list is
        // current when the user comes back.
        commDBDAO.setReadState(appContext.getApplicationContext(), msgType, 1);
        adapter.updateStore(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver is released before queued reloads are cleared, so no new 4106 can be posted
        // after the cleanup.
        if(refreshReceiver != null){
            unregisterReceiver(refreshReceiver);
        }

        //清空消息
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate so a pending forward target outlives process death.
        outState.putString("selectedMsgId", selectedMsgId);
    }

    /**
     * 打开聊天窗口
     */
    private  void openChat(String recipient, String recipienName, int msgSource){

        // Copies the stored notice's creation time, expiry time and sender into its body, so the
        // chat message carries them along.
        HttpGetMsgRespParamDomain msgRespParamDomain = commDBDAO.getMsgById(selectedMsgId);
        MsgBodyDomain msgBody = msgRespParamDomain.getBody();
        msgBody.setNoticeCreateTime(msgRespParamDomain.getCreateTime() + "");
        msgBody.setNoticeExpTime(msgRespParamDomain.getExpTime() + "");
        msgBody.setNoticeSender(msgRespParamDomain.getSender());

        MessageBean messageBean;
        boolean isSecret = false;
        boolean isDestruct = false;
        // msgSource 300 is the group path and 200 the single-chat path. Only single chats read
        // per-conversation settings, so a group message always ends up with subject 17.
        if(300 == msgSource){
            messageBean = new MessageBean(recipient,true,true,msgBody, System.currentTimeMillis(),0);
        }else{
            messageBean = new MessageBean(recipient,true,false,msgBody, System.currentTimeMillis(),0);
            RegistrationInfo info = RegistrationStore.getInfo(appContext);
            if(info != null){
                // Settings live in a preferences file named "<userId>_<recipient>". With no
                // registration info, both flags stay false.
                SharedPreferences sp = getSharedPreferences(info.getUserId()+"_"+recipient, Context.MODE_PRIVATE);
                isDestruct = sp.getBoolean("Destruct", false);
                isSecret = sp.getBoolean("Secret", false);
            }
        }

        //阅后即焚和加密
        if(isSecret && !isDestruct){
            // The two flags pick one of four subjects. For example, Secret true with Destruct
            // false gives 27, and both true gives 47.
            messageBean.setSubject(27);
        }else if(!isSecret && isDestruct){
            messageBean.setSubject(37);
        }else if(isSecret && isDestruct){
            messageBean.setSubject(47);
        }else{
            messageBean.setSubject(17);
        }

        //存储数据库
        long flag = commDBDAO.saveMessage(messageBean);

        // The chat screen opens only when saveMessage returns a positive value. Long.MAX_VALUE is
        // passed as the last argument to both chat intents.
        if(flag > 0){
            //存储成功,打开聊天窗口
            if(300 == msgSource){
                startActivity(GroupChatActivity.createIntent(appContext, recipient, recipienName, msgSource, Long.MAX_VALUE));
            }else {
                startActivity(ChatDemoActivity.createIntent(appContext, recipient, recipienName, msgSource, Long.MAX_VALUE));
            }
        }
    }

}
