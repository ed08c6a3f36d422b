/*
 * Runs a one-to-one chat screen: it binds to MessagerService, gets a chat manager and a Chat2 for
 * the peer's jid through the AIDL interfaces, lists stored messages through ChatAdapter, and sends
 * text, location, contact card, image, voice and file messages. Each outgoing message is saved in
 * messageStore first. Text and location go straight to sendItem. An attachment is parked in the
 * MessageCache pending map, given a socket by createSocket and uploaded by UploadTask, and its
 * body is sent with the returned URL afterwards. Service, chat, EventBus, broadcast and worker
 * callbacks mostly reach the adapter through the single handler by numeric code, which keeps list
 * changes on the main thread. sendItem arms a per-message alarm; when it fires, or when an upload
 * fails, a row whose stored flag is still below 1 is set to -1.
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

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.AppConfigManager;
import com.solronix.business.config.ServerEndpoints;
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
import com.solronix.business.im.cache.MessageCache;
import com.solronix.business.im.domain.GroupItem;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.im.domain.MessageItem;
import com.solronix.business.im.domain.event.DraftChangedEvent;
import com.solronix.business.im.domain.event.MessageEvent;
import com.solronix.business.im.domain.upload.FilePart;
import com.solronix.business.im.http.HttpUploader;
import com.solronix.business.im.http.domain.HttpUploadFileRespDomain;
import com.solronix.business.im.media.AudioRecorder;
import com.solronix.business.im.media.ChatErrorNotifier;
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
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Must be started through createIntent so that the userId, userName, chatType and msgId extras
 * exist. It registers itself with EventBus in onCreate, which makes its two public onEvent methods
 * the entry points for handler codes posted from other classes.
 */
public class ChatDemoActivity extends BaseChatActivity {
    //================================User Data====================================
    private String tag = this.getClass().getSimpleName();
    /**
     * Peer id from the extras. It derives jid and is the key for drafts, unread counts, history
     * queries, the per-peer preferences file and the staff contact looked up in onResume.
     */
    private String userId;
    private String userName;
    /**
     * Copied from the service's login state. It picks the flag new messages start with (0 when
     * online, -2 when offline) and the send deadline in scheduleTimeout (30 s online, 90 s
     * offline).
     */
    private boolean isOnline = false;
    /**
     * Defaults to 200 when the extra is absent and is copied into every outgoing MessageItem. In
     * openChat a value of 300 routes to GroupChatActivity and skips subject remapping.
     */
    private int chatType;
    /**
     * Base row id for the first history page, 0 when absent. openChat starts the target screen
     * with Long.MAX_VALUE, a base above any row id.
     */
    private long msgId;
    /**
     * Id of the row picked for forwarding. onForwardRequest sets it and openChat reads it once the
     * 515 result arrives, so it must survive the picker round trip.
     */
    private long pendingMessageId;

    /**
     * Overlay shown while a location request runs; both location dialogs hide it.
     */
    private LinearLayout progressContainer;

    /**
     * isSecret and isDestruct choose the subject of outgoing messages. Neither flag keeps the base
     * code (10 text, 11 image, 12 voice, 14 location); secret alone adds 10, destruct alone adds
     * 20 and both add 30, so a secret self-destructing image is 41. The values come from the
     * per-peer preferences and from the settings screen's result.
     */
    private boolean isSecret = false;
    private boolean isDestruct = false;

    //History
    private boolean loadingHistory = false;
    /**
     * Set when a page comes back with fewer than 15 rows or none, or after ClearMsg. Once it is
     * set, reaching the top of the list no longer queries the store.
     */
    private boolean noMoreHistory = false;
    /**
     * When true, onResume jumps to the last row once and then clears it; onNewIntent sets it again
     * for the new peer.
     */
    private boolean scrollOnResume = true;

    /**
     * Shared cache whose pending map, keyed by message id, holds attachment messages waiting for
     * upload and voice messages whose download failed. UploadTask and handler codes 273 to 275
     * read and remove its entries.
     */
    private MessageCache messageCache;

    //Service
    private MessagerService2 messagerService;
    /**
     * Keeps bindService from running twice, and lets onDestroy unbind only when a bind was made.
     */
    private boolean serviceBound;
    /**
     * Null while logged out. A logout callback clears it, and the next login rebuilds it through
     * handler code 256 and initChatManager. sendItem treats null as not logged in.
     */
    private ChatManager2 chatManager;

    //Chat
    private Chat2 chat;

    /**
     * Peer address built from userId. It is the recipient of every outgoing item and the value
     * ChatCreatedListener compares with a new chat's bare address.
     */
    private String jid;
    /**
     * Draft read when the views are set up. onDestroy writes the field back when either the field
     * or this initial draft is non-empty, so emptying a saved draft also reaches the store.
     */
    private String draftText;
    private Gson gson = GsonProvider.getInstance().getGson();
    /**
     * Upload endpoint. It is rebuilt on each createSocket call, and that call's worker thread
     * reads its host.
     */
    private URL mediaUrl;

    //Downloader
    private cn.aigestudio.downloader.a.b downloader;

    //定位
    private LocationClient locationManager;
    /**
     * Last accepted location; sendLocation reads it once the user confirms the dialog.
     */
    private BDLocation lastLocation;

    //View
    private ListView listView;
    private ChatAdapter messageAdapter;

    //Voice
    private AudioRecorder voiceRecorder;
    private ScreenKeeper screenKeeper;
    private MediaPlayerHelper audioPlayer;
    /**
     * Seconds recorded by the last finished recording; 0 makes finishRecording report failure.
     */
    private int recordResult;
    /**
     * A random UUID plus .amr, chosen anew for each recording. The file sits in the hidden voice
     * directory, and sendAudio imports it from there.
     */
    private String audioFileName;
    /**
     * Created on the first recording and reused. When the 60 s limit is reached it behaves like
     * releasing the record button, so the clip is sent.
     */
    private AudioRecorder.MaxDurationListener recordStopCallback;

    //键盘
    private IMKeyboardView mKeyboardView;
    /**
     * Hint text under the voice button, rewritten both by finger movement and by recorder
     * progress.
     */
    private TextView voiceDescView;

    /**
     * Cleared when a location request starts and set when either location dialog is shown; while
     * it is set, the listener ignores further results.
     */
    private boolean locationCancelled = false;

    //标题栏
    private TitleBarHelper titleBar;

