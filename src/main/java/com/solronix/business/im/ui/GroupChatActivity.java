/*
 * Runs the chat screen for one group. It pages stored messages into a ChatAdapter and sends text,
 * location, contact card, image, voice and file messages to the group JID through a bound
 * messaging service. Every send first saves the message to messageDb. Text-like messages then go
 * straight to the Chat2 that changeChat bound. Attachments first get a socket, are uploaded by
 * UploadTask, and are then sent with the returned URL. Service callbacks, the chat listener,
 * upload threads, alarm broadcasts and EventBus events mostly meet in one Handler whose message
 * codes drive UI and state changes. The state they share is loggedIn, chatManager/chat,
 * GroupMessageCache and the AppConfigManager socket map, the last two keyed by message id.
 */
package com.solronix.business.im.ui;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.solronix.business.R;
import com.solronix.business.config.AppConfigManager;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.event.ChatRefreshEvent;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.msg.MsgBodyDomain;
import com.solronix.business.domain.msg.MultimediaDomain;
import com.solronix.business.im.adapter.ChatAdapter;
import com.solronix.business.im.aidl.Chat2;
import com.solronix.business.im.aidl.ChatCreateListener;
import com.solronix.business.im.aidl.ChatListener;
import com.solronix.business.im.aidl.ChatManager2;
import com.solronix.business.im.aidl.MessagerCallback;
import com.solronix.business.im.aidl.MessagerService2;
import com.solronix.business.im.cache.GroupMessageCache;
import com.solronix.business.im.domain.GroupItem;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.im.domain.MessageItem;
import com.solronix.business.im.domain.event.ConversationChangedEvent;
import com.solronix.business.im.domain.event.DraftChangedEvent;
import com.solronix.business.im.domain.event.MessageEvent;
import com.solronix.business.im.domain.upload.FilePart;
import com.solronix.business.im.http.HttpUploader;
import com.solronix.business.im.http.domain.HttpUploadFileRespDomain;
import com.solronix.business.im.media.AudioRecorder;
import com.solronix.business.im.media.ChatErrorNotifier;
import com.solronix.business.im.media.ConferenceUtils;
import com.solronix.business.im.media.FileHelper;
import com.solronix.business.im.media.MediaPlayerHelper;
import com.solronix.business.im.media.ScreenKeeper;
import com.solronix.business.im.service.MessagerService;
import com.solronix.business.im.ui.base.BaseChatActivity;
import com.solronix.business.im.widget.keyboard.IMKeyboardView;
import com.solronix.business.im.widget.keyboard.callback.OnBarBtnClickListener;
import com.solronix.business.im.widget.keyboard.callback.OnEmojiItemListener;
import com.solronix.business.im.widget.keyboard.callback.OnOperationClickListener;
import com.solronix.business.im.widget.keyboard.callback.OnToolBarItemClickListener;
import com.solronix.business.im.widget.keyboard.entity.EmojiEntity;
import com.solronix.business.im.widget.keyboard.utils.EmojiRexgexUtils;
import com.solronix.business.im.widget.keyboard.utils.IMKeyboardBuilder;
import com.solronix.business.im.widget.longpress.listener.EventPointInsideViewListener;
import com.solronix.business.photopiker.ImagePickerActivity;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.GsonProvider;
import com.solronix.business.tools.JidUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.OpenFormalCardActivity;
import com.solronix.business.ui.activity.PickWorkContactActivity;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Lifecycle order matters. onCreate parses the intent before initServices, because the JID and the
 * preference file both come from userId. onResume may finish the screen when the group row is
 * gone. onDestroy releases the chat, unbinds the service, saves the draft and clears the shared
 * message cache.
 */
public class GroupChatActivity extends BaseChatActivity {
    private String tag = getClass().getSimpleName();

    /**
     * Set from the service on bind and on each login change. It picks the initial send flag (0
     * logged in, -2 not) and the timeout length in scheduleTimeout (30 or 90 seconds).
     */
    private boolean loggedIn = false;//是否登录

    private ChatListener chatListener = new ChatMessageListener();
    private ChatCreateListener chatCreateListener = new ChatCreatedListener();

    private Gson gson = GsonProvider.getInstance().getGson();

    /**
     * Read from per-user-per-group preferences in initServices and updated by result code 512.
     * Together with destructMode it picks the subject: secret only gives tens digit 2, destruct
     * only 3, both 4, neither 1.
     */
    private boolean secretMode = false;//是否保密模式
    private boolean destructMode = false;//是否阅后即焚
    private boolean isLoading = false;// 是否正在加载聊天数据
    /**
     * Set once a page returns fewer than 15 rows, or none. From then on the scroll listener stops
     * asking messageDb for older history.
     */
    private boolean allLoaded = false;//是否已经加载完聊天数据

    /**
     * Makes onResume jump to the newest row only on the first resume after the views are built.
     * onNewIntent sets it again because it rebuilds the views.
     */
    private boolean firstLoad = true;//初始化View之后是否第一次加载