    /**
     * The extra keys must stay in step with readIntentExtras and onNewIntent, which read the same
     * four names.
     */
    public static Intent createIntent(Context context, String userId, String userName, int chatType, long msgId) {
        Intent intent = new Intent(context, ChatDemoActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);
        intent.putExtra("chatType", chatType);
        intent.putExtra("msgId", msgId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        initBaseViews();

        // Must run before the title bar and the service setup, which use userName and userId.
        readIntentExtras();
        initTitleBar();
        // bindService is asynchronous. onServiceConnected runs later on the main thread, after
        // initViews below has created messageAdapter, which that callback reads.
        initServicesAndData();
        initViews();
        // The receiver and EventBus are registered last, and onDestroy undoes both.
        registerTimeoutReceiver();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses this instance for a new peer. It reads the same extras as readIntentExtras and
        // sets the title here, because initTitleBar is not rerun; initViews then rebuilds the
        // adapter, the history and the keyboard listeners.
        userId = intent.getStringExtra("userId");
        userName = intent.getStringExtra("userName");
        chatType = intent.getIntExtra("chatType", 200);
        msgId = intent.getLongExtra("msgId", 0);
        titleBar.setTitle(userName);

        initViews();
        scrollOnResume = true;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");
        userName = intent.getStringExtra("userName");
        chatType = intent.getIntExtra("chatType", 200);
        msgId = intent.getLongExtra("msgId", 0);
    }

    private void initTitleBar() {
        titleBar = new TitleBarHelper(this);
        titleBar.setTitle(userName)
                .setContactNameClick(0, null)
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChatDemoActivity.this.finish();
                    }
                }).setTitleInfoImage(0, R.drawable.im_chat_setting_selector, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Collapses an open keyboard panel, then opens the settings screen 50 ms
                        // later, the same delay passed to hideAutoView. Request code 512 is
                        // handled in onActivityResult.
                        if (mKeyboardView.isNeedHide()) {
                            mKeyboardView.resetBtnFace();
                            mKeyboardView.hideAutoView(50);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.removeCallbacks(this);
                                startActivityForResult(ChatSettingsActivity.createIntent(context, jid), 512);
                            }
                        }, 50);
                    }
                });
    }

    private void initServicesAndData() {
        // The flag keeps a second call from binding twice.
        if (!serviceBound) {
            bindService(new Intent(this, MessagerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }

        messageCache = MessageCache.getInstance();
        downloader = cn.aigestudio.downloader.a.b.a(getApplicationContext());

        jid = JidUtils.toJid(userId, false);

        // The preferences file is named by the logged-in account id and the peer id, so each peer
        // keeps its own Destruct and Secret values. Without registration info both stay false.
        RegistrationInfo info = RegistrationStore.getInfo(this.context);
        if (info != null) {
            SharedPreferences sp = this.getSharedPreferences(info.getUserId() + "_" + userId, Context.MODE_PRIVATE);
            isDestruct = sp.getBoolean("Destruct", false);
            isSecret = sp.getBoolean("Secret", false);
        }

        // The player is a shared instance, stopped in onStop and before each recording; the screen
        // keeper works on this window.
        voiceRecorder = new AudioRecorder();
        audioPlayer = MediaPlayerHelper.getInstance();
        screenKeeper = new ScreenKeeper(getWindow());
        locationManager = new LocationClient(context);
    }

    public void initViews() {
        listView = (ListView) findViewById(R.id.lv_chat);
        progressContainer = (LinearLayout) findViewById(R.id.ll_chat_progress_container);
        // 消息列表
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mKeyboardView.isNeedHide()) {
                    mKeyboardView.resetBtnFace();
                    mKeyboardView.hideAutoView(50);
                }
                return false;
            }
        });

        // The adapter gets the row listener and the same store the activity writes to, so resends
        // and read receipts from rows reach the methods here.
        messageAdapter = new ChatAdapter(this, new ChatListenerAdapter(), messageStore, userId, chatType);
        // A page shorter than 15 rows, or null, means the oldest message is already loaded, which
        // turns off loading when the list reaches the top.
        List<MessageBean> messages = loadHistory(userId, msgId);
        if (messages == null || messages.size() < 15) {
            noMoreHistory = true;
        }
        messageAdapter.addMessages(messages, true, false);
        listView.setAdapter(messageAdapter);
        listView.setSelector(android.R.color.transparent);

        mKeyboardView = (IMKeyboardView) findViewById(R.id.kv_bar);
        IMKeyboardBuilder builder = new IMKeyboardBuilder.Builder().build(context);
        mKeyboardView.setBuilder(builder);
        mKeyboardView.getEmojisToolBarView().addOnToolBarItemClickListener(new OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
            }
        });
        mKeyboardView.getEmojisPageView().addOnEmojiItemListener(new OnEmojiItemListener() {
            @Override
            public void onItemClick(EmojiEntity entity) {

            }

            @Override
            public void onPageChangeTo(int page) {
            }

            @Override
            public void onItemDisplay(EmojiEntity entity) {
            }
        });
        mKeyboardView.setOnBarBtnClickListener(barClickListener);
        mKeyboardView.setOnOperationClickListener(new OnOperationClickListener() {
            @Override
            public void onClick(String operation) {
                if (operation.equals("位置")) {
                    mKeyboardView.resetBtnFace();
                    mKeyboardView.hideAutoView(50);
                    progressContainer.setVisibility(View.VISIBLE);
                    locationCancelled = false;

                    startLocation();
                } else if (operation.equals("名片")) {
                    pickContactCard();
                } else if (operation.equals("图片")) {
                    pickImage();
                } else if (operation.equals("附件")) {
                    pickFile();
                }
            }
        });

        voiceDescView = mKeyboardView.getTv_voice_desc();

        mKeyboardView.setOnEventPointInsideViewListener(new EventPointInsideViewListener() {
            @Override
            public void onEventPointInsideView(boolean isEventPointInside) {
                if (voiceDescView != null) {
                    if (!isEventPointInside) {
                        if (!TextUtils.equals("松开手指，取消发送", voiceDescView.getText())) {
                            voiceDescView.setText("松开手指，取消发送");
                        }
                    } else {
                        if (voiceRecorder != null && voiceRecorder.getRemainingSeconds() != -1) {
                            SpannableStringBuilder spannableString = new SpannableStringBuilder("剩余" + voiceRecorder.getRemainingSeconds() + "秒");
                            if (voiceRecorder.getRemainingSeconds() > 10) {
                                spannableString.setSpan(new ForegroundColorSpan(0xff4aa7db), 2, spannableString.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                voiceDescView.setText(spannableString);
                            } else {
                                spannableString.setSpan(new ForegroundColorSpan(0xfffe4e51), 2, spannableString.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                voiceDescView.setText(spannableString);
                            }
                        }
                    }
                }
            }
        });
        draftText = messageStore.getDraft(userId);
        // Posted to the edit field so the draft is set after the field is attached; the runnable
        // reads draftText, which holds the value loaded here.
        if (!TextUtils.isEmpty(draftText)) {
            mKeyboardView.getEt_chat().post(new Runnable() {
                @Override
                public void run() {
                    EmojiRexgexUtils.setText(context, mKeyboardView.getEt_chat(), draftText);
                }
            });
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops with the first row visible and more history exists, the
                // page older than the current first message is loaded.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (view.getFirstVisiblePosition() == 0) {
                            if (!loadingHistory && !noMoreHistory) {

                                // Transcript mode is turned off so that prepending rows does not
                                // pull the list to the bottom.
                                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                                //加载消息记录
                                List<MessageBean> result = loadHistory(userId, messageAdapter.getMessages().get(0).getId());
                                if (result == null || result.isEmpty()) {
                                    loadingHistory = false;
                                    noMoreHistory = true;
                                } else {
                                    // A short page is still shown but marks the end of history.
                                    if (result.size() < 15) {
                                        noMoreHistory = true;
                                    }
                                    messageAdapter.addMessages(result, false, true);
                                    messageAdapter.notifyDataSetChanged();

                                    // Selecting index result.size() keeps the old first message at
                                    // the top: with 15 new rows, the old first row is now index
                                    // 15.
                                    int selection = result.size();
                                    listView.setSelection(selection);

                                    loadingHistory = false;
                                    loadingHistory = false;
                                }
                            }
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void registerTimeoutReceiver() {
        // Listens for two actions that both carry msg_id and both end in handler code 261. One is
        // MSG_TIMEOUT, which UploadTask broadcasts after a rejected upload; the other is the alarm
        // action.
        IntentFilter intentFilter = new IntentFilter("com.solronix.business.action.MSG_TIMEOUT");
        intentFilter.addAction("com.solronix.business.action.timeout"); // the send deadline's alarm (scheduleTimeout)
        registerReceiver(timeoutReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //更改基表联系人
        StaffContact staffContact = messageStore.getStaffContact(userId);
        if (staffContact != null) {
            userName = staffContact.getStaffName();
            titleBar.setTitle(userName);
        }

        locationManager.b(locationListener);
        // Despite its name, this discards a recording still in progress; it does not touch
        // playback.
        pauseVoicePlayback();
        // The last row is selected twice, on the next frame and again after 100 ms, so the jump
        // still holds if rows are measured later. Clearing the flag keeps later resumes at the
        // user's position.
        if (scrollOnResume) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(messageAdapter.getCount() - 1);
                }
            });
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(messageAdapter.getCount() - 1);
                }
            }, 100);
            scrollOnResume = false;

        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops playback once the screen is no longer visible.
        locationManager.c(locationListener);
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause resets this peer's unread count in the store.
        messageStore.clearUnreadCount(userId);

        // stopRecordingIfBusy stops audio playback, and stopRecordingOnPause stops and marks a
        // recording that is in state 1; each does what its calls show rather than what its name
        // says.
        stopRecordingIfBusy();

        stopRecordingOnPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves everything unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 512:
                    if (data != null) {
                        // Missing extras fall back to the current values, so a result without a
                        // key keeps that setting. ClearMsg replaces the list with what loadHistory
                        // returns for base id 0 and marks history as finished.
                        isDestruct = data.getBooleanExtra("Destruct", isDestruct);
                        isSecret = data.getBooleanExtra("Secret", isSecret);
                        if (data.getBooleanExtra("ClearMsg", false)) {
                            messageAdapter.replaceMessages(loadHistory(userId, 0));
                            noMoreHistory = true;
                        }
                    }
                    break;

                case 513:
                    if (data != null) {
                        String msg = "";
                        // Exactly one contact sends its VCard text. With several, msg stays empty
                        // and sendText returns null because it ignores empty text, so nothing is
                        // added. A null single entry ends the handling.
                        List<StaffContact> json = (List<StaffContact>) data.getSerializableExtra("json");
                        if (json.size() != 0) {
                            if (json.size() == 1) {
                                StaffContact staffContact = json.get(0);
                                if (staffContact == null) {
                                    return;
                                }
                                msg = staffContact.getVCardString();
                            }

                            //发送消息
                            MessageBean messageBean = sendText(msg);
                            if (messageBean != null) {
                                messageAdapter.addMessage(messageBean, true, false);
                            }
                            if (mKeyboardView.isNeedHide()) {
                                mKeyboardView.resetBtnFace();
                                mKeyboardView.hideAutoView(50);
                            }
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelection(messageAdapter.getCount() - 1);
                                }
                            });
                        }
                    }
                    break;

                case 514:
                    if (data != null) {
                        Serializable paths = data.getSerializableExtra("data");
                        // Only the first picked path is used. decodeBitmap downsamples it, and a
                        // null result sends nothing.
                        if (paths != null && paths instanceof ArrayList) {
                            String path = (String) ((ArrayList) paths).get(0);
                            Bitmap image = decodeBitmap(path);
                            if (image != null) {
                                sendImage(image);
                            }
                        }
                    }
                    break;

                case 515: {
                    if (data == null) {
                        return;
                    }

                    // type 1 forwards the pending message to a group with chat type 300. Otherwise
                    // exactly one staff contact gets it with type 200, and a pick of several
                    // contacts does nothing.
                    int type = data.getIntExtra("type", 0);
                    if (type == 1) {
                        GroupItem groupItem = (GroupItem) data.getSerializableExtra("group");
                        if (groupItem != null) {
                            openChat(groupItem.getGroupId(), groupItem.getName(), 300);
                        }
                    } else {
                        List<StaffContact> json = (List<StaffContact>) data.getSerializableExtra("json");
                        if (json.size() != 0) {
                            if (json.size() == 1) {
                                StaffContact staffContact = json.get(0);
                                if (staffContact != null) {
                                    openChat(staffContact.getStaffNo(), staffContact.getStaffName(), 200);
                                }
                            }
                        }
                    }
                }
                break;

                case 516: {
                    if (data == null) {
                        return;
                    }

                    Uri uri = data.getData();
                    String path = null;

                    try {
                        // If resolution fails, path stays null and the send is skipped.
                        path = OpenFormalCardActivity.getFilePathFromUri(context, uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!TextUtils.isEmpty(path)) {
                        int lastIndex = path.lastIndexOf(File.separator);

                        if (lastIndex == -1 && lastIndex >= path.length())
                            break;

                        String fileName = path.substring(lastIndex + 1);

                        if (!TextUtils.isEmpty(fileName)) {
                            // Attachments go out with subject 16 from their own full path, not as
                            // a name under a hidden directory.
                            sendFile(path, "file/*", 16);
                        }
                    }
                }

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
        // Detaches the chat, its creation listener and the service callback while the binder is
        // still usable, before unbinding.
        releaseChat();

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        if (timeoutReceiver != null) {
            unregisterReceiver(timeoutReceiver);
        }

        EventBus.getDefault().unregister(this);

        // The text is trimmed before it is saved, and DraftChangedEvent carries the same text to
        // listeners elsewhere.
        String chatFieldText = mKeyboardView.getEt_chat().getText().toString().trim();
        if (!TextUtils.isEmpty(chatFieldText) || !TextUtils.isEmpty(draftText)) {
            messageStore.saveDraft(userId, chatFieldText);
            EventBus.getDefault().post(new DraftChangedEvent(userId, chatFieldText));
        }

        // Drops every queued message and runnable, including delayed selections, 259 location
        // timeouts and 261 failures not yet handled.
        handler.removeCallbacksAndMessages(null);

        // Empties the shared pending map, so an UploadTask that runs afterwards finds no message
        // and only closes its socket and removes its entries.
        messageCache.getPendingMessages().clear();

    }

    /**
     * Receives row actions from ChatAdapter and routes them to sending, revoke notices, read
     * receipts and forwarding.
     */
    private class ChatListenerAdapter implements ChatAdapter.Listener {

        @Override
        public void onSendMessage(MessageBean message) {
            // saveAndSend resets the flag and send time, saves the bean, and either queues its
            // upload again or sends it directly.
            saveAndSend(message);
        }

        @Override
        public void onSystemNotice(long msgId, String tag) {
            sendSystemNotice(msgId, tag);
        }

        @Override
        public void onReadReceipt(String packetId) {
            if (!TextUtils.isEmpty(packetId) && messagerService != null) {
                try {
                    // Code 5 is the same code markRead sends for unread incoming messages when the
                    // service connects.
                    messagerService.sendDisplayedNotification(jid, packetId, (byte) 5);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCancelRequest(String packetId) {
            if (messagerService != null) {
                MessageBean message = messageStore.getMessageByPacketId(packetId);
                // Only location messages with the destruct flag, subjects 34 and 44, trigger a
                // destructed notification.
                if (message != null && !TextUtils.isEmpty(message.getPacketID()) && (message.getSubject() == 34 || message.getSubject() == 44)) {
                    try {
                        messagerService.sendDestructedNotification(jid, packetId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onForwardRequest(long msgId, String message) {
            // The id is kept in a field because the picker answers later with request code 515,
            // where openChat reads it.
            pendingMessageId = msgId;
            Intent intent = PickWorkContactActivity.newIntent(context, 1, null, (byte) 4);
            startActivityForResult(intent, 515);
        }
    }

    /**
     * ChatMessageListener
     */
    private ChatListener chatStateListener = new ChatMessageListener();

    /**
     * Hands each incoming message to the handler as code 258 instead of touching the adapter from
     * the callback.
     */
    private class ChatMessageListener extends ChatListener.Adapter {

        @Override
        public void onMessageReceived(Chat2 chat, MessageItem item) {
            Log.d(tag, "msg:" + item);
            //处理消息

            MsgBodyDomain body = gson.fromJson(item.getBody(), MsgBodyDomain.class);
            // The sender comes from the from address and the body is parsed from JSON into
            // MsgBodyDomain. The bean's id is then replaced by the stored row matched on packet
            // id.
            MessageBean bean = new MessageBean(JidUtils.parseUserName(item.getFrom()), false, false, body, item.getDate().getTime(), 4);
            bean.setPacketID(item.getPacketId());
            bean.setSubject(item.getType());
            bean.setId(messageStore.getMessageIdByPacketId(item.getPacketId()));
            Message msg = handler.obtainMessage();
            msg.what = 258;
            msg.obj = bean;
            handler.sendMessage(msg);
        }

        @Override
        public void onStateChanged(Chat2 chat) throws RemoteException {
            String state = chat.getChatState();
            Log.d(tag, "stateChanged:" + state);
        }
    }


    /**
     * createServiceListener
     */
    private MessagerCallback messagerCallback = new MessagerCallback.CallbackStub() {

        @Override
        public void onLoginStatusChanged(int status) {
            // Status 1 means logged in. With no manager yet, code 256 builds one on the main
            // thread, which also resends unsent messages; with a manager already held, only the
            // resend runs. Any other status drops the manager and the chat, so sendItem reports
            // not logged in.
            isOnline = status == 1;
            if (isOnline) {
                Log.d(tag, "Login successful,ChatManager:" + chatManager);
                if (chatManager == null) {
                    handler.sendEmptyMessage(256);
                } else {
                    resendUnsent();
                }
            } else {
                Log.d(tag, "Connection closed");
                chatManager = null;
                chat = null;
            }
        }

        @Override
        public void onMessageStateChanged(String packetId, int event, int type) {
            Log.d(tag, "message event keyId:" + packetId + " ,status:" + event + " ,type:" + type);
            // Maps the packet id to its row id, then passes row id, status and packet id to the
            // handler as code 257 after 100 ms, where the adapter updates the row.
            int messageId = messageStore.getMessageIdByPacketId(packetId);

            Message msg = new Message();
            msg.what = 257;
            msg.arg1 = messageId;
            msg.arg2 = event;
            msg.obj = packetId;

            handler.sendMessageDelayed(msg, 100);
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

        }
    };

    /**
     * ServiceConnection
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // When already logged in, the chat manager is built. Listed incoming text and image
            // messages are acknowledged with code 3, and every unread incoming message with code
            // 5. The callback is registered in either case so later login changes arrive here.
            messagerService = MessagerService2.MessagerServiceStub.asInterface(service);
            Log.d(tag, "bindService success");
            try {
                isOnline = messagerService.isLoggedIn();
                if (isOnline) {
                    initChatManager();
                    markReceived(messageAdapter.getMessages());

                    //消息标记已读
                    List<MessageBean> unreadMessages = messageStore.getUnreadMessages(userId);
                    markRead(unreadMessages);
                }
                messagerService.registerCallback(messagerCallback);
            } catch (RemoteException e) {
                Log.e(tag, "RemoteException", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Removes the creation listener and the callback if the binder still answers, then
            // drops both references.
            if (messagerService != null) {
                try {
                    if (chatManager != null) {
                        chatManager.removeChatCreationListener(chatCreateListener);
                    }
                    messagerService.unregisterCallback(messagerCallback);
                } catch (RemoteException e) {
                    Log.e(tag, "RemoteException", e);
                }
            }
            messagerService = null;
            messagerCallback = null;
        }
    };

    /**
     * createChatListener
     */
    private ChatCreateListener chatCreateListener = new ChatCreatedListener();

    /**
     * Adopts a chat created for this screen's bare jid. Any previous chat is deactivated and
     * detached before the new one is marked active and registered; chats for other peers are
     * ignored.
     */
    private class ChatCreatedListener extends ChatCreateListener.Adapter {

        @Override
        public void onChatCreated(Chat2 createdChat, boolean createdLocally) {
            Log.d(tag, "chatCreated");
            try {
                if (StringUtils.parseBareAddress(createdChat.getContact().getJid()).equals(jid)) {
                    if (chat != null) {
                        chat.setChatState("inactive");
                        chat.removeListener(chatStateListener);
                    }
                    chat = createdChat;
                    chat.setChatState("active");
                    chat.addListener(chatStateListener);
                    chatManager.registerChat(chat);
                }
            } catch (RemoteException e) {
                Log.e(tag, "Create chat exception", e);
            }
        }
    }

    /**
     * TIMEOUT
     */
    private BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the default for a broadcast without msg_id, and such a broadcast is ignored.
            // Any other id becomes handler code 261, carried as a Long.
            long msgId = intent.getLongExtra("msg_id", -1);
            if (msgId != -1) {
                Message message = handler.obtainMessage(261);
                message.obj = msgId;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * An accepted result cancels the pending 259 failure and asks the user to confirm sending;
     * anything else shows the failure dialog. Once a dialog is up, locationCancelled stops later
     * results.
     */
    private BDLocationListener locationListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (!locationCancelled) {
                handler.removeMessages(259);

                // 61: GPS fix, 161: network fix
                if (location != null && (location.f() == 61 || location.f() == 161)) {

                    lastLocation = location;
                    showLocationConfirmDialog();
                } else {
                    showLocationFailedDialog();
                }
            }
        }
    };

    private OnBarBtnClickListener barClickListener = new OnBarBtnClickListener() {
        @Override
        public void onSendBtnClick(String text) {
            // Whitespace-only input is ignored, but non-blank text is sent untrimmed. The field is
            // cleared only after a send.
            if (!TextUtils.isEmpty(text.trim())) {
                MessageBean messageBean = sendText(text);
                if (messageBean != null) {
                    messageAdapter.addMessage(messageBean, true, false);
                }
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(messageAdapter.getCount() - 1);
                    }
                });
                mKeyboardView.clearEditText();
            }
        }

        @Override
        public void onMultimediaBtnClick() {
        }

        @Override
        public void onViewSizeChanged() {
            // Scrolls back to the last row 100 ms after the keyboard changes size.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(messageAdapter.getCount() - 1);
                }
            }, 100);
        }

        @Override
        public void onRecordPressed() {
            // Recording needs mounted external storage; otherwise a toast is shown and nothing is
            // recorded.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                SuperToastFactory.create(context, getString(R.string.eim_alter_sdcard_unavailable),
                        SuperToast.a_2.h, 3500).show();
            } else {
                // Keeps the screen on and stops any playing clip before recording starts.
                screenKeeper.keepScreenOn();
                audioPlayer.stop();
                startRecording();
            }
        }

        @Override
        public void onRecordReleased() {
            // Stopping and sending are posted to the handler, so the same path serves both a
            // finger release and recordStopCallback at the time limit. A zero-second recording is
            // not sent.
            screenKeeper.releaseScreenOn();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (finishRecording()) {
                        sendAudio();
                    }
                }
            });
            mKeyboardView.resetBtnFace();
            mKeyboardView.hideAutoView(50);
            Log.d(tag, "Released >>");
        }

        @Override
        public void onRecordCancel() {
            // Stops the recorder without sending; finishRecording marks a zero-second file for
            // deletion.
            screenKeeper.releaseScreenOn();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finishRecording();
                }
            });
        }
    };

    /**
     * Main-thread dispatcher, created in a field initializer on the main thread. Codes: 256 builds
     * the chat manager, 257 updates send status, 258 handles an incoming message, 259 is the
     * location timeout, 261 is a send failure, 262 and 4108 redraw, 273 ends an upload, 274 starts
     * one and 275 retries a voice download. onEvent also feeds it, so senders elsewhere must use
     * the same numbers.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 256:
                    try {
                        initChatManager();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;

                case 257: {
                    String packetId = (String) msg.obj;
                    int messageId = msg.arg1;
                    int status = msg.arg2;

                    messageAdapter.updateSendStatus(messageId, packetId, status);
                    break;
                }

                case 258: {
                    MessageBean bean = (MessageBean) msg.obj;
                    processMessage(bean);
                    // Plain text (10) and plain image (11) with a packet id are acknowledged with
                    // code 3 as soon as they are shown.
                    if (bean != null && !TextUtils.isEmpty(bean.getPacketID()) && (bean.getSubject() == 10 || bean.getSubject() == 11)) {
                        try {
                            messagerService.sendDisplayedNotification(jid, bean.getPacketID(), (byte) 3);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                case 259:
                    showLocationFailedDialog();
                    break;

                case 261: {
                    // Finds the row in the adapter and the stored copy. Only when the stored flag
                    // is still below 1 (0 or -2, as queued) do both become -1 and the RESTART
                    // service action start; a row confirmed in the meantime keeps its state. In
                    // both cases the list redraws when both copies are found.
                    long messageId = (Long) msg.obj;
                    MessageBean message = null;
                    for (MessageBean candidate : messageAdapter.getMessages()) {
                        if (candidate != null && candidate.getId() == messageId) {
                            message = candidate;
                            break;
                        }
                    }
                    MessageBean messageBean = messageStore.getMessage(messageId);
                    if (message != null && messageBean != null) {
                        if (messageBean.getSendFlag() < 1) {
                            message.setSendFlag(-1);
                            messageBean.setSendFlag(-1);
                            messageStore.updateSendFlag(messageId, (byte) -1);
                            Intent intent = new Intent("com.solronix.business.action.RESTART");
                            // setPackage limits the implicit service intent to this app, which
                            // startService needs for implicit intents on current Android.
                            intent.setPackage(context.getPackageName());
                            startService(intent);
                        }
                        messageAdapter.notifyDataSetChanged();
                    }
                    break;
                }

                case 262:
                    messageAdapter.notifyDataSetChanged();
                    break;

                case 273: {
                    // The upload has finished: this closes and forgets the message's socket, drops
                    // its pending entry and redraws the row.
                    Socket removeSocket = (Socket) AppConfigManager.getInstance(context).getSockets().get(msg.obj);
                    if (removeSocket != null) {
                        try {
                            if (!removeSocket.isClosed()) {
                                removeSocket.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    MessageBean removeObj = (MessageBean) messageCache.getPendingMessages().remove(msg.obj);
                    AppConfigManager.getInstance(context).getSockets().remove(msg.obj);
                    Log.d(tag, "remove success? " + (removeObj == null));
                    messageAdapter.notifyDataSetChanged();
                    break;
                }

                // obj must be a Long message id. Anything else becomes 0, which no listed row
                // has. arg1 is passed on as uploadFlag. Every open chat screen gets the event; only
                // the one listing the message uploads it, so no other screen's task takes its socket.
                case 274: {
                    // socket may be null when createSocket failed or has not finished yet;
                    // UploadTask then falls back to HttpUploader.upload.
                    Socket socket = (Socket) AppConfigManager.getInstance(context).getSockets().get(msg.obj);
                    int objType = msg.arg1;
                    long messageKey = 0;
                    if (msg.obj instanceof Long) {
                        messageKey = (Long) msg.obj;
                    }
                    for (MessageBean candidate : messageAdapter.getMessages()) {
                        if (candidate != null && candidate.getId() == messageKey) {
                            new Thread(new UploadTask(messageKey, objType, socket)).start();
                            break;
                        }
                    }
                    break;
                }

                case 275: {
                    // Retries a voice download for a pending message keyed by a Long id and saves
                    // it under a new random .amr name. The File callback stores that name as the
                    // file path and saves the row; the error callback only clears the downloading
                    // flag.
                    long keyUrl = 0;
                    if (msg.obj instanceof Long) {
                        keyUrl = (Long) msg.obj;
                    }
                    final MessageBean currentBean = (MessageBean) messageCache.getPendingMessages().get(keyUrl);
                    if (currentBean != null && currentBean.getBody() != null && currentBean.getBody().getAnnex() != null && !currentBean.getBody().getAnnex().isEmpty()) {
                        MultimediaDomain value = currentBean.getBody().getAnnex().get(0);
                        if (value != null) {
                            final String replaceName = FileHelper.randomUuid() + ".amr";
                            downloader.a(value.getFileUrl(), FileHelper.getHiddenVoiceDir(),
                                    replaceName, new cn.aigestudio.downloader.c.b() {
                                        @Override
                                        public void a(File file) {
                                            currentBean.getBody().getAnnex().get(0)
                                                    .setFilePath(replaceName);
                                            messageStore.updateMessage(currentBean);
                                            messageCache.getPendingMessages().remove(currentBean);
                                        }

                                        @Override
                                        public void a(int i) {

                                        }

                                        @Override
                                        public void a(String s, String s1) {

                                        }

                                        @Override
                                        public boolean a(int i, String s) {
                                            return false;
                                        }

                                        @Override
                                        public void a(String error) {
                                            currentBean.setDownloading(false);
                                        }
                                    });
                        }
                    }
                    break;
                }

                case 4108:
                    messageAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Each attachment gets its own thread. It reads the pending message and uploads its first
     * annex file over the pre-opened socket, or through HttpUploader.upload when there is none,
     * then sends the body with the returned URL. A null reply becomes code 261 at once; a non-200
     * reply cancels the alarm and goes through the MSG_TIMEOUT broadcast.
     */
    private class UploadTask implements Runnable {
        private long messageId;
        private int uploadFlag;
        private Socket socket;

        public UploadTask(long messageId, int uploadFlag, Socket socket) {
            this.uploadFlag = uploadFlag;
            this.messageId = messageId;
            this.socket = socket;
        }

        @Override
        public synchronized void run() {
            MessageBean message = (MessageBean) messageCache.getPendingMessages().get(messageId);
            // Without a pending message or an annex there is nothing to upload, so the socket is
            // closed and both map entries for the id are removed.
            if (message == null) {
                if (socket != null) {
                    try {
                        if (!socket.isClosed()) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                messageCache.getPendingMessages().remove((Long) messageId);
                AppConfigManager.getInstance(context).getSockets().remove((Long) messageId);
            } else if (message.getBody().getAnnex() == null) {
                if (socket != null) {
                    try {
                        if (!socket.isClosed()) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                messageCache.getPendingMessages().remove((Long) messageId);
                AppConfigManager.getInstance(context).getSockets().remove((Long) messageId);

            } else if (message.getBody().getAnnex().isEmpty()) {
                if (socket != null) {
                    try {
                        if (!socket.isClosed()) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                messageCache.getPendingMessages().remove((Long) messageId);
                AppConfigManager.getInstance(context).getSockets().remove((Long) messageId);
            } else {
                String filePath = message.getBody().getAnnex().get(0).getFilePath();
                int mUploadType;
                int subject = message.getSubject();
                String path;
                // Image, voice and video rows store a bare name, so the path is rebuilt under the
                // matching hidden directory, with upload types 1, 2 and 3. For example, subject
                // 22, a secret voice clip, gives the hidden voice directory plus its name and type
                // 2.
                if (subject == 11 || subject == 21 || subject == 31 || subject == 41) {
                    path = FileHelper.getHiddenImageDir() + filePath;
                    mUploadType = 1;
                } else if (subject == 12 || subject == 22 || subject == 32 || subject == 42) {
                    path = FileHelper.getHiddenVoiceDir() + filePath;
                    mUploadType = 2;
                } else if (subject == 13) {
                    path = FileHelper.getHiddenVideoDir() + filePath;
                    mUploadType = 3;
                } else {
                    // Other files are uploaded from their own path under their original name
                    path = filePath;
                    filePath = message.getBody().getAnnex().get(0).getFileName();
                    mUploadType = 4;

                }
                // The part is named by filePath, which at this point holds the stored bare name
                // or, for type 4, the original file name.
                FilePart part = new FilePart(filePath, new File(path), "FileData", null);
                // The same timestamp goes into the token and into the last upload argument, so
                // both describe one request.
                long sendTime = System.currentTimeMillis();

                RegistrationInfo info = RegistrationStore.getInfo(context);
                HttpUploadFileRespDomain domain = null;
                // Without registration info, domain stays null and the message is failed like any
                // other upload error.
                if (info != null) {
                    // The socket path passes the row id; the fallback passes the handler and
                    // uploadFlag, which is the arg1 of code 274.
                    if (socket != null && !socket.isClosed()) {
                        domain = HttpUploader.uploadWithSocket(part,
                                info.generateToken(sendTime), mUploadType, context,
                                message.getId(), socket, "" + sendTime);
                    } else {
                        domain = HttpUploader.upload(part,
                                info.generateToken(sendTime), mUploadType, handler,
                                uploadFlag, "" + sendTime);
                    }
                }

                // No reply: code 261 marks the row failed if it is still unsent.
                if (domain == null) {
                    Message msg = handler.obtainMessage(261);
                    msg.obj = message.getId();
                    handler.sendMessage(msg);
                    message.setUploading(false);
                } else if (domain.getCode().equals("200") && domain.getData() != null) {
                    String url = domain.getData().getFileUrl();
                    Log.d(tag, "url:" + url);
                    if (url != null) {
                        message.getBody().getAnnex().get(0)
                                .setFileUrl(url);
                        message.setUploading(false);
                        if (messageStore.updateMessage(message) < 1) {
                            Log.d(tag,
                                    "message has deleted ： "
                                            + message.getId());
                        } else {
                            MessageItem item = new MessageItem(jid, chatType,
                                    message.getSubject());
                            MsgBodyDomain body = new MsgBodyDomain(
                                    message.getBody());
                            item.setBody(gson.toJson(body));
                            item.setId(message.getId());
                            sendItem(item);

                            Message msg = handler.obtainMessage(273);
                            msg.obj = messageId;
                            handler.sendMessage(msg);
                        }
                    }
                } else {
                    // Rejected upload: the alarm is cancelled, the stored flag is set to -1 if it
                    // is still below 1, and MSG_TIMEOUT is sent so that timeoutReceiver brings the
                    // listed row to -1 through code 261.
                    cancelTimeout(messageId);

                    MessageBean messageBean = messageStore.getMessage(messageId);
                    if (messageBean == null) {
                        Log.d(tag, "message has deleted ： " + message.getId());
                    } else {
                        if (messageBean.getSendFlag() < 1) {
                            messageStore.updateSendFlag(messageId, (byte) -1);
                            Intent intent = new Intent("com.solronix.business.action.MSG_TIMEOUT");
                            intent.putExtra("msg_id", messageId);
                            context.sendBroadcast(intent);
                        }
                    }
                }
            }

        }
    }

    ////////////////////////////EventBus////////////////////////////
    public void onEvent(MessageEvent event) {
        // Copies what, arg1, arg2 and obj into a handler message, delayed when getDelay is
        // positive, so the event is handled on the main thread whichever thread posted it.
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

    public void onEvent(ChatRefreshEvent event) {
        // Carries only the what code; arg1, arg2 and obj stay unset.
        Message msg = handler.obtainMessage();
        msg.what = event.getWhat();
        if (event.getDelay() > 0) {
            handler.sendMessageDelayed(msg, event.getDelay());
        } else {
            handler.sendMessage(msg);
        }
    }

    private void processMessage(MessageBean message) {
        // Incoming voice (12, 22, 32, 42) is shown from the download callbacks, either after the
        // file is saved or after a failure; other subjects are shown at once.
        switch (message.getSubject()) {
            case 12:
            case 22:
            case 32:
            case 42:
                if (message.getBody().getAnnex() != null && !message.getBody().getAnnex().isEmpty()) {
                    MultimediaDomain value = message.getBody().getAnnex().get(0);
                    if (value != null) {
                        final MessageBean currentBean = message;
                        //为了避免文件名问题
                        final String replaceName = FileHelper.randomUuid() + ".amr";
                        downloader.a(value.getFileUrl(), FileHelper.getHiddenVoiceDir(),
                                replaceName, new cn.aigestudio.downloader.c.b() {
                                    @Override
                                    public void a(File file) {
                                        //下载完成后赋值
                                        currentBean.getBody().getAnnex().get(0)
                                                .setFilePath(replaceName);
                                        // The row is saved with the new file name before the bean
                                        // is shown on the main thread.
                                        messageStore.updateMessage(currentBean);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showMessage(currentBean);
                                            }
                                        });
                                    }

                                    @Override
                                    public void a(int i) {

                                    }

                                    @Override
                                    public void a(String s, String s1) {

                                    }

                                    @Override
                                    public boolean a(int i, String s) {
                                        return false;
                                    }

                                    @Override
                                    public void a(String error) {
                                        // A failed download still shows the message and parks it
                                        // in the pending map, where handler code 275 can retry it.
                                        SuperToastFactory.create(context, "语音未下载成功！", SuperToast.a_2.f, 3500).show();
                                        messageCache.getPendingMessages().put(currentBean.getId(), currentBean);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showMessage(currentBean);
                                            }
                                        });
                                    }
                                });
                        break;
                    }
                }
                return;
            default:
                showMessage(message);
                break;
        }
        // Reached only for non-voice subjects, because the voice branch returns before it.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    }

    private Bitmap decodeBitmap(String path) {
        // Reads only the dimensions first, then decodes with inSampleSize equal to the longer side
        // divided by half the screen height. With a 4000 px side and a 1920 px screen that is 4000
        // / 960 = 4. A side shorter than half the screen gives 0, which is raised to 1, so the
        // image decodes at full size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        //1,避免OMM exception
        BitmapFactory.decodeFile(path, options);

        options.inJustDecodeBounds = false;
        int ratio = Math.max(options.outHeight, options.outWidth) / (DisplayUtils.screenHeight / 2);
        if (ratio > 0) {
            options.inSampleSize = ratio;
        } else {
            options.inSampleSize = 1;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    private void showMessage(final MessageBean bean) {
        // Scrolls after appending only if the last row was already visible, so a user reading
        // older messages is not pulled down.
        if (listView.getLastVisiblePosition() == messageAdapter.getCount() - 1) {
            messageAdapter.addMessage(bean, true, false);
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(messageAdapter.getCount() - 1);
                }
            }, 50);
        } else {
            messageAdapter.addMessage(bean, true, false);
        }
    }


    private void pickContactCard() {
        // Collapses the keyboard, then opens the contact picker 50 ms later; the answer arrives as
        // 513.
        if (mKeyboardView.isNeedHide()) {
            mKeyboardView.resetBtnFace();
            mKeyboardView.hideAutoView(50);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this);
                Intent intent = PickWorkContactActivity.newIntent(context, 1, null, (byte) 3);
                startActivityForResult(intent, 513);
            }
        }, 50);
    }

    private void pickImage() {
        // Same pattern as pickContactCard. The picker answers as 514, and onActivityResult uses
        // only the first path.
        if (mKeyboardView.isNeedHide()) {
            mKeyboardView.resetBtnFace();
            mKeyboardView.hideAutoView(50);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this);
                startActivityForResult(ImagePickerActivity.createIntent(context, 1, true), 514);
            }
        }, 50);
    }

    private void startLocation() {
        LocationClientOption option = new LocationClientOption();
        option.b(true);
        //设置返回坐标类型
        option.a("bd09ll");
        option.b("all");
        option.a(900);

        // After the options are applied and the client is started, code 259 is queued for 2 s. The
        // listener removes it if any result arrives first, so the failure dialog appears only when
        // nothing came back in time.
        locationManager.a(option);
        locationManager.d();
        locationManager.b();

        //2秒后失败
        handler.sendMessageDelayed(handler.obtainMessage(259), 2000);
    }

    //文件

    private void pickFile() {
        // Accepts any openable document type, and the result arrives as 516. A device without a
        // matching app shows a toast instead.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, 516);
        } catch (ActivityNotFoundException e) {
            SuperToastFactory.create(this, "未找到文件管理器",
                    SuperToast.a_2.h, 1).show();
        }
    }

    //录音
    private void pauseVoicePlayback() {
        if (voiceRecorder != null && voiceRecorder.isRecording()) {
            voiceRecorder.clearRecording();
        }
    }

    private void startRecording() {
        // Asks media players to pause, picks a fresh file name and records for at most 60000 ms;
        // recordStopCallback runs when that limit is reached.
        pauseMusicPlayer();
        audioFileName = FileHelper.randomUuid() + ".amr";

        if (recordStopCallback == null) {
            recordStopCallback = new AudioRecorder.MaxDurationListener() {

                @Override
                public void onMaxDurationReached() {
                    if (barClickListener != null) {
                        barClickListener.onRecordReleased();
                    }
                }
            };
        }
        voiceRecorder
                .setProgressListener(new AudioRecorder.RecordProgressListener() {
                    @Override
                    public void onRecordProgress(final int second) {
                        // Vibrates once when the reported second is 10, the value at which the
                        // hint turns red.
                        if (second == 10) {
                            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(250);
                        }
                        // The hint is updated on the main thread and only while the finger is
                        // inside the button, so the cancel hint is not overwritten.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mKeyboardView.getBtn_voice() != null
                                        && mKeyboardView.getBtn_voice().getEventPointInsideView()) {
                                    SpannableStringBuilder spannableString = new SpannableStringBuilder("剩余" + second + "秒");
                                    if (second > 10) {
                                        spannableString.setSpan(new ForegroundColorSpan(0xff4aa7db), 2, spannableString.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        voiceDescView.setText(spannableString);
                                    } else {
                                        spannableString.setSpan(new ForegroundColorSpan(0xfffe4e51), 2, spannableString.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        voiceDescView.setText(spannableString);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onRecordFinished() {
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(250);
                    }
                });

        voiceRecorder.startRecording(audioFileName, ChatDemoActivity.this, 60000
                , recordStopCallback);

    }

    private boolean finishRecording() {
        boolean ok;
        voiceRecorder.stopRecording();
        // Zero recorded seconds marks the file for deletion when the VM exits and returns false,
        // so nothing is sent.
        recordResult = voiceRecorder.getRecordedSeconds();
        if (recordResult == 0) {

            File file = new File(FileHelper.getHiddenVoiceDir() + audioFileName);
            file.deleteOnExit();
            ok = false;
        } else {
            ok = true;
        }
        return ok;
    }

    private void pauseMusicPlayer() {
        // Broadcasts the music service pause command to other apps' players.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        sendBroadcast(i);
    }

    private void scheduleTimeout(long messageId) {
        // Arms an RTC_WAKEUP alarm 30 s ahead when online or 90 s ahead when offline; online at
        // 10:00:00, it fires at 10:00:30. It broadcasts the timeout action with msg_id, which
        // timeoutReceiver turns into code 261.
        int timeout = isOnline ? 30 : 90;
        Intent intent = new Intent();
        intent.setAction("com.solronix.business.action.timeout");
        intent.putExtra("msg_id", messageId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, timeout);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    private void cancelTimeout(long msgId) {
        // Cancels the alarm for the PendingIntent built here from the same action and msg_id.
        Intent intent = new Intent();
        intent.setAction("com.solronix.business.action.timeout");
        intent.putExtra("msg_id", msgId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    private void sendImage(Bitmap bitmap) {
        // sendFile joins the saved name to the hidden image directory, so saveBitmapAsJpeg must
        // return a name relative to it. A save error returns without sending.
        String filePath;
        try {
            //保存图片
            filePath = FileHelper.saveBitmapAsJpeg(bitmap);
        } catch (Exception e) {
            Log.e(tag, "Send pic error!", e);
            return;
        }
        //移除此bitmap
        bitmap.recycle();
        // Picks 11, 21, 31 or 41 from the secret and destruct flags.
        if (isSecret && !isDestruct) {
            sendFile(filePath, "image/jpeg", 21);
        } else if (!isSecret && isDestruct) {
            sendFile(filePath, "image/jpeg", 31);
        } else if (isSecret && isDestruct) {
            sendFile(filePath, "image/jpeg", 41);
        } else {
            sendFile(filePath, "image/jpeg", 11);
        }
    }

    private void releaseChat() {
        // Marks the chat inactive and detaches it, removes the creation listener and unregisters
        // the service callback; a RemoteException skips the remaining steps.
        try {
            if (chat != null) {
                chat.setChatState("inactive");
                chat.removeListener(chatStateListener);
                chat = null;
            }
            if (chatManager != null) {
                chatManager.removeChatCreationListener(chatCreateListener);
            }
            if (messagerService != null && messagerCallback != null) {
                messagerService.unregisterCallback(messagerCallback);
            }
        } catch (RemoteException e) {
            Log.e(tag, "RemoteException", e);
        }
    }

    private void resendUnsent() {
        // Each unsent row for this peer is sent again without being saved as a new row.
        List<MessageBean> beans = AppVersionStore.getInstance(context).getUnsentMessages(userId);
        for (MessageBean bean : beans) {
            sendStoredMessage(bean);
        }
    }

    public void sendAudio() {
        // importVoice gives the path to send, and null sends nothing. The subject is 12, 22, 32 or
        // 42, by the same flag rule as images.
        String dstPath = FileHelper.importVoice(FileHelper.getHiddenVoiceDir() + audioFileName);
        if (dstPath != null) {
            if (isSecret && !isDestruct) {
                sendFile(dstPath, "audio/mp4", 22);
            } else if (isDestruct && !isSecret) {
                sendFile(dstPath, "audio/mp4", 32);
            } else if (isDestruct && isSecret) {
                sendFile(dstPath, "audio/mp4", 42);
            } else {
                sendFile(dstPath, "audio/mp4", 12);
            }
        }
    }

    private void sendStoredMessage(MessageBean message) {
        // Same routing as saveAndSend, but for a row that already exists. Attachments without a
        // URL are queued for upload, while attachments with one and plain messages are sent
        // directly. A null first annex entry sends nothing.
        message.setSendFlag(isOnline ? 0 : -2);
        message.setSendTime(System.currentTimeMillis());
        if (message.getBody().getAnnex() != null && !message.getBody().getAnnex().isEmpty()) {
            MultimediaDomain rootEntity = message.getBody().getAnnex().get(0);
            if (rootEntity != null) {
                if (TextUtils.isEmpty(rootEntity.getFileUrl())) {
                    messageCache.getPendingMessages().put(message.getId(), message);
                    createSocket(message.getId());
                    messageAdapter.notifyDataSetChanged();
                } else {
                    MessageItem item = new MessageItem(jid, chatType, message.getSubject());
                    MsgBodyDomain mm1 = new MsgBodyDomain(message.getBody());
                    item.setBody(gson.toJson(mm1));
                    item.setId(message.getId());
                    sendItem(item);
                }
            }
        } else {
            MessageItem item = new MessageItem(jid, chatType, message.getSubject());
            item.setBody(gson.toJson(message.getBody()));
            item.setId(message.getId());
            sendItem(item);
        }
    }

    private void saveAndSend(MessageBean message) {
        // Stored first so that the row has an id; -1 from saveMessage stops here without sending.
        message.setSendFlag(isOnline ? 0 : -2);
        message.setSendTime(System.currentTimeMillis());
        long id = messageStore.saveMessage(message);
        if (id == -1) {
            Log.d(tag, "save IM Error");

        } else {
            message.setId(id);
            if (message.getBody().getAnnex() != null && !message.getBody().getAnnex().isEmpty()) {
                MultimediaDomain rootEntity = message.getBody().getAnnex().get(0);
                if (rootEntity != null) {
                    if (TextUtils.isEmpty(rootEntity.getFileUrl())) {
                        messageCache.getPendingMessages().put(message.getId(), message);
                        createSocket(message.getId());
                        messageAdapter.notifyDataSetChanged();
                    } else {
                        MessageItem item = new MessageItem(jid, chatType, message.getSubject());
                        MsgBodyDomain mm1 = new MsgBodyDomain(message.getBody());
                        item.setBody(gson.toJson(mm1));
                        item.setId(message.getId());
                        sendItem(item);
                    }
                }
            } else {
                MessageItem item = new MessageItem(jid, chatType, message.getSubject());
                item.setBody(gson.toJson(message.getBody()));
                item.setId(message.getId());
                sendItem(item);
            }
        }
    }

    public void initChatManager() throws RemoteException {
        // Gets the manager, listens for chat creation, opens the chat for jid and then resends
        // unsent rows. The resend runs even without a manager, in which case sendItem reports not
        // logged in.
        Log.d(tag, "initChatManager:" + messagerService);
        if (messagerService != null) {
            chatManager = messagerService.getChatManager();
        }
        if (chatManager != null) {
            chatManager.addChatCreationListener(chatCreateListener);
            changeChat();
        }
        resendUnsent();
    }

    private void changeChat() throws RemoteException {
        // An empty jid leaves the chat as it is. Otherwise the old chat is deactivated and
        // detached, an existing chat for jid is reused or a new one created, and that chat is then
        // activated, listened to and registered.
        Log.d(tag, "change chat:" + jid);
        if (jid != null && jid.length() > 0) {
            if (chat != null) {
                chat.setChatState("inactive");
                chat.removeListener(chatStateListener);
            }
            if (chatManager != null) {
                chat = chatManager.getChat(jid);
                if (chat == null) {
                    Log.d(tag, "mChat = null,create it");
                    chat = chatManager.createChat(jid, chatStateListener);
                }
                if (chat != null) {
                    chat.setChatState("active");
                    chat.addListener(chatStateListener);
                    chatManager.registerChat(chat);

                }
            }
        }
    }

    private MessageBean sendText(String text) {
        // Returns the saved bean for the caller to add to the list, or null for empty text or a
        // failed save. The stored subject and the sent item's subject follow the same flag rule:
        // 10, 20, 30 or 40.
        MessageBean message = null;
        if (text != null && text.length() != 0) {
            int sendFlag = isOnline ? 0 : -2;
            MsgBodyDomain body = new MsgBodyDomain();
            body.setContent(text);
            message = new MessageBean(jid, true, false, body, System.currentTimeMillis(), sendFlag);
            if (isSecret && !isDestruct) {
                message.setSubject(20);
            } else if (!isSecret && isDestruct) {
                message.setSubject(30);
            } else if (isSecret && isDestruct) {
                message.setSubject(40);
            } else {
                message.setSubject(10);
            }
            long id = messageStore.saveMessage(message);
            if (id < 0) {
                Log.d(tag, "save IM Error");
                message = null;
            } else {
                message.setId(id);
                MessageItem item;
                if (isSecret && !isDestruct) {
                    item = new MessageItem(jid, chatType, 20);
                } else if (!isSecret && isDestruct) {
                    item = new MessageItem(jid, chatType, 30);
                } else if (isSecret && isDestruct) {
                    item = new MessageItem(jid, chatType, 40);
                } else {
                    item = new MessageItem(jid, chatType, 10);
                }
                item.setBody(gson.toJson(body));
                item.setId(id);
                sendItem(item);
            }
        }
        return message;
    }

    private void sendLocation() {
        // Content is lastLocation.b() and lastLocation.c(), followed by i() or by a single space
        // when i() is empty, so the content keeps three comma-separated fields.
        String msgContent = lastLocation.b() + ","
                + lastLocation.c() + ",";
        //addr
        if (TextUtils.isEmpty(lastLocation.i())) {
            msgContent += " ";
        } else {
            msgContent += lastLocation.i();
        }
        int sendFlag = isOnline ? 0 : -2;

        MsgBodyDomain body = new MsgBodyDomain();
        body.setContent(msgContent);

        MessageBean message = new MessageBean(jid, true, false, body, System.currentTimeMillis(), sendFlag);
        // Subject 14, 24, 34 or 44 by the flag rule. Unlike sendText, this method adds the row to
        // the list itself.
        if (isSecret && !isDestruct) {
            message.setSubject(24);
        } else if (!isSecret && isDestruct) {
            message.setSubject(34);
        } else if (isSecret && isDestruct) {
            message.setSubject(44);
        } else {
            message.setSubject(14);
        }

        long id = messageStore.saveMessage(message);
        if (id < 0) {
            Log.d(tag, "save IM Error");
        } else {
            message.setId(id);
            messageAdapter.addMessage(message, true, false);
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(messageAdapter.getCount() - 1);
                }
            });
            MessageItem item;
            if (isSecret && !isDestruct) {
                item = new MessageItem(jid, chatType, 24);
            } else if (!isSecret && isDestruct) {
                item = new MessageItem(jid, chatType, 34);
            } else if (isSecret && isDestruct) {
                item = new MessageItem(jid, chatType, 44);
            } else {
                item = new MessageItem(jid, chatType, 14);

            }
            item.setBody(gson.toJson(message.getBody()));
            item.setId(id);
            sendItem(item);
        }
    }

    private void sendItem(MessageItem item) {
        // Each path through here arms scheduleTimeout once: after reporting not logged in, after a
        // failed chat creation (which returns early), after sending, and after a RemoteException.
        // The deadline therefore runs for every item handed to sendItem.
        if (chatManager == null) {
            Log.w(tag, "not login");
            ChatErrorNotifier.notifyError(context, (byte) 1, (byte) 1, "");
        } else {
            try {
                if (chat == null) {
                    chat = chatManager.getChat(jid);
                }
                if (chat == null) {
                    Log.d(tag, "chat = null,create it 2");
                    chat = chatManager.createChat(jid, chatStateListener);
                    if (chat == null) {
                        scheduleTimeout(item.getId());
                        return;
                    } else {
                        chat.setChatState("active");
                    }
                }
                Log.d(tag, "send message." + item.getBody());
                chat.sendMessage(item);
            } catch (RemoteException e) {

            }
        }
        scheduleTimeout(item.getId());
    }

    private List<MessageBean> loadHistory(String userId, long baseRowId) {
        // Asks the store for a page in descending order, sorts it by MessageBean's natural order
        // and acknowledges the listed incoming messages.
        List<MessageBean> list = messageStore.queryMessages(userId, baseRowId, "desc");
        if (list != null) {
            Collections.sort(list);
            markReceived(list);
        }
        return list;
    }

    private void markReceived(List<MessageBean> list) {
        // Iterates a copy of the list. Incoming rows with a packet id, a flag other than 3 and
        // subject 10 or 11 get code 3; a RemoteException ends the loop.
        List<MessageBean> beans = new ArrayList<>();
        beans.addAll(list);
        try {
            for (MessageBean bean : beans) {

                if (bean != null && !TextUtils.isEmpty(bean.getPacketID())) {
                    if (bean.getSendFlag() != 3 && !bean.isFromMe()) {
                        if (bean.getSubject() == 10 || bean.getSubject() == 11) {
                            if (messagerService != null) {
                                messagerService.sendDisplayedNotification(jid, bean.getPacketID(),
                                        (byte) 3);
                            }
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void markRead(List<MessageBean> list) {
        // Works on a copy. Unlike markReceived, it sends code 5 for every incoming row with a
        // packet id; a RemoteException ends the loop.
        List<MessageBean> beans = new ArrayList<>();
        beans.addAll(list);
        try {
            //把消息批量标记成已读
            for (MessageBean bean : beans) {
                if (bean != null && !TextUtils.isEmpty(bean.getPacketID())) {
                    //不管消息内容是什么都标记
                    if (!bean.isFromMe() && messagerService != null) {
                        messagerService.sendDisplayedNotification(jid, bean.getPacketID(), (byte) 5);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void stopRecordingOnPause() {
        // A recorder in state 1 is stopped and marked when the screen pauses.
        if (voiceRecorder != null
                && voiceRecorder.getRecordState() == 1) {
            voiceRecorder.stopRecording();
            voiceRecorder.markRecording();
        }
    }

    private void stopRecordingIfBusy() {
        // Stops audio playback if it is running.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
    }

    private void sendFile(String filePath, String fileType, int subject) {
        // filePath is a bare name under the hidden directory for images, voice and video, a name
        // under the visible video directory for 15 to 45, and a full path for 16. Voice and video
        // whose duration reads -1 stop before anything is saved, and unlisted subjects record size
        // 0.
        String fileName = null;
        Log.d(tag, "send file to:" + jid);
        if (jid == null) {
            Log.d(tag, "send file error jid:" + jid);
        } else {
            String to = jid;
            int sendFlag = isOnline ? 0 : -2;
            MsgBodyDomain body = new MsgBodyDomain();

            List<MultimediaDomain> rootList = new ArrayList<>();
            MultimediaDomain value = new MultimediaDomain();
            value.setFilePath(filePath);
            value.setType(fileType);
            rootList.add(value);
            body.setAnnex(rootList);
            int size = 0;
            MessageBean message = new MessageBean(to, true, false, body, System.currentTimeMillis(), sendFlag);
            message.setSubject(subject);
            switch (subject) {
                case 13:
                    fileName = FileHelper.getHiddenVideoDir() + filePath;
                    if (FileHelper.getAudioDuration(fileName) != -1) {
                        message.setCurrentState((byte) 3);
                        size = FileHelper.getFileSize(fileName);
                    } else {
                        return;
                    }
                    break;
                case 11:
                case 21:
                case 31:
                case 41:
                    fileName = FileHelper.getHiddenImageDir() + filePath;
                    size = FileHelper.getFileSize(fileName);
                    break;

                case 12:
                case 22:
                case 32:
                case 42:
                    fileName = FileHelper.getHiddenVoiceDir() + filePath;
                    int duration = FileHelper.getAudioDuration(fileName);
                    if (duration != -1) {
                        size = FileHelper.getFileSize(fileName);
                        message.getBody().getAnnex().get(0).setFileDuration(String.valueOf(duration));
                        message.setCurrentState((byte) 3);
                    } else {
                        return;
                    }
                    break;

                case 16:
                    // The file name is everything after the last slash, so /x/y/report.pdf gives
                    // report.pdf; UploadTask later uploads under that name.
                    String fFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    message.getBody().getAnnex().get(0).setFileName(fFileName);
                    fileName = filePath;
                    size = FileHelper.getFileSize(fileName);
                    break;

                case 15:
                case 25:
                case 35:
                case 45:
                    fileName = FileHelper.getVisibleVideoDir() + filePath;
                    size = FileHelper.getFileSize(fileName);
            }
            message.getBody().getAnnex().get(0).setFileSize(String.valueOf(size));

            // After saving, the bean enters the pending map under its id and a socket is opened.
            // Code 262 redraws once the socket connects, and the upload starts when code 274
            // arrives for this id.
            long id = messageStore.saveMessage(message);
            if (id < 0) {
                Log.d(tag, "save IM Error");
            } else {
                //根据id保存缓存
                message.setId(id);
                messageCache.getPendingMessages().put(id, message);
                createSocket(message.getId());
                messageAdapter.addMessage(message, true, false);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(messageAdapter.getCount() - 1);
                    }
                }, 150);
            }
        }
    }

    private void createSocket(final long messageId) {
        try {
            mediaUrl = new URL(ServerEndpoints.buildUrl("/drcs/mediaupload", 5, 1));
            final int port = mediaUrl.getPort() == -1 ? 80 : mediaUrl.getPort();

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Connects off the main thread with a 60 s read timeout and keep-alive,
                        // stores the socket in the shared map under the message id and asks for a
                        // redraw with 262. Any failure, here or in building the URL, posts 261
                        // after 500 ms.
                        Socket socket = new Socket(InetAddress.getByName(mediaUrl.getHost()), port);
                        socket.setSoTimeout(60000);
                        socket.setKeepAlive(true);
                        AppConfigManager.getInstance(context).getSockets().put(messageId, socket);
                        handler.sendEmptyMessage(262);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        LogHelper.getInstance(context).info(tag, "createSocket: " + e.getMessage());

                        Message msg = handler.obtainMessage(261);
                        msg.obj = messageId;
                        handler.sendMessageDelayed(msg, 500);
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogHelper.getInstance(context).info(tag, "createSocket: " + e.getMessage());

                        Message msg = handler.obtainMessage(261);
                        msg.obj = messageId;
                        handler.sendMessageDelayed(msg, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogHelper.getInstance(context).info(tag, "createSocket: " + e.getMessage());

                        Message msg = handler.obtainMessage(261);
                        msg.obj = messageId;
                        handler.sendMessageDelayed(msg, 500);
                    }
                }
            }).start();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            LogHelper.getInstance(context).info(tag, "createSocket: " + e.getMessage());

            Message msg = handler.obtainMessage(261);
            msg.obj = messageId;
            handler.sendMessageDelayed(msg, 500);
        }
    }

    private void sendSystemNotice(long packetId, String message) {
        // The long argument becomes the item id, which sendItem uses as the alarm's msg_id; the
        // body is empty.
        MessageItem item = new MessageItem(jid, chatType, 51);
        item.setBody("");
        // The constructor gives the item its type 51; the revoked message's packet id goes out as this one's.
        item.setPacketId(message);
        item.setId(packetId);
        sendItem(item);
    }

    private void showLocationFailedDialog() {
        // Hides the overlay, sets locationCancelled so later results are ignored, and shows a
        // non-cancelable dialog 4/5 of the screen wide: a 1080 px screen gives 1080 / 5 * 4 = 864.
        if (progressContainer.isShown()) {
            progressContainer.setVisibility(View.GONE);
        }
        locationCancelled = true;
        Dialog dialog = DialogUtils.createCommonDialog(this, getString(R.string.im_alert),
                getString(R.string.im_Location_failed), getString(R.string.im_btn_ok),
                getString(R.string.im_btn_cancel), null, null);
        dialog.setCancelable(false);
        try {
            dialog.show();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = DisplayUtils.screenWidth / 5 * 4;
            dialog.getWindow().setAttributes(params);
        } catch (Exception e) {
            // Showing fails once the activity has finished
            e.printStackTrace();
        }
    }

    private void showLocationConfirmDialog() {
        if (progressContainer.isShown()) {
            progressContainer.setVisibility(View.GONE);
        }
        locationCancelled = true;
        // Same setup as the failure dialog, but the confirm button sends lastLocation.
        Dialog dialog = DialogUtils.createCommonDialog(this, getString(R.string.im_location_send),
                getString(R.string.im_confirm_location), getString(R.string.im_btn_ok),
                getString(R.string.im_btn_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendLocation();
                    }
                }, null);

        dialog.setCancelable(false);
        try {
            dialog.show();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = DisplayUtils.screenWidth / 5 * 4;
            dialog.getWindow().setAttributes(params);
        } catch (Exception e) {
            // Showing fails once the activity has finished
            e.printStackTrace();
        }
    }

    private void openChat(String to, String name, int chatType) {
        // Forwards the row kept in pendingMessageId. It becomes an outgoing message to the target
        // with flag 0 and the current time; it is then saved, and the target's screen is opened
        // with base id Long.MAX_VALUE.
        MessageBean message = messageStore.getMessage(pendingMessageId);
        message.setSendFlag(0);
        message.setSendTime(System.currentTimeMillis());
        message.setFromMe(true);
        message.setUserId(to);
        if (300 != chatType) {

            SharedPreferences sp;
            RegistrationInfo info = RegistrationStore.getInfo(this.context);
            if (info != null) {
                // Without registration info nothing is forwarded. The target's own Destruct and
                // Secret values decide the new subject.
                sp = this.getSharedPreferences(info.getUserId() + "_" + to, Context.MODE_PRIVATE);
            } else {
                return;
            }
            boolean destruct = sp.getBoolean("Destruct", false);
            boolean secret = sp.getBoolean("Secret", false);

            // Re-map the subject to the target chat's secret / self-destruct settings
            switch (message.getSubject()) {
                // Each family keeps its last digit and takes the tens digit for the target's
                // flags. A destruct image (31) sent to a peer with secret only becomes 21, and
                // sent to a plain peer becomes 11. Subjects outside these families keep their
                // value.
                case 10:
                case 20:
                case 30:
                case 40:
                    if (secret && !destruct) {
                        message.setSubject(20);
                    } else if (!secret && destruct) {
                        message.setSubject(30);
                    } else if (secret && destruct) {
                        message.setSubject(40);
                    } else {
                        message.setSubject(10);
                    }
                    break;
                case 11:
                case 21:
                case 31:
                case 41:
                    if (secret && !destruct) {
                        message.setSubject(21);
                    } else if (!secret && destruct) {
                        message.setSubject(31);
                    } else if (secret && destruct) {
                        message.setSubject(41);
                    } else {
                        message.setSubject(11);
                    }
                    break;
                case 12:
                case 22:
                case 32:
                case 42:
                    if (secret && !destruct) {
                        message.setSubject(22);
                    } else if (!secret && destruct) {
                        message.setSubject(32);
                    } else if (secret && destruct) {
                        message.setSubject(42);
                    } else {
                        message.setSubject(12);
                    }
                    break;
                case 13:
                case 23:
                case 33:
                case 43:
                    if (secret && !destruct) {
                        message.setSubject(23);
                    } else if (!secret && destruct) {
                        message.setSubject(33);
                    } else if (secret && destruct) {
                        message.setSubject(43);
                    } else {
                        message.setSubject(13);
                    }
                    break;
                case 14:
                case 24:
                case 34:
                case 44:
                    if (secret && !destruct) {
                        message.setSubject(24);
                    } else if (!secret && destruct) {
                        message.setSubject(34);
                    } else if (secret && destruct) {
                        message.setSubject(44);
                    } else {
                        message.setSubject(14);
                    }
                    break;
                case 15:
                case 25:
                case 35:
                case 45:
                    if (secret && !destruct) {
                        message.setSubject(25);
                    } else if (!secret && destruct) {
                        message.setSubject(35);
                    } else if (secret && destruct) {
                        message.setSubject(45);
                    } else {
                        message.setSubject(15);
                    }
                    break;
                case 16:
                case 26:
                case 36:
                case 46:
                    if (secret && !destruct) {
                        message.setSubject(26);
                    } else if (!secret && destruct) {
                        message.setSubject(36);
                    } else if (secret && destruct) {
                        message.setSubject(46);
                    } else {
                        message.setSubject(16);
                    }
                    break;
                case 17:
                case 27:
                case 37:
                case 47:
                    if (secret && !destruct) {
                        message.setSubject(27);
                    } else if (!secret && destruct) {
                        message.setSubject(37);
                    } else if (secret && destruct) {
                        message.setSubject(47);
                    } else {
                        message.setSubject(17);
                    }
                    break;
                case 18:
                case 28:
                case 38:
                case 48:
                    if (secret && !destruct) {
                        message.setSubject(28);
                    } else if (!secret && destruct) {
                        message.setSubject(38);
                    } else if (secret && destruct) {
                        message.setSubject(48);
                    } else {
                        message.setSubject(18);
                    }
                    break;
                default:
                    break;
            }
        }

        // The target screen opens only when saveMessage returns a positive id. Group targets (300)
        // keep the subject unchanged and open GroupChatActivity.
        if (messageStore.saveMessage(message) > 0) {
            if (300 == chatType) {
                startActivity(GroupChatActivity.createIntent(context, to, name, chatType, Long.MAX_VALUE));
            } else {
                startActivity(ChatDemoActivity.createIntent(context, to, name, chatType, Long.MAX_VALUE));
            }
        }
    }

}