    /**
     * Created during field setup on the thread that builds the activity, so every case below runs
     * on that looper. Upload threads, binder callbacks and EventBus senders post here instead of
     * touching views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case 256://登录成功后初始化ChatManager
                    // Posted from onLoginStatusChanged when no chat manager exists yet, so the
                    // binder callback does not do the setup itself. initChatManager also resends
                    // this group's unsent messages.
                    try {
                        initChatManager();
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                    break;
                case 257: {//发送消息后返回状态
                    // Filled by onMessageStateChanged: arg1 is the database id looked up from the
                    // packet id, and arg2 the status reported by the service.
                    String packetId = (String) msg.obj;
                    int dbId = msg.arg1;
                    int status = msg.arg2;
                    adapter.updateSendStatus(dbId, packetId, status);
                    break;
                }
                case 258: { //接收消息
                    MessageBean messageBeen = (MessageBean) msg.obj;
                    // Voice subjects are downloaded before being shown. Everything else is
                    // appended at once.
                    handleReceivedMessage(messageBeen);

                    //回执已读
                    if (messageBeen != null && !TextUtils.isEmpty(messageBeen.getPacketID()) && (10 == messageBeen.getSubject() || 11 == messageBeen.getSubject())) {
                        // A displayed receipt goes back only for incoming subject 10 or 11
                        // messages that carry a packet id. It needs a bound service, and
                        // messagerService is dereferenced here without a null check.
                        try {
                            messagerService.sendDisplayedNotification(jid, messageBeen.getPacketID(), (byte) 3);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
                }
                case 259://定位超时
                    showLocationFailedDialog();
                    break;
                // Reached from the timeout alarm, a MSG_TIMEOUT broadcast, a failed socket open,
                // or a null upload response. obj is the message id as a Long.
                case 261: {
                    //上传多媒体失败
                    long id = (Long) msg.obj;
                    // Finds the listed copy of the message so the row can show the failure without
                    // reloading the list. If the row is not listed, nothing changes.
                    Iterator<MessageBean> messageBeen1 = adapter.getMessages().iterator();
                    MessageBean fail_update = null;
                    while (messageBeen1.hasNext()) {
                        MessageBean tmp = messageBeen1.next();
                        if (tmp != null && tmp.getId() == id) {
                            fail_update = tmp;
                            break;
                        }
                    }

                    // The database row decides. Only a flag below 1 is turned into -1, so a
                    // message whose state already moved to 1 or above keeps its status when a late
                    // timeout fires.
                    MessageBean messageBean_temp = messageDb.getMessage(id);
                    if (fail_update != null && messageBean_temp != null) {
                        if (messageBean_temp.getSendFlag() < 1) {
                            fail_update.setSendFlag(-1);
                            messageBean_temp.setSendFlag(-1);
                            messageDb.updateSendFlag(id, (byte) -1);
                            //通知IM服务重启
                            Intent intent = new Intent("com.solronix.business.action.RESTART");
                            // Limiting the restart intent to this app's package keeps it from
                            // resolving to another app's service.
                            intent.setPackage(context.getPackageName());
                            startService(intent);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case 262:
                    adapter.notifyDataSetChanged();
                    break;
                // Posted by UploadTask after the URL was sent. Closing and removing the socket
                // keyed by the message id frees the connection opened in uploadMedia. Removing the
                // cache entry also makes any later UploadTask for the same id stop early.
                case 273: {
                    //上传成功后关闭socket并移除缓存
                    Socket socket = (Socket) AppConfigManager.getInstance(context).getSockets().get(msg.obj);
                    if (socket != null) {
                        try {
                            if (!socket.isClosed()) socket.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    MessageBean del = (MessageBean) messageCache.getCache().remove(msg.obj);
                    AppConfigManager.getInstance(context).getSockets().remove(msg.obj);
                    Log.d(tag, "remove success? " + (del == null));

                    adapter.notifyDataSetChanged();//更新UI
                    break;
                }
                case 274: {
                    //重新上传
                    Socket socket = (Socket) AppConfigManager.getInstance(context).getSockets().get(msg.obj);
                    // arg1 is passed unchanged to HttpUploader.upload, which is only used when the
                    // cached socket is missing or closed.
                    int uploadType = msg.arg1;
                    // A non-Long obj falls back to id 0, which no listed row has. Only the screen
                    // listing the message uploads it, so another chat screen's socket is left alone.
                    long msgId = msg.obj instanceof Long ? (Long) msg.obj : 0L;
                    // No code in this class sends what 274 itself. It arrives through the onEvent
                    // handlers. A ChatRefreshEvent carries no obj, so its id falls back to 0 and
                    // nothing uploads.
                    for (MessageBean listed : adapter.getMessages()) {
                        if (listed != null && listed.getId() == msgId) {
                            new Thread(new UploadTask(msgId, uploadType, socket)).start();
                            break;
                        }
                    }
                    break;
                }
                case 275: {  //下载语音文件

                    long msgId1 = msg.obj instanceof Long ? (Long) msg.obj : 0L;
                    // Only messages placed in the cache can be fetched here. handleReceivedMessage
                    // puts a voice message there when its first download failed, so this case
                    // retries it.
                    final MessageBean messageBean = (MessageBean) messageCache.getCache().get(msgId1);
                    if (messageBean != null && messageBean.getBody() != null && messageBean.getBody().getAnnex() != null && !messageBean.getBody().getAnnex().isEmpty()) {
                        final MultimediaDomain multimediaDomain = (MultimediaDomain) messageBean.getBody().getAnnex().get(0);
                        if (multimediaDomain != null) {
                            // Each attempt writes to a fresh random .amr name in the hidden voice
                            // directory, so a retry never overwrites an earlier partial file.
                            final String fileName = FileHelper.randomUuid() + ".amr";

                            downloader.a(multimediaDomain.getFileUrl(), FileHelper.getHiddenVoiceDir(), fileName, new cn.aigestudio.downloader.c.b() {
                                @Override
                                public void a(String fileName, String contentLength) {

                                }

                                @Override
                                public void a(int progress) {

                                }

                                @Override
                                public void a(File completeFile) {
                                    ((MultimediaDomain) messageBean.getBody().getAnnex().get(0)).setFilePath(fileName);
                                    // The File-taking override records only the generated name,
                                    // not a full path. The same FileHelper voice directory is
                                    // prefixed wherever the path is rebuilt.
                                    messageDb.updateMessage(messageBean);
                                    //更新UI
                                    messageCache.getCache().remove(messageBean);
                                }

                                @Override
                                public void a(String errorInfo) {
                                    // On the String-taking override only the downloading flag is
                                    // cleared. The message stays in the cache, so a later 275 can
                                    // try again.
                                    messageBean.setDownloading(false);

                                }

                                @Override
                                public boolean a(int errorCode, String errorInfo) {
                                    return false;
                                }
                            });
                        }
                    }

                    break;
                }
                // Sent by onDataChanged. The adapter is rebuilt if missing, and the newest page
                // replaces the list wholesale, so rows loaded earlier by scrolling up are dropped.
                case 277: {//群消息刷新
                    if (adapter == null) {
                        adapter = new ChatAdapter(GroupChatActivity.this, null, messageDb, userId, chatType);
                    }
                    List<MessageBean> lists = loadMessages(userId, Long.MAX_VALUE);
                    // A page of fewer than 15 rows is taken as the start of history, the same rule
                    // used in initViews and the scroll listener.
                    if (lists == null || lists.size() < 15) {
                        allLoaded = true;
                    }
                    adapter.replaceMessages(lists);
                    listView.setAdapter(adapter);
                    // Posting the selection waits until the ListView has laid out the new adapter,
                    // so the last index exists when it is applied.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(adapter.getCount() - 1);
                        }
                    });
                    break;
                }
                // Only refreshes the rows. Like the other codes, it can be triggered from outside
                // through onEvent.
                case 4108:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Stays null until onServiceConnected and is reset on disconnect. Every use either checks it
     * or runs only after the service has connected.
     */
    private MessagerService2 messagerService;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder is wrapped as the AIDL interface. Calls on it can throw RemoteException,
            // which this class logs or prints and otherwise ignores.
            messagerService =
                    MessagerService2.MessagerServiceStub.asInterface(binder);
            Log.d(tag,
                    "bindService success");
            try {
                // When the service is already logged in, setup happens here. Otherwise it waits
                // for onLoginStatusChanged with state 1.
                loggedIn = messagerService.isLoggedIn();// 已经登录了
                if (loggedIn) {
                    initChatManager();
                    // Receipts cover the rows loaded in initViews, which was too early to send
                    // them because the service was not bound yet. Unread rows from messageDb then
                    // get the other receipt type from sendUnreadReceipts.
                    sendReadReceipts(adapter.getMessages());
                    List<MessageBean> unreadMessages = messageDb.getUnreadMessages(userId);
                    sendUnreadReceipts(unreadMessages);
                }
                // The callback is registered whether or not the service is logged in, so a later
                // login still reaches onLoginStatusChanged.
                messagerService.registerCallback(messagerCallback);
            } catch (RemoteException e1) {
                Log.e(tag, "RemoteException", e1);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The creation listener and callback are removed before the reference is dropped.
            // After this, loggedIn is false, so new sends get flag -2 and the 90 second timeout.
            if (messagerService != null) {
                try {
                    if (chatManager != null) {
                        chatManager.removeChatCreationListener(chatCreateListener);
                    }
                    messagerService.unregisterCallback(messagerCallback);
                } catch (RemoteException e1) {
                    Log.e(tag, "RemoteException", e1);
                }
            }
            messagerService = null;
            loggedIn = false;
            messagerCallback = null;
        }

    };

    /**
     * Runs on the service's binder thread. Any UI work is therefore handed to the handler through
     * message codes 256, 257 and 277.
     */
    private MessagerCallback messagerCallback = new MessagerCallback.CallbackStub() {

        @Override
        public void onLoginStatusChanged(int state) {
            // Only state 1 counts as logged in. Any other value tears down the chat binding.
            loggedIn = (state == 1);
            if (loggedIn) {
                Log.d(tag,
                        "Login successful,ChatManager:"
                                + String.valueOf(chatManager));
                // With a manager already present only pending messages are resent. Without one,
                // case 256 builds the manager, binds the chat and then resends.
                if (chatManager == null) {
                    handler.sendEmptyMessage(256);
                } else {
                    resendPendingMessages();
                }
            } else {
                Log.d(tag, "Connection closed");
                // Nulling both forces initChatManager and changeChat to rebind on the next login.
                // Until then sendItem reports "not login" and leaves the retry to the timeout
                // alarm.
                chatManager = null;
                chat = null;// 表明此chat已经释放，重新登录后需要重新执行changeChat方法
            }
        }

        @Override
        //普通消息回执
        public void onMessageStateChanged(String packetId, int status, int type) {
            Log.d(tag, "message event" + " keyId:" + packetId
                    + " ,status:" + status + " ,type:" + type);
            // Statuses arrive keyed by packet id, while the adapter rows are keyed by database id.
            // Both are passed so updateSendStatus can match either.
            int dbId = messageDb.getMessageIdByPacketId(packetId);
            // 更新adapter
            Message msg = new Message();
            msg.what = 257;
            msg.arg1 = dbId;
            msg.arg2 = status;
            msg.obj = packetId;
            handler.sendMessageDelayed(msg, 100L);
        }

        @Override
        public void onMessageReceived(int type, int count, String from, String body, int chatType, int unread, int total) {
            Log.d(tag, "onMessageRecieved...");
        }

        @Override
        public void onRefresh() {
            Log.d(tag, "onContactRefresh...");
        }

        @Override
        public void onDataChanged() {
            Log.d(tag, "onGroupMessageRefresh...");
            // The group's data changed in the service, so the list is reloaded from the database
            // on the handler thread through case 277.
            handler.sendEmptyMessage(277);

        }

    };

    /**
     * Callbacks from the input bar: send button, panel resize, and press, release or cancel of the
     * hold-to-record button.
     */
    private OnBarBtnClickListener barBtnClickListener = new OnBarBtnClickListener() {
        @Override
        public void onSendBtnClick(String msg) {
            // Group state is reread from messageDb on every send, so a group dissolved while this
            // screen was open is caught at the next send.
            GroupItem group = messageDb.getGroup(userId);
            // For a dissolved group the local group, its messages and its conversation are
            // deleted, the conversation list is told through EventBus, and the screen closes
            // instead of sending.
            if (group.isGroup_dissolve()) {
                Toast.makeText(context, "群组已被解散", Toast.LENGTH_LONG).show();
                messageDb.deleteGroup(group);
                messageDb.deleteMessages(userId);
                messageDb.deleteConversation(userId);
                EventBus.getDefault().post(new ConversationChangedEvent(GroupChatActivity.class.getSimpleName()));
                finish();
            } else {
                // The trim only guards against blank input. The untrimmed text is what gets sent
                // and stored.
                if (!TextUtils.isEmpty(msg.trim())) {
                    // sendText returns null when saving fails, and then no row is added. The input
                    // is still cleared and the list still scrolls.
                    MessageBean messageBean = sendText(msg);
                    if (messageBean != null) {
                        adapter.addMessage(messageBean, true, false);
                    }
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(adapter.getCount() - 1);
                        }
                    });
                    keyboardView.clearEditText();
                }
            }
        }

        @Override
        public void onMultimediaBtnClick() {

        }

        @Override
        public void onViewSizeChanged() {
            // The 100 ms delay lets the resized panel finish layout before the last row is
            // selected, so the newest message stays visible above the keyboard.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }, 100L);
        }

        @Override
        public void onRecordPressed() {
            // Voice files go to a directory on external storage, so recording is refused with a
            // toast unless storage is mounted.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                SuperToastFactory.create(context, getString(R.string.eim_alter_sdcard_unavailable),
                        SuperToast.a_2.h, 3500).show();
            } else {
                // The screen is kept on and playback stopped for the whole hold. onRecordReleased
                // and onRecordCancel release the screen lock again.
                screenKeeper.keepScreenOn();
                mediaPlayer.stop();
                startVoiceRecord();
            }
        }

        @Override
        public void onRecordReleased() {
            screenKeeper.releaseScreenOn();
            // Finishing is posted rather than run inline. The max-duration listener also calls
            // this method, so stopping and sending happen on the handler thread. sendVoice runs
            // only if at least one whole second was recorded.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (finishVoiceRecord()) {
                        sendVoice();
                    }
                }
            });
            keyboardView.resetBtnFace();
            keyboardView.hideAutoView(50);

            Log.d(tag, "Released >>");
        }

        @Override
        public void onRecordCancel() {
            // Cancelling stops and measures the recording like release does, but never sends it. A
            // zero-second file is deleted by finishVoiceRecord.
            screenKeeper.releaseScreenOn();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finishVoiceRecord();
                }
            });
        }
    };

    /**
     * Reset before each request in the operation click handler. Whichever comes first, the
     * location callback or the 2 second timeout (case 259), sets it through one of the dialog
     * methods, so the other result is ignored.
     */
    private boolean locationHandled = false;//本次定位结果是否已处理
    private BDLocationListener locationListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Late or repeated callbacks for a request that already showed a dialog stop here.
            if (locationHandled) {
                return;
            }
            // A real result cancels the pending timeout so the failure dialog does not also
            // appear.
            handler.removeMessages(259);
            // Only a non-null location whose f() value equals 61 is kept and offered for sending.
            // Any other result shows the failure dialog.
            if (location != null && location.f() == 61) {
                lastLocation = location;
                showLocationConfirmDialog();
            } else {
                showLocationFailedDialog();
            }

        }
    };
    /**
     * Handles both the send-deadline alarm and the MSG_TIMEOUT broadcast that UploadTask sends
     * after a rejected upload. Both carry the message id, which becomes handler case 261.
     */
    private BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the default when no id extra is present, and such broadcasts are ignored.
            long msg_id = intent.getLongExtra("msg_id", -1L);
            if (msg_id != -1L) {
                Message message = handler.obtainMessage(261);
                message.obj = msg_id;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Generated fresh for each recording in startVoiceRecord. finishVoiceRecord and sendVoice
     * locate the file in the hidden voice directory under this name.
     */
    private String voiceFileName;//当前录音文件名
    /**
     * Created on the first recording and reused afterwards. Reaching the limit goes through the
     * same path as releasing the button.
     */
    private AudioRecorder.MaxDurationListener maxDurationListener;
    private int recordSeconds;
    private LinearLayout progressContainer;

    private LocationClient locationClient;

    /**
     * Process-wide cache keyed by message id and shared with UploadTask and handler cases 273 to
     * 275. An entry is needed for an upload to proceed.
     */
    private GroupMessageCache messageCache;

    /**
     * Holds the draft found at start-up. onDestroy compares against it so that clearing an old
     * draft also saves the empty text.
     */
    private String draftText;//草稿

    /**
     * Read by openChat as the message to forward. No code in this class assigns it, so it keeps
     * the default 0 unless set elsewhere.
     */
    private long forwardMessageId;

    /**
     * The chat bound to jid by changeChat, sendItem or the creation listener. Nulled on logout and
     * in releaseChat.
     */
    private Chat2 chat;
    private ChatManager2 chatManager;

    /**
     * Derived from userId in initServices. Every outgoing MessageItem and receipt is addressed to
     * it.
     */
    private String jid; //群JID
    private String userName;
    /**
     * The group id. It keys messageDb queries, drafts, unread counts and the preference file name.
     */
    private String userId;
    private int chatType;
    /**
     * Upper bound on message ids for the first page. The default Long.MAX_VALUE loads the newest
     * messages.
     */
    private long beforeMessageId;
    /**
     * Keeps initServices from binding twice and tells onDestroy whether an unbind is owed.
     */
    private boolean isBound;
    private ChatAdapter adapter;//聊天记录适配器

    private ListView listView;//聊天记录列表
    private IMKeyboardView keyboardView; //输入键盘

    private BDLocation lastLocation;//最后一次地址

    private TextView voiceDescText; //录音时显示录音时长

    private TitleBarHelper titleBar;

    /**
     * Rebuilt on each uploadMedia call and read by that call's socket thread for host and port.
     */
    private URL uploadUrl;//服务器上传URL


    private AudioRecorder audioRecorder;
    private ScreenKeeper screenKeeper;

    private MediaPlayerHelper mediaPlayer;//播放器

    private cn.aigestudio.downloader.a.b downloader;

    /**
     * Packs the extras that parseIntent and onNewIntent read back under the same keys. before
     * becomes the page bound beforeMessageId.
     */
    public static Intent createIntent(Context context, String userId, String userName, int msgType, long before) {
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);
        intent.putExtra("chatType", msgType);
        intent.putExtra("msgId", before);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initBaseViews comes from the base class and runs before parseIntent. initServices needs
        // userId from parseIntent to build jid and the preference name. initViews needs both
        // messageDb and userId.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        initBaseViews();
        parseIntent();
        initServices();
        initViews();
        registerTimeoutReceiver();
        EventBus.getDefault().register(this);
    }

    /**
     * Missing extras fall back to chat type 300, the type every outgoing item in this class uses,
     * and to Long.MAX_VALUE, which loads from the newest message.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");
        userName = intent.getStringExtra("userName");
        chatType = intent.getIntExtra("chatType", 300);
        beforeMessageId = intent.getLongExtra("msgId", Long.MAX_VALUE);
    }

    /**
     * Rebuilt on every resume from the group's current state, so a group dissolved meanwhile loses
     * its settings button.
     */
    private void initTitleBar(boolean isGroup_dissolve) {
        titleBar = new TitleBarHelper(this);
        titleBar.setTitle(userName)
                .setContactNameClick(0, null)
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GroupChatActivity.this.finish();
                    }
                });

        // The settings entry opens GroupProfileActivity for this group id. For a dissolved group
        // the icon is kept but hidden and has no click handler.
        if (!isGroup_dissolve){
            titleBar.setTitleInfoImage(0, R.drawable.selector_group_setting, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, GroupProfileActivity.class);
                    intent.putExtra("gid", userId);
                    startActivity(intent);
                }
            });
        }else{
            titleBar.setTitleInfoImage(View.INVISIBLE, R.drawable.selector_group_setting, null);
        }
    }

    /***
     * 初始化服务
     */
    private void initServices() {
        // Guarded so that repeated calls bind only once. The connection completes asynchronously
        // in onServiceConnected.
        if (!isBound) {

            bindService(new Intent(this, MessagerService.class),
                    serviceConnection, BIND_AUTO_CREATE);
            isBound = true;
        }
        // The downloader and message cache are shared instances, so state in them can outlive this
        // screen.
        messageCache = GroupMessageCache.getInstance();
        downloader = cn.aigestudio.downloader.a.b.a(getApplicationContext());
        // 第一步，获取jid
        jid = JidUtils.toJid(userId, true);

        // Without registration info the two modes keep their false defaults. The file name joins
        // the own user id and the group id, for example "u1_g9".
        RegistrationInfo info = RegistrationStore.getInfo(context);
        if (info != null) {

            SharedPreferences sp = this.getSharedPreferences(info.getUserId() + "_" + userId, MODE_PRIVATE);

            destructMode = sp.getBoolean("Destruct", false);//阅后即焚
            secretMode = sp.getBoolean("Secret", false);//保密模式
        }

        // The recorder, player and screen keeper are created once per activity and reused by every
        // recording and playback.
        audioRecorder = new AudioRecorder();
        mediaPlayer = MediaPlayerHelper.getInstance();
        screenKeeper = new ScreenKeeper(getWindow());

        locationClient = new LocationClient(context);
    }

    /**
     * 初始化界面Ui
     */
    public void initViews() {

        // Views are looked up again on each call because onNewIntent calls this method a second
        // time for the new group.
        listView = (ListView) findViewById(R.id.lv_chat);
        progressContainer = (LinearLayout) findViewById(R.id.ll_chat_progress_container);

        // Touching the list closes any open input panel. Returning false lets the list still
        // scroll and handle clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (keyboardView.isNeedHide()) {
                    keyboardView.resetBtnFace();
                    keyboardView.hideAutoView(50);
                }
                return false;
            }
        });

        // A fresh adapter each time, so onNewIntent drops the previous group's rows.
        adapter = new ChatAdapter(GroupChatActivity.this, null, messageDb, userId, chatType);

        // The first page ends before beforeMessageId. loadMessages also sends displayed receipts
        // for it, which is skipped while the service is still unbound.
        List<MessageBean> messages = loadMessages(userId, beforeMessageId);
        if (messages == null || messages.size() < 15) {
            allLoaded = true;
        }
        adapter.addMessages(messages, true, false);
        listView.setAdapter(adapter);
        listView.setSelector(android.R.color.transparent);

        // The bar's buttons and operations are wired below. The operation names are matched as
        // exact label strings, and an unmatched label does nothing.
        keyboardView = (IMKeyboardView) findViewById(R.id.kv_bar);
        IMKeyboardBuilder imKeyboardBuilder = new IMKeyboardBuilder.Builder().build(context);
        keyboardView.setBuilder(imKeyboardBuilder);

        keyboardView.getEmojisToolBarView().addOnToolBarItemClickListener(new OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
            }
        });
        keyboardView.getEmojisPageView().addOnEmojiItemListener(new OnEmojiItemListener() {
            @Override
            public void onItemDisplay(EmojiEntity emojiEntity) {
            }

            @Override
            public void onItemClick(EmojiEntity emojiEntity) {
            }

            @Override
            public void onPageChangeTo(int position) {
            }
        });
        keyboardView.setOnBarBtnClickListener(barBtnClickListener);
        keyboardView.setOnOperationClickListener(new OnOperationClickListener() {
            @Override
            public void onClick(String text) {
                // Location starts a new request: the panel closes, a progress view shows, and the
                // handled flag resets so the next result counts.
                if (text.equals("位置")) {
                    keyboardView.resetBtnFace();
                    keyboardView.hideAutoView(50);
                    progressContainer.setVisibility(View.VISIBLE);
                    locationHandled = false;
                    startLocation();
                } else if (text.equals("名片")) {
                    pickContactCard();
                } else if (text.equals("图片")) {
                    pickImage();
                } else if (text.equals("附件")) {
                    pickFile();
                }
            }
        });

        voiceDescText = keyboardView.getTv_voice_desc();
        // Called as the finger moves during recording. Outside the button it shows the
        // release-to-cancel text. Inside it shows the seconds left, once the recorder reports a
        // value other than -1.
        keyboardView.setOnEventPointInsideViewListener(new EventPointInsideViewListener() {

            @Override
            public void onEventPointInsideView(boolean flag) {
                if (voiceDescText == null) {
                    return;
                }
                if (!flag) {
                    if (!TextUtils.equals("释放取消发送", voiceDescText.getText())) {
                        voiceDescText.setText("释放取消发送");
                    }
                } else if (audioRecorder != null && audioRecorder.getRemainingSeconds() != -1) {

                    SpannableStringBuilder builder = new SpannableStringBuilder("剩余" + audioRecorder.getRemainingSeconds() + "秒");
                    if (audioRecorder.getRemainingSeconds() > 10) {
                        // The span runs from index 2 to one before the end, coloring only the
                        // digits. For "剩余25秒" (length 5) it covers indices 2 to 3, the "25". Above
                        // 10 seconds the digits are blue, otherwise red.
                        builder.setSpan(new ForegroundColorSpan(0xff4aa7db), 2, builder.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        voiceDescText.setText(builder);
                    } else {
                        builder.setSpan(new ForegroundColorSpan(0xfffe4e51), 2, builder.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        voiceDescText.setText(builder);
                    }

                }
            }
        });

        // The stored draft is restored through the emoji helper, which parses it into the edit
        // box. Posting waits until the view is attached.
        draftText = messageDb.getDraft(userId);
        if (!TextUtils.isEmpty(draftText)) {
            keyboardView.getEt_chat().post(new Runnable() {
                @Override
                public void run() {
                    EmojiRexgexUtils.setText(context, keyboardView.getEt_chat(), draftText);
                }
            });
        }

        //设置刷新监听
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {

                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Loads older history only when the list rests with its first row at the
                        // top, no load is running and history is not exhausted.
                        if (view.getFirstVisiblePosition() == 0 && !isLoading && !allLoaded) {
                            //防止自动滚到到最后一个item
                            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                            // The oldest listed message's id is the bound, so the query returns
                            // rows older than everything shown.
                            List<MessageBean> messageBeen = loadMessages(userId, ((MessageBean) adapter.getMessages().get(0)).getId());
                            if (messageBeen != null && !messageBeen.isEmpty()) {
                                if (messageBeen.size() < 15) {
                                    allLoaded = true;
                                }
                                // The older rows are added at the front of the list.
                                adapter.addMessages(messageBeen, false, true);
                                adapter.notifyDataSetChanged();

                                //跳转到当前item
                                int sub = messageBeen.size();
                                // Selecting index equal to the number of added rows keeps the
                                // previous first message in place. With 15 rows added, the old top
                                // is now at index 15 and stays on screen.
                                listView.setSelection(sub);
                                isLoading = false;
                                isLoading = false;
                            } else {
                                isLoading = false;
                                allLoaded = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so timeouts are handled only while the
     * screen exists.
     */
    private void registerTimeoutReceiver() {
        IntentFilter filter = new IntentFilter("com.solronix.business.action.MSG_TIMEOUT");
        filter.addAction("com.solronix.business.action.timeout"); // the send deadline's alarm (scheduleTimeout)
        registerReceiver(timeoutReceiver, filter);
    }


    /**
     * Reuses this instance for a different conversation: the extras are read again and the list
     * and input views rebuilt. The onResume that follows reloads group data and jumps to the
     * bottom.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        userId = intent.getStringExtra("userId");
        userName = intent.getStringExtra("userName");
        chatType = intent.getIntExtra("chatType", 300);
        beforeMessageId = intent.getLongExtra("msgId", Long.MAX_VALUE);
        titleBar.setTitle(userName);
        // jid and the preference-based modes are only set in initServices, so this call leaves
        // them as they were.
        initViews();
        firstLoad = true;
    }

    /**
     * The group row is reread on every resume. A missing row means the group is gone locally, so
     * its messages and conversation are deleted and the screen closes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        GroupItem group = messageDb.getGroup(userId);
        if (group == null) {
            messageDb.deleteMessages(userId);
            messageDb.deleteConversation(userId);
            finish();
        } else {

            initTitleBar(group.isGroup_dissolve());

            userName = group.getName();
            titleBar.setTitle(userName);
            // Paired with c(locationListener) in onStop, so the listener is set while the screen
            // is started.
            locationClient.b(locationListener);

            // Clears any recording still running, for example after the screen was left mid-press.
            stopRecording();
            //第一次加载直接跳到聊天底部
            if (firstLoad) {
                // The bottom is selected twice: once after layout and again 100 ms later, so late
                // row measurement does not leave the list short of the last message.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(adapter.getCount() - 1);
                    }
                });
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(adapter.getCount() - 1);
                    }
                }, 100L);
                firstLoad = false;
            }
        }
    }

    /**
     * Playback stops whenever the screen is hidden, not only when it is destroyed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        locationClient.c(locationListener);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the group's messages as read in the database whenever the user leaves, so the
        // conversation list count resets.
        messageDb.clearUnreadCount(userId);

        // Playback and any recording in progress are stopped here. cancelVoiceRecord drops the
        // recording without sending it.
        stopAudioPlayer();
        cancelVoiceRecord();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // No launcher for 512 appears in this class. The extras can switch secret and
                // destruct modes for later sends, and ClearMsg reloads the list with bound 0 and
                // marks history complete.
                case 512:
                    if (data != null) {
                        destructMode = data.getBooleanExtra("Destruct", destructMode);
                        secretMode = data.getBooleanExtra("Secret", secretMode);
                        boolean clearMsg = data.getBooleanExtra("ClearMsg", false);
                        if (clearMsg) {
                            //清空聊天记录
                            adapter.replaceMessages(loadMessages(userId, 0L));
                            allLoaded = true;
                        }
                    }
                    break;
                case 513:
                    if (data != null) {
                        String text = "";
                        // Only a single selected contact produces text. With more than one, text
                        // stays empty, sendText returns null and no row is added, although the
                        // panel is still closed and the list scrolled.
                        List<StaffContact> staffContacts = (List<StaffContact>) data.getSerializableExtra("json");
                        if (staffContacts.size() == 0) {
                            break;
                        } else if (staffContacts.size() == 1) {
                            StaffContact staffContact = staffContacts.get(0);
                            if (staffContact == null) {
                                break;
                            }
                            // The contact is sent as its vCard string in an ordinary text message,
                            // using the same subject rules as typed text.
                            text = staffContact.getVCardString();
                        }
                        MessageBean msg2 = sendText(text);
                        if (msg2 != null) {
                            adapter.addMessage(msg2, true, false);
                        }
                        if (keyboardView.isNeedHide()) {
                            keyboardView.resetBtnFace();
                            keyboardView.hideAutoView(50);
                        }
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelection(adapter.getCount() - 1);
                            }
                        });
                    }

                    break;
                case 514:
                    if (data != null) {
                        Serializable imageSources = data.getSerializableExtra("data");
                        if (imageSources != null) {
                            // Only the first picked path is used. It is downscaled before saving
                            // so the uploaded JPEG is roughly screen-sized.
                            if (imageSources instanceof ArrayList) {
                                String imgpath = (String) ((ArrayList) imageSources)
                                        .get(0);
                                Bitmap bitmap = compressImage(imgpath);
                                if (bitmap != null) {
                                    sendBitmap(bitmap);
                                }
                            }
                        }
                    }
                    break;
                case 515:
                    if (data != null) {
                        String filePath = null;
                        Uri uri = data.getData();
                        try {
                            // The content Uri is turned into a file path by a helper on
                            // OpenFormalCardActivity. Any exception leaves the path null and
                            // nothing is sent.
                            filePath = OpenFormalCardActivity.getFilePathFromUri(context, uri);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // A path whose name after the last separator is empty is skipped. The full
                        // path is sent as subject 16, the only case in sendFile that takes an
                        // absolute path.
                        if (!TextUtils.isEmpty(filePath)) {
                            int separator = filePath.lastIndexOf(File.separator);
                            if (separator == -1 && separator >= filePath.length()) {
                                break;
                            } else if (TextUtils.isEmpty(filePath
                                    .substring(separator + 1))) {
                                break;
                            }
                            sendFile(filePath, "file/*", 16);
                        }
                    }
                    break;
                case 516:
                    if (data != null) {
                        // Type 1 forwards into a group chat (chat type 300). Otherwise exactly one
                        // picked staff contact is required and the chat opens as type 200.
                        int type = data.getIntExtra("type", 0);
                        //群
                        if (type == 1) {
                            GroupItem group = (GroupItem) data.getSerializableExtra("group");
                            if (group != null)
                                openChat(group.getGroupId(), group.getName(), 300);
                        } else {
                            List<StaffContact> list = (List<StaffContact>) data.getSerializableExtra("json");
                            if (list.size() != 0 && list.size() == 1) {
                                StaffContact contact = list.get(0);
                                if (contact != null) {
                                    openChat(contact.getStaffNo(), contact.getStaffName(), 200);
                                }
                            }

                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void finish() {
        super.finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releaseChat runs before unbindService because it still calls the service to unregister
        // the callback.
        releaseChat();
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
        if (timeoutReceiver != null) {
            unregisterReceiver(timeoutReceiver);
        }
        EventBus.getDefault().unregister(this);

        // A draft is written when there is new text or when an old draft existed. Clearing a saved
        // draft therefore stores an empty string and the conversation list is told too.
        String newDraft = keyboardView.getEt_chat().getText().toString().trim();
        //保存草稿
        if (!TextUtils.isEmpty(newDraft) || !TextUtils.isEmpty(draftText)) {
            messageDb.saveDraft(userId, newDraft);
            //通知会话列表更新草稿
            EventBus.getDefault().post(new DraftChangedEvent(userId, newDraft));
        }
        // Pending handler messages are dropped so delayed updates do not reach destroyed views.
        handler.removeCallbacksAndMessages(null);
        // The cache is a shared instance, so clearing it also affects uploads started here. An
        // UploadTask that later finds no entry closes its socket and returns without uploading.
        messageCache.getCache().clear();
    }

    /**
     * 处理收到的消息，语音消息先下载语音文件再显示
     */
    private void handleReceivedMessage(final MessageBean msg) {
        // Subjects 12, 22, 32 and 42 are the voice subjects that sendVoice produces. Their audio
        // is fetched before the row appears, so the row can play it at once.
        switch (msg.getSubject()) {
            case 12:
            case 22:
            case 32:
            case 42:
                // The row is shown from the handler once the download ends, whether it worked or
                // failed. A voice message without a usable first annex reaches the return below
                // and is not shown.
                if (msg.getBody().getAnnex() != null && !msg.getBody().getAnnex().isEmpty()) {
                    final MultimediaDomain multimediaDomain = (MultimediaDomain) msg.getBody().getAnnex().get(0);
                    if (multimediaDomain != null) {
                        final String fileName = FileHelper.randomUuid() + ".amr";

                        downloader.a(multimediaDomain.getFileUrl(), FileHelper.getHiddenVoiceDir(), fileName, new cn.aigestudio.downloader.c.b() {
                            @Override
                            public void a(String fileName, String contentLength) {

                            }

                            @Override
                            public void a(int progress) {

                            }

                            // Runs on the downloader's thread, so only the name and database
                            // update happen here. Showing is posted to the handler.
                            @Override
                            public void a(File completeFile) {
                                ((MultimediaDomain) msg.getBody().getAnnex().get(0)).setFilePath(fileName);
                                messageDb.updateMessage(msg);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage(msg);
                                    }
                                });
                            }

                            // The failed message goes into the cache so handler case 275 can
                            // download it again later. The row is still shown.
                            @Override
                            public void a(String errorInfo) {
                                SuperToastFactory.create(context, "语音未下载成功！", SuperToast.a_2.f, 3500).show();
                                messageCache.getCache().put(msg.getId(), msg);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage(msg);
                                    }
                                });
                            }

                            @Override
                            public boolean a(int errorCode, String errorInfo) {
                                return false;
                            }
                        });
                        break;
                    }
                }
                // This return also skips the transcript-mode line below.
                return;
            default:
                showMessage(msg);
                break;
        }

        // Automatic scrolling stays off. showMessage decides whether to follow new messages.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
    }


    /**
     * Lets any EventBus sender drive the handler with its own code, arguments, object and optional
     * delay, for example re-upload (274) or voice download (275). Delivery of the event itself
     * depends on the EventBus thread mode.
     */
    public void onEvent(MessageEvent event) {
        Message msg = handler.obtainMessage();
        msg.what = event.getWhat();
        msg.arg1 = event.getArg1();
        msg.arg2 = event.getArg2();
        msg.obj = event.getObj();

        if (event.getDelay() > 0) {
            handler.sendMessageDelayed(msg, event.getDelay());
        } else {
            handler.sendMessage(msg);
        }
    }

    /**
     * Carries only a code and delay, so handler cases that need obj or args get nulls or zeros.
     */
    public void onEvent(ChatRefreshEvent event) {
        Message msg = handler.obtainMessage();
        msg.what = event.getWhat();

        if (event.getDelay() > 0) {
            handler.sendMessageDelayed(msg, event.getDelay());
        } else {
            handler.sendMessage(msg);
        }
    }

    /**
     * 等比例压缩图片
     */
    private Bitmap compressImage(String imgpath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads the dimensions into options. The second decode does the real
        // work.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgpath, options); // 此时返回bm为空

        options.inJustDecodeBounds = false;
        // 计算缩放比
        int be = (int) Math.max(options.outHeight,options.outWidth) / (DisplayUtils.screenHeight / 2);

        options.inSampleSize = be > 0 ? be : 1;
        return BitmapFactory.decodeFile(imgpath, options);
    }

    /**
     * 显示消息
     */
    private void showMessage(MessageBean msg) {

        // The list follows the new message only if the user was already looking at the last row.
        // Otherwise the row is added without moving the view.
        if (listView.getLastVisiblePosition() == adapter.getCount() - 1) {
            adapter.addMessage(msg, true, false);

            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }, 50L);
        } else {
            adapter.addMessage(msg, true, false);

        }

    }


    /**
     * 选择名片
     */
    private void pickContactCard() {

        // The open panel is closed first, and the picker starts 50 ms later so the closing does
        // not overlap the new screen.
        if (keyboardView.isNeedHide()) {
            keyboardView.resetBtnFace();
            keyboardView.hideAutoView(50);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                handler.removeCallbacks(this);
                // The result comes back as request 513, handled in onActivityResult as a contact
                // card.
                Intent intent = PickWorkContactActivity.newIntent(context, 1, null, (byte) 0x03);
                startActivityForResult(intent,
                        513);
            }
        }, 50L);
    }

    /**
     * 选择图片
     */
    private void pickImage() {
        if (keyboardView.isNeedHide()) {
            keyboardView.resetBtnFace();
            keyboardView.hideAutoView(50);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this);
                // Returns through request 514 with a list of paths, of which onActivityResult uses
                // the first.
                startActivityForResult(ImagePickerActivity.createIntent(context, 1, true), 514);
            }
        }, 50L);
    }

    /**
     * 选择文件
     */
    private void pickFile() {

        if (keyboardView.isNeedHide()) {
            keyboardView.resetBtnFace();
            keyboardView.hideAutoView(50);
        }

        // Asks any app for an openable file of any type. The result Uri comes back as request 515.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Devices without a file picker throw ActivityNotFoundException, and a toast replaces the
        // crash.
        try {
            startActivityForResult(intent, 515);
        } catch (ActivityNotFoundException ex) {
            SuperToastFactory.create(this, "未找到文件管理器", SuperToast.a_2.h, 1).show();
        }
    }

    /**
     * 获取地理位置，2秒内未返回结果则视为定位失败
     */
    private void startLocation() {

        // The options are applied before the client starts and a request is made. Only the
        // coordinate system string is readable here, and the other setters are used as they stand.
        LocationClientOption option = new LocationClientOption();
        option.b(true);
        option.a("bd09ll");// 坐标系
        option.b("all");
        option.a(900);
        locationClient.a(option);
        locationClient.d();
        locationClient.b();

        // Timeout for the request: if no handled result arrives within 2000 ms, case 259 shows the
        // failure dialog and sets locationHandled.
        handler.sendMessageDelayed(handler.obtainMessage(259),
                2000L);
    }


    /**
     * 重置录音状态
     */
    private void stopRecording() {
        // Discards a recording that is still active, without sending it.
        if (audioRecorder != null && audioRecorder.isRecording()) {
            audioRecorder.clearRecording();
        }
    }

    /**
     * 开始录音
     */
    private void startVoiceRecord() {
        //录音前需要暂停音乐播放。
        pauseMusicPlayer();

        voiceFileName = FileHelper.randomUuid() + ".amr";
        // The listener is created once and reused across recordings, calling onRecordReleased so
        // reaching the limit sends like a normal release.
        if (maxDurationListener == null) {
            maxDurationListener = new AudioRecorder.MaxDurationListener() {
                @Override
                public void onMaxDurationReached() {
                    if (barBtnClickListener != null) {
                        barBtnClickListener.onRecordReleased();
                    }
                }
            };
        }
        audioRecorder.setProgressListener(new AudioRecorder.RecordProgressListener() {
            @Override
            public void onRecordProgress(final int remainingSeconds) {
                // A vibration marks the last 10 seconds. The progress callback may run off the UI
                // thread, so the label update is posted to the handler.
                if (remainingSeconds == 10) {//剩余10秒时震动提示
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(250L);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The label is updated only while the finger is inside the record button.
                        // Otherwise the cancel text set by the position listener stays.
                        if (keyboardView.getBtn_voice() != null && keyboardView.getBtn_voice().getEventPointInsideView()) {

                            SpannableStringBuilder builder = new SpannableStringBuilder("剩余" + remainingSeconds + "秒");
                            if (remainingSeconds > 10) {
                                builder.setSpan(new ForegroundColorSpan(0xff4aa7db), 2, builder.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                voiceDescText.setText(builder);
                            } else {
                                builder.setSpan(new ForegroundColorSpan(0xfffe4e51), 2, builder.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                voiceDescText.setText(builder);
                            }
                        }
                    }
                });
            }

            @Override
            public void onRecordFinished() {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(250L);
            }
        });
        // Recording stops at the 60000 limit passed here. maxDurationListener then sends it.
        audioRecorder.startRecording(voiceFileName, this, 60000, maxDurationListener);
    }


    /**
     * 录音结束
     */
    private boolean finishVoiceRecord() {
        this.audioRecorder.stopRecording();

        // Whole seconds recorded. Zero means a press shorter than a second, so the file is deleted
        // and nothing is sent.
        recordSeconds = this.audioRecorder.getRecordedSeconds();
        // 如果录音时间少于一秒，则删除录音文件
        if (recordSeconds == 0) {
            new File(FileHelper.getHiddenVoiceDir() + voiceFileName).deleteOnExit();
            return false;
        }
        return true;
    }


    /**
     * 暂停音乐播放
     */
    private void pauseMusicPlayer() {
        // The music service command broadcast is sent without a target package, so any app
        // listening for it receives it.
        Intent pauseIntent = new Intent("com.android.music.musicservicecommand");
        pauseIntent.putExtra("command", "pause");
        sendBroadcast(pauseIntent);
    }


    /**
     * 发送消息超时处理机制
     */
    private void scheduleTimeout(long msgId) {
        // A shorter deadline while logged in. When it fires, timeoutReceiver posts case 261, which
        // marks the message failed unless its database flag is already 1 or higher.
        int sec = loggedIn ? 30 : 90;
        Intent intent = new Intent();
        intent.setAction("com.solronix.business.action.timeout");
        intent.putExtra("msg_id", msgId);
        // FLAG_UPDATE_CURRENT replaces extras on a matching PendingIntent, and the msg_id extra
        // identifies which message timed out.
        PendingIntent sender = PendingIntent.getBroadcast(this, intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, sec);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP fires at the wall-clock deadline even when the device is asleep.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
    }

    /**
     * Cancels using an intent with the same action and extra. UploadTask calls it when the server
     * rejects an upload.
     */
    private void cancelTimeout(long msgId) {
        Intent intent = new Intent();
        intent.setAction("com.solronix.business.action.timeout");
        intent.putExtra("msg_id", msgId);
        PendingIntent sender = PendingIntent.getBroadcast(this, intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender);
    }


    /**
     * 保存并发送图片
     */
    private void sendBitmap(Bitmap bitmap) {
        // The bitmap is saved as a JPEG before any message exists. If saving fails nothing is
        // stored or sent.
        String imgpath;
        try {
            imgpath = FileHelper.saveBitmapAsJpeg(bitmap);
        } catch (Exception e1) {
            Log.e(tag, "Send pic error!", e1); // 保存图片失败，不发送
            return;
        }
        // Recycled only after the JPEG is on disk. The bitmap must not be used after this.
        bitmap.recycle();
        // Picks the image subject from the two modes: secret gives 21, destruct 31, both 41,
        // neither 11.
        if (secretMode && !destructMode) {
            sendFile(imgpath, "image/jpeg", 21);
        } else if (!secretMode && destructMode) {
            sendFile(imgpath, "image/jpeg", 31);
        } else if (secretMode && destructMode) {
            sendFile(imgpath, "image/jpeg", 41);
        } else {
            sendFile(imgpath, "image/jpeg", 11);
        }

    }

    /**
     * 断开chat的连接
     */
    private void releaseChat() {
        // 退出页面时调用
        try {
            // The chat is set inactive and its listener removed before dropping it. chatListener
            // is also nulled, so this instance cannot rebind afterwards.
            if (chat != null) {// 连接还存在
                chat.setChatState("inactive");
                chat.removeListener(chatListener);
                chat = null;
                chatListener = null;
            }
            // The creation listener and service callback are removed so the service stops calling
            // into a destroyed screen.
            if (chatManager != null) {
                chatManager.removeChatCreationListener(chatCreateListener);
            }
            if (messagerService != null && messagerCallback != null) {
                messagerService.unregisterCallback(messagerCallback);
            }
        } catch (RemoteException e1) {
            Log.e(tag, "RemoteException", e1);
        }
    }

    /**
     * 重发待发送的消息
     */
    private void resendPendingMessages() {
        // Unsent messages for this group come from AppVersionStore rather than messageDb. Each is
        // resent with a fresh flag and time.
        AppVersionStore store = AppVersionStore.getInstance(context);
        List<MessageBean> msgs = store.getUnsentMessages(userId);
        for (MessageBean messageBean : msgs) {
            resendMessage(messageBean);
        }
    }

    /**
     * 发送录音
     */
    public void sendVoice() {

        // The recording is imported from the hidden voice directory. A null result means nothing
        // is sent.
        String voiceFile = FileHelper.importVoice(FileHelper.getHiddenVoiceDir() + voiceFileName);
        if (voiceFile != null) {
            // Voice subject from the modes: secret 22, destruct 32, both 42, neither 12. sendFile
            // skips any voice file whose duration reads as -1.
            if (secretMode && !destructMode) {
                sendFile(voiceFile, "audio/mp4", 22);
            } else if (destructMode && !secretMode) {
                sendFile(voiceFile, "audio/mp4", 32);
            } else if (destructMode && secretMode) {
                sendFile(voiceFile, "audio/mp4", 42);
            } else {
                sendFile(voiceFile, "audio/mp4", 12);
            }
        }

    }

    /**
     * 重新发送消息（重试无需重新创建消息对象，需重置相应的参数）
     */
    private void resendMessage(MessageBean msg) {
        // A retry reuses the stored message, so its id, cache entry and list row stay the same.
        // Only flag and time are reset.
        msg.setSendFlag(loggedIn ? 0 : -2);
        msg.setSendTime(System.currentTimeMillis());
        if (msg.getBody().getAnnex() != null && !msg.getBody().getAnnex().isEmpty()) {
            MultimediaDomain multimediaDomain = (MultimediaDomain) msg.getBody().getAnnex().get(0);
            if (multimediaDomain != null) {

                // A file URL means the upload already succeeded, so only the chat message is
                // resent. A copy of the body is sent because an upload in progress may still
                // change the original.
                if (!TextUtils.isEmpty(multimediaDomain.getFileUrl())) {
                    //此时fileUrl不为空说明已经上传成功了（新建一个MessageItem，因为可能在上传过程中对象已被修改）
                    MsgBodyDomain msgBodyDomain = new MsgBodyDomain(msg.getBody());
                    MessageItem item;
                    item = new MessageItem(jid, chatType, msg.getSubject());
                    item.setBody(gson.toJson(msgBodyDomain).toString());
                    item.setId(msg.getId());
                    sendItem(item);
                } else {
                    // Without a URL the file must be uploaded again. The message goes back into
                    // the cache and a new socket is opened.
                    messageCache.getCache().put(msg.getId(), msg);
                    uploadMedia(msg.getId());
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            // Messages without an annex resend their body as JSON directly.
            MessageItem item;
            item = new MessageItem(jid, chatType, msg.getSubject());

            item.setBody(gson.toJson(msg.getBody()).toString());
            item.setId(msg.getId());
            sendItem(item);
        }
    }

    /***
     * 初始化ChatManager，发送消息或者加载聊天记录之前应该首先初始化chatManager
     *
     * @throws RemoteException
     */
    public void initChatManager() throws RemoteException {

        // Called from the bind callback and from handler case 256. A null messagerService leaves
        // any existing chatManager as it was.
        Log.d(tag, "initChatManager:" + messagerService);
        if (messagerService != null) {
            chatManager = messagerService.getChatManager();
        }
        // The creation listener catches chats the service creates for this JID later. changeChat
        // binds or creates one now.
        if (chatManager != null) {
            chatManager.addChatCreationListener(chatCreateListener);//添加一个chat创建监听器
            changeChat();
        }

        // Runs even without a chat manager. Each resend then hits sendItem's "not login" branch
        // and waits for its timeout alarm.
        resendPendingMessages();
    }

    /**
     * 将jid与chat绑定，方便消息收发
     *
     * @throws RemoteException
     */
    private void changeChat() throws RemoteException {
        Log.d(tag, "change chat:" + jid);
        // A null or empty JID skips binding entirely.
        if (jid != null && jid.length() > 0) {


            // The previous chat is deactivated and unhooked first, so messages for it stop
            // reaching this screen.
            if (chat != null) {
                chat.setChatState("inactive");//此chat已经不再接收消息
                chat.removeListener(chatListener);
            }
            if (chatManager != null) {
                // An existing chat for the JID is reused. Only if none exists is one created with
                // chatListener attached.
                chat = chatManager.getChat(jid);//尝试获取和jid对应的chat并绑定

                if (chat == null) {
                    //创建一个和jid对应的chat并绑定
                    Log.d(tag,
                            "mChat = null,create it");
                    chat = chatManager.createChat(jid, chatListener);
                }
                //将当前chat注册到chatManager,并设置此chat能够接收信息
                if (chat != null) {
                    // A chat gets the listener again even when createChat already attached it.
                    // registerChat then makes the manager route this JID's messages to it.
                    chat.setChatState("active");
                    chat.addListener(chatListener);
                    chatManager.registerChat(chat);
                }
            }
        }
    }

    /**
     * 发送文本（若没有登录则保存到数据库）
     */
    private MessageBean sendText(String message) {
        // An empty message returns null, which callers treat as nothing sent, for example a
        // contact card with no text.
        if (message == null || message.length() == 0) {
            return null;
        }
        // Flag 0 when logged in, -2 otherwise. The message is saved either way and later resent by
        // resendPendingMessages.
        int sendFlag = loggedIn ? 0 : -2;// 初始消息状态
        MsgBodyDomain msgBodyDomain = new MsgBodyDomain();
        msgBodyDomain.setContent(message);
        MessageBean msg = new MessageBean(jid, true, true,
                msgBodyDomain, System.currentTimeMillis(), sendFlag);
        // Text subjects: secret only 20, destruct only 30, both 40, neither 10. The same value
        // goes on the MessageItem below.
        if (secretMode && !destructMode) {
            msg.setSubject(20);
        } else if (!secretMode && destructMode) {
            msg.setSubject(30);
        } else if (secretMode && destructMode) {
            msg.setSubject(40);
        } else {
            msg.setSubject(10);
        }
        // 持久化这条消息
        long id = messageDb.saveMessage(msg);

        // A negative id means the save failed. The message is then neither sent nor returned for
        // display.
        if (id < 0L) {
            Log.d(tag, "save IM Error");
            return null;
        }
        msg.setId(id);
        // The item always uses chat type 300 and carries the database id, which scheduleTimeout
        // and status updates use to find the row.
        MessageItem item;
        // 到此才开始发送
        if (secretMode && !destructMode) {
            item = new MessageItem(jid,
                    300,
                    20);
        } else if (!secretMode && destructMode) {
            item = new MessageItem(jid,
                    300,
                    30);
        } else if (secretMode && destructMode) {
            item = new MessageItem(jid,
                    300,
                    40);
        } else {
            item = new MessageItem(jid,
                    300,
                    10);
        }
        // Only the body goes out as JSON. Sender, time and flag stay local.
        item.setBody(gson.toJson(msgBodyDomain)
                .toString());
        item.setId(id);
        sendItem(item);
        return msg;
    }

    /**
     * 发送地址信息
     */
    private void sendLocation() {
        String lat = lastLocation.b() + ",";
        String lon = lastLocation.c() + ",";
        String addr = lastLocation.i();
        // Content is b(), c() and i() joined by commas, for example "1.5," + "2.5," + "" gives
        // "1.5,2.5, ". An empty i() is replaced by a single space, so the string always has three
        // comma-separated parts.
        String message = lat + lon;
        if (TextUtils.isEmpty(addr)) {
            message += " ";
        } else {
            message += addr;
        }
        MessageBean msg;
        int sendFlag = (loggedIn ? 0 : -2);
        MsgBodyDomain msgBodyDomain = new MsgBodyDomain();
        msgBodyDomain.setContent(message);

        msg = new MessageBean(jid, true, true,
                msgBodyDomain, System.currentTimeMillis(), sendFlag);
        // Location subjects: secret 24, destruct 34, both 44, neither 14. Unlike sendText, this
        // method adds its own row.
        if (secretMode && !destructMode) {
            msg.setSubject(24);
        } else if (!secretMode && destructMode) {
            msg.setSubject(34);
        } else if (secretMode && destructMode) {
            msg.setSubject(44);
        } else {
            msg.setSubject(14);
        }
        // 持久化这条消息
        long id = messageDb.saveMessage(msg);
        if (id < 0L) {
            Log.d(tag, "save IM Error");
            return;
        }
        msg.setId(id);
        // 更新UI
        adapter.addMessage(msg, true, false);
        // Scrolls to the new row after the adapter has updated.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(adapter.getCount() - 1);
            }
        });
        // 到此才开始发送
        MessageItem item;
        if (ConferenceUtils.isConferenceJid(jid)) {
        }
        // 群组消息
        if (secretMode && !destructMode) {
            // The group item uses chat type 300 whatever the ConferenceUtils check above returns.
            item = new MessageItem(jid,
                    300,
                    24);
        } else if (!secretMode && destructMode) {
            item = new MessageItem(jid,
                    300,
                    34);
        } else if (secretMode && destructMode) {
            item = new MessageItem(jid,
                    300,
                    44);
        } else {
            item = new MessageItem(jid,
                    300,
                    14);
        }
        // Sends the same body that was saved, as JSON, keyed by the saved id.
        item.setBody(gson.toJson(msg.getBody()).toString());
        item.setId(id);
        sendItem(item);
    }

    /**
     * 具体发送消息方法，并设置发送超时
     */
    private void sendItem(MessageItem item) {
        // Every path through this method schedules exactly one timeout alarm for the item's id.
        // Sending without a manager, a failed chat creation and a RemoteException all rely on that
        // alarm to mark the message failed.
        if (chatManager == null) {

            Log.w(tag, "not login");
            // Reports the missing login through ChatErrorNotifier. The message stays saved with
            // its flag, and resendPendingMessages picks it up after login.
            ChatErrorNotifier.notifyError(context,
                    (byte) 1, (byte) 1, "");
        } else {
            try {

                // The chat may not be bound yet, for example after a logout cleared it or a send
                // before changeChat ran. A lookup by JID is tried first.
                if (chat == null) {// 如果chat还没绑定到指定的jid
                    // 就绑定一次
                    chat = chatManager
                            .getChat(jid);
                }
                if (chat == null) {//如果绑定失败，就尝试自己创建一个并绑定
                    Log.d(tag,
                            "chat = null,create it 2");
                    chat = chatManager
                            .createChat(jid,
                                    chatListener);
                    // Creation failed as well. The timeout is scheduled before returning, because
                    // the common scheduling call below is skipped.
                    if (chat == null) {
                        scheduleTimeout(item.getId());
                        return;
                    }
                    // 设置其能接收消息
                    chat.setChatState("active");
                }
                Log.d(tag, "send message." + item.getBody());
                // The send result arrives later through onMessageStateChanged, which updates the
                // row through case 257.
                chat.sendMessage(item);// 发送消息
            } catch (RemoteException e1) {
                // 忽略异常，由超时机制处理
            }
        }
        scheduleTimeout(item.getId());
    }


    /**
     * 根据群组id和消息id获取聊天记录
     */
    private List<MessageBean> loadMessages(String groupId, long before) {
        // The query is newest first, descending from before. The sort then orders the page for
        // display, and receipts go out for the loaded rows.
        List<MessageBean> messages = messageDb.queryMessages(groupId,
                before, "desc");
        if (messages != null) {
            Collections.sort(messages);
            sendReadReceipts(messages);
        }
        return messages;
    }

    /**
     * Sends a displayed receipt for each loaded incoming subject 10 or 11 message that has a
     * packet id and whose flag is not 3. With no service bound, nothing is sent.
     */
    private void sendReadReceipts(List<MessageBean> msgs) {
        List<MessageBean> temp = new ArrayList<MessageBean>();
        temp.addAll(msgs);

        for (MessageBean msg : msgs) {
            if (msg != null) {
                //判断是否已读，没有读才发送回执消息
                if (!TextUtils.isEmpty(msg.getPacketID()) && msg.getSendFlag() != 3 && !msg.isFromMe() && (10 == msg.getSubject() || 11 == msg.getSubject())) {
                    if (messagerService != null) {
                        try {
                            messagerService.sendDisplayedNotification(jid, msg.getPacketID(), (byte) 3);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                    }
                }


            }
        }

    }

    /**
     * 发送未读信息的回执
     */
    private void sendUnreadReceipts(List<MessageBean> msgs) {
        // Called only from onServiceConnected, with messageDb's unread rows for this group.
        List<MessageBean> temp = new ArrayList<MessageBean>();
        temp.addAll(msgs);

        for (MessageBean msg : msgs) {
            if (msg != null) {
                // A read mark (displayed) goes to every unread incoming message with a packet id,
                // whatever its subject.
                if (!TextUtils.isEmpty(msg.getPacketID()) && !msg.isFromMe()) {
                    if (messagerService != null) {
                        try {
                            messagerService.sendDisplayedNotification(jid, msg.getPacketID(), (byte) 5);//告诉对方已经收到
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebinds this screen when the service creates a chat later. A chat for another JID is
     * ignored.
     */
    private class ChatCreatedListener extends ChatCreateListener.Adapter {

        @Override
        public void onChatCreated(Chat2 c, boolean isLocal) {
            Log.d(tag,
                    "chatCreated");
            try {
                // 如果创建的chat的正好是当前打开的聊天对话，则接收消息
                if (StringUtils.parseBareAddress(c.getContact().getJid())
                        .equals(jid)) {

                    if (chat != null) {
                        chat.setChatState("inactive");
                        chat.removeListener(chatListener);
                    }
                    // The new chat replaces the old one only after the old one was set inactive.
                    // The new one is then registered so messages for this JID arrive here.
                    chat = c;
                    chat.setChatState("active");
                    chat.addListener(chatListener);
                    chatManager.registerChat(chat);
                }
            } catch (RemoteException e1) {
                Log.e(tag, "Create chat exception", e1);
            }

        }
    }

    /**
     * Binder callbacks for the bound chat. Incoming items are turned into MessageBeans here, and
     * display is handed to the handler.
     */
    private class ChatMessageListener extends ChatListener.Adapter {
        public ChatMessageListener() {

        }

        @Override
        // 接收到消息的时候调用此方法
        public void onMessageReceived(Chat2 c, MessageItem msgItem) {
            Log.d(tag, "msg:" + msgItem);
            // The body is JSON in the same MsgBodyDomain shape that outgoing messages use.
            MsgBodyDomain msgBodyDomain = gson.fromJson(msgItem.getBody(), MsgBodyDomain.class);
            // Created with flag 4 and marked not from me. The sender is the full from address, and
            // the resource part is kept separately as the group participant.
            MessageBean msg = new MessageBean(msgItem.getFrom(), false, true,
                    msgBodyDomain, msgItem.getDate().getTime(), 4);

            msg.setGroupIdent((StringUtils
                    .parseResource(msgItem.getFrom())));//获取到某个群的哪个参与者
            msg.setPacketID(msgItem.getPacketId());
            msg.setSubject(msgItem.getType());
            // The database id is looked up by packet id. This suggests the message is stored
            // before this callback, since the screen never saves it here.
            msg.setId(messageDb.getMessageIdByPacketId(msgItem.getPacketId()));
            // Built from handler.obtainMessage and posted, because this runs on a binder thread
            // while the display and receipt logic touch views.
            Message msg2 = handler.obtainMessage();
            msg2.what = 258;
            msg2.obj = msg;
            handler.sendMessage(msg2);

        }

        // 返回chat的当前状态
        @Override
        public void onStateChanged(Chat2 c) throws RemoteException {
            // State changes are only logged.
            String state = c.getChatState();
            Log.d(tag, "stateChanged:" + state);
        }

    }

    /**
     * Builds the attachment message, saves it, caches it by id, opens an upload socket and shows
     * the row. The file itself is not uploaded here. The upload waits for handler case 274.
     */
    private void sendFile(String fileName, String mimeType,
                          int messageType) {
        Log.d(tag, "send file to:" + jid);
        // Without a JID nothing is saved or sent.
        if (jid == null) {
            Log.d(tag, "send file error jid:" + jid);
            return;
        }
        String sessionId = jid;

        int sendFlag = (loggedIn ? 0
                : -2);

        MsgBodyDomain msgBodyDomain = new MsgBodyDomain();

        // The annex list always has exactly one entry. UploadTask, the downloader and
        // resendMessage all read index 0.
        List<MultimediaDomain> multimediaDomainList = new ArrayList<>();
        MultimediaDomain multimediaDomain = new MultimediaDomain();
        multimediaDomain.setFilePath(fileName);
        multimediaDomain.setType(mimeType);


        multimediaDomainList.add(multimediaDomain);

        msgBodyDomain.setAnnex(multimediaDomainList);

        MessageBean msg = new MessageBean(sessionId, true,
                true, msgBodyDomain, System.currentTimeMillis(), sendFlag);
        msg.setSubject(messageType);
        int fileSize;
        // The size and duration are read from the directory the subject implies, so fileName must
        // be a bare name for every case except 16.
        switch (messageType) {
            case 11:
            case 21:
            case 31:
            case 41:
                fileSize = FileHelper.getFileSize(FileHelper
                        .getHiddenImageDir() + fileName);
                break;
            case 12:
            case 22:
            case 32:
            case 42: {
                // Voice and video (13) need a readable duration. A value of -1 aborts before
                // saving, so an unreadable recording never becomes a message.
                int duration = FileHelper.getAudioDuration(FileHelper
                        .getHiddenVoiceDir() + fileName);
                if (duration != -1) {
                    fileSize = FileHelper.getFileSize(FileHelper
                            .getHiddenVoiceDir() + fileName);

                    ((MultimediaDomain) msg.getBody().getAnnex().get(0)).setFileDuration(String.valueOf(duration));
                } else {
                    return;
                }
                msg.setCurrentState((byte) 3);
                break;
            }
            case 13: {
                String videoDir = FileHelper.getHiddenVideoDir();
                if (FileHelper.getAudioDuration(videoDir + fileName) != -1) {
                    msg.setCurrentState((byte) 3);
                    fileSize = FileHelper.getFileSize(videoDir + fileName);
                } else {
                    return;
                }
                break;
            }
            // Subjects 15, 25, 35 and 45 read their size from the vCard directory.
            case 15:
            case 25:
            case 35:
            case 45:
                fileSize = FileHelper.getFileSize(FileHelper
                        .getHiddenVcardDir() + fileName);
                break;
            // Subject 16 carries a full path. The name is the part after the last '/', so
            // "/sdcard/Download/a.pdf" gives "a.pdf".
            case 16:
                ((MultimediaDomain) msg.getBody().getAnnex().get(0)).setFileName(fileName.substring(fileName.lastIndexOf("/") + 1));
                fileSize = FileHelper.getFileSize(fileName);
                break;
            // Other subjects record size 0 but are still saved and uploaded.
            default:
                fileSize = 0;// 未知类型
                break;
        }
        ((MultimediaDomain) msg.getBody().getAnnex().get(0)).setFileSize(String.valueOf(fileSize));
        // 持久化这条消息
        long id = messageDb.saveMessage(msg);

        // A negative id from the save stops here, before any cache entry, socket or row exists.
        if (id < 0L) {
            Log.d(tag, "save IM Error");
            return;
        }
        msg.setId(id);
        // The cache entry keyed by id is what UploadTask later looks up. Without it the task
        // closes its socket and quits.
        messageCache.getCache().put(id, msg);

        //上传媒体
        uploadMedia(msg.getId());
        // 更新UI
        adapter.addMessage(msg, true, false);

        // Scrolls to the new row once the adapter has updated.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * 上传任务，消息已被取消时关闭并移除socket，上传成功后发送消息
     */
    private class UploadTask implements Runnable {
        /**
         * Started from handler case 274 with the message id, the upload type from arg1 and the
         * socket that uploadMedia stored for that id, which may be null or closed. uploadType is
         * only used by the fallback upload path that has no socket.
         */
        private int uploadType;
        private long msgId;
        private Socket socket;

        //上传多媒体
        public UploadTask(long msgId, int uploadType, Socket socket) {
            this.uploadType = uploadType;
            this.msgId = msgId;
            this.socket = socket;
        }

        /**
         * Runs on its own thread. Network calls and messageDb writes happen here, and UI effects
         * go back through the handler.
         */
        @Override
        public synchronized void run() {
            // The message is read from the shared cache, not the database. Clearing the cache, as
            // onDestroy does, stops any upload that has not started.
            MessageBean messageBean = (MessageBean) messageCache.getCache().get(msgId);
            // No cache entry means nothing to upload. Its socket is closed and both maps are
            // cleared for the id so neither keeps a stale entry.
            if (messageBean == null) {
                if (socket != null) {
                    try {
                        if (!socket.isClosed()) socket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                messageCache.getCache().remove(Long.valueOf(msgId));
                AppConfigManager.getInstance(context).getSockets().remove(Long.valueOf(msgId));
                return;
            }
            //如果用户取消了发送
            if (messageBean.getBody().getAnnex() == null) {
                // A null annex is treated like a cancelled send: the socket is closed and both
                // entries removed.
                if (socket != null) {
                    try {
                        if (!socket.isClosed()) socket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                messageCache.getCache().remove(Long.valueOf(msgId));
                AppConfigManager.getInstance(context).getSockets().remove(Long.valueOf(msgId));
                return;
            } else if (messageBean.getBody().getAnnex().isEmpty()) {
                if (socket != null) {
                    try {
                        if (!socket.isClosed()) socket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                messageCache.getCache().remove(Long.valueOf(msgId));
                AppConfigManager.getInstance(context).getSockets().remove(Long.valueOf(msgId));
                return;
            }
            int fileCategory;
            String fileName, filePath;
            int messageType = messageBean.getSubject();
            // The upload category and location come from the subject. Images, voice and video (13)
            // take a bare name inside their hidden directory. Every other subject uploads the
            // annex's file name and full path as category 4.
            switch (messageType) {
                case 11:
                case 21:
                case 31:
                case 41:
                    fileCategory = 1;
                    fileName = ((MultimediaDomain) messageBean.getBody().getAnnex().get(0)).getFilePath();
                    filePath = FileHelper.getHiddenImageDir()
                            + fileName;
                    break;
                case 12:
                case 22:
                case 32:
                case 42:
                    fileCategory = 2;
                    fileName = ((MultimediaDomain) messageBean.getBody().getAnnex().get(0)).getFilePath();
                    filePath = FileHelper.getHiddenVoiceDir()
                            + fileName;
                    break;
                case 13:
                    fileCategory = 3;
                    fileName = ((MultimediaDomain) messageBean.getBody().getAnnex().get(0)).getFilePath();
                    filePath = FileHelper.getHiddenVideoDir()
                            + fileName;
                    break;
                default:
                    //其它类型按附件上传
                    fileCategory = 4;
                    fileName = ((MultimediaDomain) messageBean.getBody().getAnnex().get(0)).getFileName();
                    filePath = ((MultimediaDomain) messageBean.getBody().getAnnex().get(0)).getFilePath();
                    break;
            }
            // The file goes up under the form field name "FileData".
            FilePart filePart = new FilePart(fileName,
                    new File(filePath), "FileData", null);
            long curTime = System.currentTimeMillis();
            // The token is derived from registration info and the current time, which is also
            // passed as a string. Without registration info no request is made and the null result
            // below counts as a failure.
            RegistrationInfo info = RegistrationStore.getInfo(context);
            HttpUploadFileRespDomain domain = null;
            if (info != null) {
                // An open cached socket is reused for the upload. Otherwise HttpUploader.upload
                // makes its own connection and receives the handler and uploadType.
                if (socket != null && !socket.isClosed()) {
                    domain = HttpUploader.uploadWithSocket(filePart,
                            info.generateToken(curTime),
                            fileCategory, context, messageBean.getId(), socket, "" + curTime);
                } else {
                    domain = HttpUploader.upload(filePart,
                            info.generateToken(curTime), fileCategory, handler,
                            uploadType, "" + curTime);
                }
            }

            // No response at all: case 261 marks the message failed if its flag is still below 1,
            // and the uploading flag is cleared.
            if (domain == null) {
                Message message = handler.obtainMessage(261);
                message.obj = messageBean.getId();
                handler.sendMessage(message);
                messageBean.setUploading(false);
            } else {
                // Success needs code "200" and data. A success without a URL does nothing further
                // and leaves the timeout and the socket as they are.
                if (domain.getCode().equals("200") && domain.getData() != null) {
                    String url;
                    url = domain.getData().getFileUrl();
                    Log.d(tag, "url:" + url);
                    if (url != null) {
                        MessageItem item;

                        // The URL is stored in the annex before the database update, so a later
                        // resendMessage sees it and skips uploading again.
                        messageBean.setUploading(false);
                        ((MultimediaDomain) messageBean.getBody().getAnnex().get(0)).setFileUrl(url);

                        // An update touching fewer than 1 row means the message was deleted, so it
                        // is not sent.
                        if (messageDb.updateMessage(messageBean) < 1L) {
                            Log.d(tag, "message has deleted ： " + messageBean.getId());
                            return;
                        }
                        // A copy of the body, now including the URL, is sent as chat type 300 with
                        // the same id and subject. The send schedules its own timeout.
                        MsgBodyDomain msgBodyDomain = new MsgBodyDomain(messageBean.getBody());
                        item = new MessageItem(jid, 300, messageBean.getSubject());

                        item.setBody(gson.toJson(msgBodyDomain).toString());
                        item.setId(messageBean.getId());
                        sendItem(item);
                        // Case 273 then closes the socket and removes the cache entry on the
                        // handler thread.
                        Message message = handler.obtainMessage(273);
                        message.obj = msgId;
                        handler.sendMessage(message);//关闭该socket并移除缓存
                    }
                } else {
                    //上传失败
                    cancelTimeout(msgId);
                    // The server rejected the file. The pending timeout is cancelled and the
                    // database row decides whether a failure is reported.
                    MessageBean msg = messageDb.getMessage(msgId);
                    // 数据库中不存在这条消息，则不应该再回调
                    if (msg == null) {
                        Log.d(tag, "message has deleted ： " + messageBean.getId());
                    } else {
                        // Only a row still below flag 1 is marked -1. The broadcast reaches
                        // timeoutReceiver, which posts case 261 to update the row and ask the
                        // service to restart.
                        if (msg.getSendFlag() < 1) {
                            messageDb.updateSendFlag(msgId, (byte) -1);
                            Intent intent = new Intent("com.solronix.business.action.MSG_TIMEOUT");
                            intent.putExtra("msg_id", msgId);
                            context.sendBroadcast(intent);
                        }
                    }
                }
            }

        }
    }

    /**
     * Only prepares the connection for msgId: the socket is opened on a new thread and stored
     * under the message id. Nothing in this class sends the file at this point. That happens when
     * handler case 274 starts UploadTask.
     */
    private void uploadMedia(final long msgId) {
        try {


            // The URL is rebuilt from ServerEndpoints for each call. A malformed result goes
            // straight to the failure path below.
            uploadUrl = new URL(ServerEndpoints.buildUrl("/drcs/mediaupload", 5, 1));
            // A URL without an explicit port reports -1, and 80 is used in that case.
            final int port = uploadUrl.getPort() == -1 ? 80 : uploadUrl.getPort();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Opening a socket blocks on the network, which is why it runs on a new
                        // thread rather than the handler's.
                        Socket socket = new Socket(InetAddress.getByName(uploadUrl.getHost()), port);
                        // A 60 second read timeout and keep-alive apply to the whole upload later
                        // done over this socket.
                        socket.setSoTimeout(60000);
                        socket.setKeepAlive(true);
                        // The socket is shared through AppConfigManager under the message id, the
                        // key that cases 273 and 274 and UploadTask use.
                        AppConfigManager.getInstance(context).getSockets().put(msgId, socket);
                        handler.sendEmptyMessage(262);
                    } catch (UnknownHostException e1) {
                        e1.printStackTrace();
                        LogHelper.getInstance(context).info(tag, "createSocket: " + e1.getMessage());
                        // Every failure posts case 261 after 500 ms with the id, so the row can
                        // show failure if its flag is still below 1.
                        Message message = handler.obtainMessage(261);
                        message.obj = msgId;
                        handler.sendMessageDelayed(message, 500L);//便于用户观察
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        LogHelper.getInstance(context).info(tag, "createSocket: " + e1.getMessage());
                        Message message = handler.obtainMessage(261);
                        message.obj = msgId;
                        handler.sendMessageDelayed(message, 500L);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        LogHelper.getInstance(context).info(tag, "createSocket: " + e1.getMessage());
                        Message message = handler.obtainMessage(261);
                        message.obj = msgId;
                        handler.sendMessageDelayed(message, 500L);
                    }

                }
            }).start();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            LogHelper.getInstance(context).info(tag, "createSocket: " + e1.getMessage());
            Message message = handler.obtainMessage(261);
            message.obj = msgId;
            handler.sendMessageDelayed(message, 500L);//便于用户观察
        }
    }

    /**
     * Called on timeout or on an unusable location. It hides the progress view and marks the
     * request handled, so a late callback is ignored.
     */
    private void showLocationFailedDialog() {
        if (progressContainer.isShown()) {
            progressContainer.setVisibility(View.GONE);
        }
        locationHandled = true;
        Dialog dialog = DialogUtils.createFinishTwoDialog(this, getString(R.string.im_alert),
                getString(R.string.im_Location_failed), getString(R.string.im_btn_ok), getString(R.string.im_btn_cancel),
                null, null);
        dialog.setCancelable(false);
        try {
            dialog.show();
            WindowManager.LayoutParams layoutParams = dialog.getWindow()
                    .getAttributes();
            // The dialog takes four fifths of the screen width, computed in integers: 1080 / 5 * 4
            // = 864 pixels.
            layoutParams.width = DisplayUtils.screenWidth /5 *4;
            dialog.getWindow().setAttributes(layoutParams);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Shown only for a location that passed the check in locationListener. Confirming sends
     * lastLocation, and cancelling sends nothing.
     */
    private void showLocationConfirmDialog() {
        if (progressContainer.isShown()) {
            progressContainer.setVisibility(View.GONE);
        }

        locationHandled = true;
        Dialog dialog = DialogUtils.createFinishTwoDialog(this, getString(R.string.im_location_send),
                getString(R.string.im_confirm_location), getString(R.string.im_btn_ok), getString(R.string.im_btn_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        sendLocation();
                    }
                }, null);

        dialog.setCancelable(false);
        try {
            dialog.show();
            WindowManager.LayoutParams layoutParams = dialog.getWindow()
                    .getAttributes();
            layoutParams.width = DisplayUtils.screenWidth / 5 * 4;
            dialog.getWindow().setAttributes(layoutParams);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Stops only a player that is actually playing.
     */
    private void stopAudioPlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Acts only when the recorder reports state 1. The recording is stopped and cleared without
     * sending.
     */
    private void cancelVoiceRecord() {
        if (audioRecorder != null && audioRecorder.getRecordState() == 1) {
            audioRecorder.stopRecording();
            audioRecorder.clearRecording();
        }
    }

    /**
     * 将消息转发到特定对话并打开该对话
     */
    private void openChat(String userId, String nickName,
                          int messageType) {
        // Forwards by saving the stored message again with this user as sender, the current time
        // and flag 0. A missing row means nothing happens.
        MessageBean messageBean = messageDb
                .getMessage(forwardMessageId);
        if (messageBean == null) {
            return;
        }

        messageBean.setSendFlag(0);
        messageBean.setSendTime(System.currentTimeMillis());
        messageBean.setFromMe(true);
        messageBean.setUserId(userId);
        // 非群组时按照目标对话的设置调整消息类型
        if (300 != messageType){
            // For a one-to-one target the target's own preference file (own user id + "_" + target
            // id) decides the modes. Without registration info nothing is forwarded.
            RegistrationInfo info = RegistrationStore.getInfo(context);
            if (info == null) {
                return;
            }

            SharedPreferences sp = this.getSharedPreferences(info.getUserId() + "_" + userId, MODE_PRIVATE);
            boolean destruct = sp.getBoolean("Destruct", false);
            boolean secret = sp.getBoolean("Secret", false);

            // Each subject family keeps its last digit and takes a new tens digit from the
            // target's modes. Image subject 31 forwarded to a contact with only Secret on becomes
            // 21, and with neither becomes 11. Subjects outside the listed families stay as they
            // are.
            switch (messageBean.getSubject()) {
                case 10:
                case 20:
                case 30:
                case 40:
                    if (secret && !destruct) {
                        messageBean.setSubject(20);
                    } else if (!secret && destruct) {
                        messageBean.setSubject(30);
                    } else if (secret && destruct) {
                        messageBean.setSubject(40);
                    } else {
                        messageBean.setSubject(10);
                    }
                    break;
                case 11:
                case 21:
                case 31:
                case 41:
                    if (secret && !destruct) {
                        messageBean.setSubject(21);
                    } else if (!secret && destruct) {
                        messageBean.setSubject(31);
                    } else if (secret && destruct) {
                        messageBean.setSubject(41);
                    } else {
                        messageBean.setSubject(11);
                    }
                    break;
                case 12:
                case 22:
                case 32:
                case 42:
                    if (secret && !destruct) {
                        messageBean.setSubject(22);
                    } else if (!secret && destruct) {
                        messageBean.setSubject(32);
                    } else if (secret && destruct) {
                        messageBean.setSubject(42);
                    } else {
                        messageBean.setSubject(12);
                    }
                    break;
                case 13:
                case 23:
                case 33:
                case 43:
                    if (secret && !destruct) {
                        messageBean.setSubject(23);
                    } else if (!secret && destruct) {
                        messageBean.setSubject(33);
                    } else if (secret && destruct) {
                        messageBean.setSubject(43);
                    } else {
                        messageBean.setSubject(13);
                    }
                    break;
                case 14:
                case 24:
                case 34:
                case 44:
                    if (secret && !destruct) {
                        messageBean.setSubject(24);
                    } else if (!secret && destruct) {
                        messageBean.setSubject(34);
                    } else if (secret && destruct) {
                        messageBean.setSubject(44);
                    } else {
                        messageBean.setSubject(14);
                    }
                    break;
                case 15:
                case 25:
                case 35:
                case 45:
                    if (secret && !destruct) {
                        messageBean.setSubject(25);
                    } else if (!secret && destruct) {
                        messageBean.setSubject(35);
                    } else if (secret && destruct) {
                        messageBean.setSubject(45);
                    } else {
                        messageBean.setSubject(15);
                    }
                    break;
                case 16:
                case 26:
                case 36:
                case 46:
                    if (secret && !destruct) {
                        messageBean.setSubject(26);
                    } else if (!secret && destruct) {
                        messageBean.setSubject(36);
                    } else if (secret && destruct) {
                        messageBean.setSubject(46);
                    } else {
                        messageBean.setSubject(16);
                    }
                    break;
                case 17:
                case 27:
                case 37:
                case 47:
                    if (secret && !destruct) {
                        messageBean.setSubject(27);
                    } else if (!secret && destruct) {
                        messageBean.setSubject(37);
                    } else if (secret && destruct) {
                        messageBean.setSubject(47);
                    } else {
                        messageBean.setSubject(17);
                    }
                    break;
                case 18:
                case 28:
                case 38:
                case 48:
                    if (secret && !destruct) {
                        messageBean.setSubject(28);
                    } else if (!secret && destruct) {
                        messageBean.setSubject(38);
                    } else if (secret && destruct) {
                        messageBean.setSubject(48);
                    } else {
                        messageBean.setSubject(18);
                    }
                    break;
                default:
                    break;
            }
        }

        // Only a positive id from the save opens the target chat, which then loads the forwarded
        // message from the database.
        long i = messageDb.saveMessage(messageBean);

        if (i > 0L) {
            // Group targets open another instance of this screen, and others open
            // ChatDemoActivity, both from the newest message.
            if (300 == messageType){
                startActivity(createIntent(context, userId, nickName, messageType, Long.MAX_VALUE));
            }else {
                startActivity(ChatDemoActivity.createIntent(context, userId, nickName, messageType, Long.MAX_VALUE));
            }

        }

    }
}
