/*
 * Runs a long-lived Android service that keeps one XMPP session open for the registered user and
 * reports its state to bound clients through a remote callback list. Start intents, connectivity
 * changes, screen-on events and error callbacks all lead into startLogon, which launches a
 * LogonMonitorTask; that task connects, calls login, retries up to three times and hands its
 * result to onLoginResult, which either publishes presence or tears the connection down. After
 * login, Smack message-event listeners turn receipts, revokes and destruct events into store
 * updates and delayed handler messages. Every callback broadcast runs on the handler, while
 * loginResult, xmppConnection and logonMonitorRunning are shared with the logon task, binder
 * threads and Smack listener threads.
 */
package com.solronix.business.im.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.timestamp.TimestampProvider;
import com.solronix.business.R;
import com.solronix.business.api.HttpClient;
import com.solronix.business.api.HttpHelper;
import com.solronix.business.base.constants.ClientIdHolder;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ConfigurationUtil;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.http.HttpGetOfflineMsgRspDomain;
import com.solronix.business.im.aidl.ChatManager2;
import com.solronix.business.im.aidl.MessagerCallback;
import com.solronix.business.im.aidl.MessagerService2;
import com.solronix.business.im.chat.ChatSessionManager;
import com.solronix.business.im.listener.ChatEventHandler;
import com.solronix.business.im.media.ConferenceUtils;
import com.solronix.business.im.media.PresenceModeMapper;
import com.solronix.business.im.provider.CapsExtensionProvider;
import com.solronix.business.tools.AppUpdatePrefs;
import com.solronix.business.tools.AppUtil;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.ByteCodec;
import com.solronix.business.tools.JidUtils;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.MessageEventRequestListener;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.MessageEventProvider;
import org.jivesoftware.smackx.pubsub.provider.EventProvider;
import org.jivesoftware.smackx.pubsub.provider.ItemProvider;
import org.jivesoftware.smackx.pubsub.provider.ItemsProvider;
import org.jivesoftware.smackx.pubsub.provider.PubSubProvider;

public class MessagerService extends Service {
    private static final String TAG = "MessagerService";

    /**
     * Handler message codes, each dispatched by handleMessage below; MSG_NOTIFY and MSG_REFRESH
     * behave the same and reach only the first registered callback.
     */
    private static final int MSG_NOTIFY = 0x2;

    private static final int MSG_REFRESH = 0x3;

    private static final int MSG_RECEIVED = 0x4;

    private static final int MSG_LOGINSTATUS = 0x5;

    private static final int MSG_MSG_TIPS = 0x6;

    private static final int MSG_DELAY_MESSAGE1 = 0x7;

    private static final int MSG_XMPPLOGIN = 0x8;

    private static final int MSG_DELAY = 0xb;

    private static final int MSG_XMPP_CONFLICT = 0xd;

    private static final int MSG_STOPSERVER = 0xe;

    private static final int MSG_XMPP_LOGIN_FAILURE_DATA_UNAVAILABLE = 0xf;

    /**
     * The four receivers are created and registered together in registerReceivers from onCreate,
     * and unregistered in onDestroy.
     */
    private MessageDestructReceiver messageDestructReceiver;

    private ScreenOnReceiver screenOnReceiver;

    private RegistrationReceiver registrationReceiver;

    private ConnectivityReceiver connectivityReceiver = null;

    /**
     * Application context set in onCreate and used for store lookups, toasts and broadcasts from
     * every thread in this class.
     */
    private Context context;

    /**
     * userName and token are reloaded from RegistrationInfo just before each startLogon; the token
     * comes from generateXmppToken(0, "").
     */
    private String userName = null;

    private String token = null;

    /**
     * Built by startLogon from userName and token and passed to XMPPConnection.login; login itself
     * only checks that userName and token are non-empty.
     */
    private String loginName = null;

    private String loginPassword = null;

    /**
     * Filled from the SASL success payload when privateKeyEnabled is set, and empty until then; it
     * is also passed with offline-message requests in notifyLoginStatus.
     */
    private String privateKey = "";

    private boolean privateKeyEnabled = true;

    /**
     * Last presence code that PresenceModeMapper mapped to a non-null mode; setPresence falls back
     * to it for unmapped codes.
     */
    private int currentMode;

    /**
     * Presence code: -1 until loaded from the store, 0 means offline (startLogon and
     * onNetworkTypeChanged then start no logon), 1 is online.
     */
    private byte presence = (byte) -1;

    /**
     * 1 means logged in; 0 not logged in; -1, -2 and -99 are authentication failures reported by
     * alarm broadcast; -11 is set by the logon task when there is no network.
     */
    private int loginResult = 0;

    private XMPPConnection xmppConnection;

    private ChatManager chatManager;

    private MessageEventManager messageEventManager;

    /**
     * Every use pairs beginBroadcast with finishBroadcast on the handler thread; items are only
     * valid between the two calls.
     */
    private RemoteCallbackList<MessagerCallback> callbacks = new RemoteCallbackList<MessagerCallback>();

    /**
     * Stays null until the first successful login creates a ChatSessionManager, so getChatManager
     * returns null before that.
     */
    private ChatManager2 imManager;

    /**
     * Attached by the logon task after each fresh connect and detached whenever the connection is
     * thrown away.
     */
    private ConnectionListener connectionListener = null;

    private LogonMonitorTask logonMonitorTask;

    /**
     * Only logged; binding state does not affect the connection.
     */
    private int bindCount = 0;

    private ConnectionConfiguration connectionConfiguration;

    /**
     * -100 means no active network, so when the network returns, any type differs from it and
     * onNetworkTypeChanged runs.
     */
    private int networkType = -100;

    /**
     * Written only by ConnectivityReceiver; every logon path checks it before trying to connect.
     */
    private boolean networkAvailable = false;

    /**
     * Prevents a second logon task: set in startLogon, cleared when the task finishes or is
     * cancelled and in some connection-error paths.
     */
    private boolean logonMonitorRunning = false;

    /**
     * True once configureIm has built the configuration and connection; the logon task calls
     * configureIm only while it is false.
     */
    private boolean connectionCreated = false;

    /**
     * Read once in onCreate; while false, startLogon prepares credentials but never launches a
     * task, and the screen-on and network-change paths do not reconnect.
     */
    private boolean innerDataEnabled = true;

    /**
     * Set from the start intent and cleared after a successful login in onLoginResult.
     */
    private boolean presenceSet = false;

    /**
     * Held by LogonMonitorTask.logon across all its attempts, so two tasks never connect at the
     * same time.
     */
    private Lock lock = new ReentrantLock();

    /**
     * A Handler built without a looper binds to the thread that constructs the service, the main
     * thread, so the binder, Smack listener and task threads post here to reach callbacks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            default:
                return;
            case MSG_NOTIFY:
                // Zero registered callbacks skips the call, but finishBroadcast still runs to
                // close the broadcast opened here.
                if (callbacks.beginBroadcast() > 0) {
                    MessagerCallback callback = (MessagerCallback) callbacks.getBroadcastItem(0);
                    try {
                        callback.onRefresh();
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException", e);
                    }
                }
                callbacks.finishBroadcast();
                break;
            case MSG_REFRESH:
                if (callbacks.beginBroadcast() > 0) {
                    MessagerCallback callback = (MessagerCallback) callbacks.getBroadcastItem(0);
                    try {
                        Log.d(TAG, "MSG_REFRESH");
                        callback.onRefresh();
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException", e);
                    }
                }
                callbacks.finishBroadcast();
                break;
            // arg1 carries the special message type (0 or 111) from specialMessageListener; the
            // other arguments are fixed.
            case MSG_RECEIVED: {
                Log.d(TAG, "receive MSG_RECEIVED");
                int count = callbacks.beginBroadcast();
                Log.d(TAG, "callbacks3:" + count);
                if (count > 0) {
                    for (int i = 0; i < count; i += 1) {
                        MessagerCallback callback = (MessagerCallback) callbacks.getBroadcastItem(i);
                        try {
                            callback.onMessageReceived(msg.arg1, 0, "", "", 0, 1, 1);
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException", e);
                        }
                    }
                }
                callbacks.finishBroadcast();
                break;
            }
            case MSG_LOGINSTATUS:
                notifyLoginStatus();
                break;
            // Reloads registration and starts a logon with a fresh token; with no registration
            // nothing happens.
            case MSG_XMPPLOGIN: {
                RegistrationInfo info = RegistrationStore.getInfo(context);
                if (info != null) {
                    userName = info.getUserId();
                    token = info.generateXmppToken(0, "");
                    startLogon();
                }
                break;
            }
            case MSG_STOPSERVER:
                stopSelf();
                break;
            // Tells the UI through the alarm broadcast that the session was taken over, using the
            // top_number_message string resource.
            case MSG_XMPP_CONFLICT: {
                Intent intent = new Intent();
                intent.setAction("com.solronix.business.broadcast.alarm");
                intent.putExtra("msg", getString(R.string.top_number_message));
                context.sendBroadcast(intent);
                break;
            }
            // Posted by sendDelay one second after the call; arg1 is the value handed to
            // AppUtil.saveDelay.
            case MSG_DELAY:
                Log.d(TAG, "receive delay");
                AppUtil.saveDelay(context, msg.arg1);
                break;
            // Whatever the local names say, obj is the message id, arg1 the reason code and arg2
            // the message type, as packed by sendDelayedMessage.
            case MSG_MSG_TIPS: {
                String declinedMsgSender = (String) msg.obj;
                int inActiveChatKeyId = msg.arg1;
                int keyid = msg.arg2;
                broadcastMessage(declinedMsgSender, inActiveChatKeyId, keyid);
                break;
            }
            // Unlike MSG_NOTIFY, this reaches every registered callback; notifyDataChanged removes
            // queued copies so a burst yields one onDataChanged.
            case MSG_DELAY_MESSAGE1: {
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    MessagerCallback callback = (MessagerCallback) callbacks.getBroadcastItem(i);
                    try {
                        callback.onDataChanged();
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException", e);
                    }
                }
                callbacks.finishBroadcast();
                break;
            }
            // Posted from the start intent and the logon task when a logon is wanted but no
            // network is available.
            case MSG_XMPP_LOGIN_FAILURE_DATA_UNAVAILABLE:
                Toast.makeText(context, "当前网络异常，请检查网络！", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    /**
     * Stub methods run on binder threads, not on the handler thread, and read the shared service
     * fields directly.
     */
    private final MessagerService2.MessagerServiceStub binder = new MessagerService2.MessagerServiceStub() {
        @Override
        public ChatManager2 getChatManager() {
            return imManager;
        }

        @Override
        public void registerCallback(MessagerCallback callback) {
            // Null callbacks are ignored; RemoteCallbackList drops a registered callback on its
            // own when its process dies.
            if (callback != null) {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(MessagerCallback callback) {
            if (callback != null) {
                callbacks.unregister(callback);
            }
        }

        @Override
        public void setPresence(int presence, String status) {
            // Sends at once on the binder thread; setPresence catches and logs any send failure,
            // including one from a missing connection.
            MessagerService.this.setPresence(presence, status);
        }

        @Override
        public void refresh() {
        }

        @Override
        public void sendMessage(String message) {
        }

        @Override
        public boolean isLoggedIn() {
            // Only result 1 counts; the negative failure codes and -11 all read as not logged in.
            return loginResult == 1;
        }

        @Override
        public void sendDisplayedNotification(String to, String messageId, byte messageType) {
            // Nothing is sent or stored while disconnected; on success the message is also marked
            // displayed in the user's store.
            if (xmppConnection != null && xmppConnection.isConnected()) {
                messageEventManager.sendDisplayedNotification(to, messageId);
                AppVersionStore.getInstance(context, userName).markDisplayed(messageId, messageType);
            }
        }

        @Override
        public void sendDestructedNotification(String to, String messageId) {
            // After sending, the message's destruct duration is read from the store and recorded
            // against the peer's user name taken from the JID.
            if (xmppConnection != null && xmppConnection.isConnected()) {
                messageEventManager.sendDestructedNotification(to, messageId);
                int duration = AppVersionStore.getInstance(context, userName).getDestructDuration(messageId);
                AppVersionStore.getInstance(context, userName).updateDestructTime(JidUtils.parseUserName(to), duration);
            }
        }

        @Override
        public String getPrivateKey() {
            // Returns the empty string until a SASL success packet has been decoded in login.
            return privateKey;
        }
    };

    /**
     * Passed to ChatSessionManager in login; types 0 and 111 trigger a refresh, type 112 deletes
     * one stored message.
     */
    private ChatEventHandler specialMessageListener = new ChatEventHandler() {
        @Override
        public void onSpecialMessageReceived(int messageType, String messageContent) {
            Log.d(TAG, "onSpecialMessageReceived:" + messageType + " msgContent:" + messageContent);

            switch (messageType) {
            case 111:
            case 0:
                // The message is obtained before removeMessages, so only already queued
                // MSG_RECEIVED copies are dropped and a burst collapses to one delivery with the
                // latest type.
                Message message = handler.obtainMessage(MSG_RECEIVED);
                handler.removeMessages(MSG_RECEIVED);
                message.arg1 = messageType;
                handler.sendMessage(message);
                break;
            case 112:
                if (messageContent != null) {
                    // The id is the text before the first '|': "12345|abc" gives 12345, which is
                    // deleted before clients are told to refresh; a non-numeric prefix leaves -1
                    // and nothing happens.
                    int split = messageContent.indexOf("|");

                    long messageId = -1;
                    try {
                        messageId = Long.parseLong(messageContent.substring(0, split));
                    } catch (NumberFormatException e) {
                    }
                    if (messageId != -1) {
                        JidUtils.deleteMessages(context, new long[] {messageId });
                        handler.sendEmptyMessage(MSG_NOTIFY);
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // bindCount goes up on bind and rebind and down on unbind, and is only logged.
        this.bindCount += 1;
        Log.d(TAG, "ONBIND() " + this.bindCount);
        return this.binder;
    }

    @Override
    public void onRebind(Intent intent) {
        this.bindCount += 1;
        Log.d(TAG, "ONREBIND() " + this.bindCount);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        this.bindCount -= 1;
        Log.d(TAG, "ONUNBIND() " + this.bindCount);
        // Returning true asks the system to call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
        Log.d(TAG, "register service");
        RegistrationInfo info = RegistrationStore.getInfo(this.context);
        if (info != null) {
            this.userName = info.getUserId();
            this.presence = AppVersionStore.getInstance(this.context, this.userName).getPresence();
        }
        this.bindCount = 0;
        this.innerDataEnabled = AppUpdatePrefs.isInnerDataEnabled(this.context);
        LogHelper.log("mInnerDataEnable:" + this.innerDataEnabled);
        // The connectivity receiver registered here sets networkAvailable, which every logon path
        // below depends on.
        registerReceivers();
        Log.d(TAG, "onCreate --> Exit");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStart enter >>>");
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                // Start command from the app: with presence_set it applies an explicit presence,
                // otherwise it resumes from the stored presence.
                if ("com.solronix.business.action.EIM_START_IM_SERVICE".equals(action)) {
                    presenceSet = intent.getBooleanExtra("presence_set", false);
                    if (presenceSet) {
                        Log.d(TAG, "set presence");
                        presence = intent.getByteExtra("presence", (byte) 1);
                        String message = intent.getStringExtra("presence_status");
                        Log.d(TAG, "get current presence = " + this.presence);
                        // Presence 0 takes the user offline by dropping the connection and any
                        // running logon task instead of sending an offline presence.
                        if (presence == 0) {
                            disconnectXmpp();
                        } else if (loginResult == 1) {
                            setPresence(presence, message);
                        } else if (networkAvailable) {
                            RegistrationInfo info = RegistrationStore.getInfo(context);
                            // Without registration there is nothing to log in with, so
                            // onLoginResult(0) clears the session and reports not logged in to
                            // clients.
                            if (info == null) {
                                onLoginResult(0);
                            } else {
                                userName = info.getUserId();
                                token = info.generateXmppToken(0, "");
                                startLogon();
                            }
                        } else {
                            handler.sendEmptyMessage(MSG_XMPP_LOGIN_FAILURE_DATA_UNAVAILABLE);
                            onLoginResult(0);
                        }
                    } else {
                        // Without an explicit presence the stored one is used; only a stored 1
                        // leads to a logon, and an already logged-in service just re-sends its
                        // login status.
                        presence = AppVersionStore.getInstance(context, userName).getPresence();
                        Log.d(TAG, "mCurrentPresence:" + presence);
                        if (presence == 1) {
                            if (loginResult != 1 && networkAvailable) {
                                RegistrationInfo info = RegistrationStore.getInfo(context);
                                if (info != null) {
                                    userName = info.getUserId();
                                    token = info.generateXmppToken(0, "");
                                    startLogon();
                                } else {
                                    Message message = handler.obtainMessage(MSG_LOGINSTATUS);
                                    handler.removeMessages(MSG_LOGINSTATUS);
                                    handler.sendMessage(message);
                                }
                            } else {
                                Message message = handler.obtainMessage(MSG_LOGINSTATUS);
                                handler.removeMessages(MSG_LOGINSTATUS);
                                handler.sendMessage(message);
                            }
                        }
                    }
                } else if ("com.solronix.business.action.RESTART".equals(action)) {
                    // A restart request is ignored while offline or while a logon task is already
                    // running.
                    if (networkAvailable && !logonMonitorRunning) {
                        reconnect();
                    }
                }
            }
        } else {
            // A null intent comes from the system restarting the sticky service; the session is
            // resumed only when the stored presence is online.
            presence = AppVersionStore.getInstance(context, userName).getPresence();
            Log.d(TAG, "No intent,mSelfCurrentPresence:" + presence);
            if (presence == 1 && this.loginResult != 1 && this.networkAvailable) {
                RegistrationInfo info = RegistrationStore.getInfo(context);
                if (info != null) {
                    userName = info.getUserId();
                    token = info.generateXmppToken(0, "");
                    startLogon();
                }
            }
        }
        // The base implementation's return value decides how the service is restarted after its
        // process is killed.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnect first so no connection or logon task outlives the service; the receivers go
        // next.
        disconnectXmpp();
        // unregisterReceiver throws when a receiver is not registered; that exception is ignored
        // here.
        try {
            unregisterReceiver(this.connectivityReceiver);
            unregisterReceiver(messageDestructReceiver);
            unregisterReceiver(screenOnReceiver);
            unregisterReceiver(registrationReceiver);
        } catch (Exception ex) {
        }
        // Drops pending posts such as delayed MSG_MSG_TIPS or MSG_DELAY so none runs after the
        // service is gone.
        handler.removeCallbacksAndMessages(null);
        Log.d(TAG, "onDestroy exit");
    }

    private void registerReceivers() {
        this.connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        this.messageDestructReceiver = new MessageDestructReceiver();
        registerReceiver(this.messageDestructReceiver, new IntentFilter("com.solronix.business.action.MESSAGE_DESTRUCT"));
        screenOnReceiver = new ScreenOnReceiver();
        registerReceiver(screenOnReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
        registrationReceiver = new RegistrationReceiver();
        registerReceiver(registrationReceiver, new IntentFilter("com.solronix.business.broadcast.changed"));
    }

    /**
     * Builds the configuration, registers packet parsers, then creates the connection; manual
     * subscription mode means subscription requests are not accepted automatically.
     */
    private void configureIm() {
        Log.d(TAG, "Configure IM");
        configureConnection();
        registerProviders(ProviderManager.getInstance());
        this.xmppConnection = new XMPPConnection(this.connectionConfiguration);

        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
        connectionCreated = true;
    }

    private void disconnectXmpp() {
        Log.d(TAG, "need offline");
        // The logon task is cancelled first; connectionCreated set to false makes the next task
        // rebuild everything through configureIm.
        if (logonMonitorTask != null) {
            logonMonitorTask.cancel(true);
            logonMonitorTask = null;
        }
        if (xmppConnection != null) {
            try {
                xmppConnection.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Disconnect", e);
            }

            if (connectionListener != null) {
                xmppConnection.removeConnectionListener(connectionListener);
                connectionListener = null;
            }
            connectionCreated = false;
            xmppConnection = null;
        }
    }

    /**
     * Plain socket to the configured host and port with Smack's auto-reconnect off, since this
     * service reconnects through its own receivers and listener.
     */
    private void configureConnection() {
        this.connectionConfiguration = new ConnectionConfiguration(ServerEndpoints.socketHost,
                ServerEndpoints.socketPort2);
        this.connectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);

        this.connectionConfiguration.setDebuggerEnabled(false);
        connectionConfiguration.setSendPresence(true);
        connectionConfiguration.setRosterLoadedAtLogin(false);
        connectionConfiguration.setReconnectionAllowed(false);

        // Static settings for every Smack connection: keep-alive 720000 ms (12 minutes), packet
        // reply timeout 40000 ms (40 seconds), ping 300000 ms (5 minutes).
        SmackConfiguration.setKeepAliveInterval(720000);
        SmackConfiguration.setPacketReplyTimeout(40000);
        SmackConfiguration.setDefaultPingInterval(300000);
    }

    /**
     * Registers parsers with the process-wide ProviderManager so stanzas carrying these element
     * and namespace pairs parse into typed packets; runs before each new connection is created.
     */
    private void registerProviders(ProviderManager mProviderManager) {
        Log.d(TAG, "configure");
        mProviderManager.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
        mProviderManager.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
        mProviderManager.addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());
        mProviderManager.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());
        mProviderManager.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());
        mProviderManager.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());
        mProviderManager.addExtensionProvider("timestamp", "urn:borya:timestamp", new TimestampProvider());
        // One chat-state provider instance serves all five chat-state elements registered below.
        ChatStateExtension.Provider chatStateProvider = new ChatStateExtension.Provider();

        mProviderManager.addExtensionProvider("active", "http://jabber.org/protocol/chatstates", chatStateProvider);

        mProviderManager.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", chatStateProvider);

        mProviderManager.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", chatStateProvider);

        mProviderManager.addExtensionProvider("inactive", "http://jabber.org/protocol/chatstates", chatStateProvider);

        mProviderManager.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates", chatStateProvider);
        mProviderManager.addExtensionProvider("c", "http://jabber.org/protocol/caps", new CapsExtensionProvider());

        mProviderManager.addIQProvider("pubsub", "http://jabber.org/protocol/pubsub", new PubSubProvider());
        mProviderManager.addExtensionProvider("items", "http://jabber.org/protocol/pubsub", new ItemsProvider());
        mProviderManager.addExtensionProvider("items", "http://jabber.org/protocol/pubsub", new ItemsProvider());
        mProviderManager.addExtensionProvider("item", "http://jabber.org/protocol/pubsub", new ItemProvider());
        mProviderManager.addExtensionProvider("items", "http://jabber.org/protocol/pubsub#event", new ItemsProvider());
        mProviderManager.addExtensionProvider("item", "http://jabber.org/protocol/pubsub#event", new ItemProvider());
        mProviderManager.addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event", new EventProvider());
    }

    /**
     * Identity name and type are static settings; getInstanceFor returns null when no manager
     * exists for this connection yet, so one is created, and the features listed are announced in
     * disco replies.
     */
    private void configureServiceDiscovery() {
        ServiceDiscoveryManager.setIdentityName(ClientIdHolder.clientId);
        ServiceDiscoveryManager.setIdentityType("phone");
        ServiceDiscoveryManager discoveryManager = ServiceDiscoveryManager.getInstanceFor(xmppConnection);
        if (discoveryManager == null) {
            discoveryManager = new ServiceDiscoveryManager(xmppConnection);
        }

        discoveryManager.addFeature("http://jabber.org/protocol/disco#info");
        discoveryManager.addFeature("jabber:iq:privacy");
        discoveryManager.addFeature("http://jabber.org/protocol/caps");
        discoveryManager.addFeature("urn:xmpp:avatar:metadata");
        discoveryManager.addFeature("urn:xmpp:avatar:metadata+notify");
        discoveryManager.addFeature("urn:xmpp:avatar:data");
        discoveryManager.addFeature("http://jabber.org/protocol/nick");
        discoveryManager.addFeature("http://jabber.org/protocol/nick+notify");
    }

    // Returns 1 when logged in, 0 on failure and a negative code for authentication errors
    public int login() {
        // Needs a non-null, connected xmppConnection; it is called from the logon task while the
        // lock is held.
        int result;
        if (xmppConnection.isAuthenticated()) {
            Log.d(TAG, "mXmppConnection.isAuthenticated(),Return");
            result = 1;
        } else {
            configureServiceDiscovery();
            // The accept-all filter lets the listener see every incoming packet, but it acts only
            // on the SASL success packet, whose payload it decodes with ByteCodec into privateKey.
            xmppConnection.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    if (packet instanceof SASLMechanism.Success) {
                        SASLMechanism.Success successPacket = (SASLMechanism.Success) packet;
                        Log.i(TAG, "---Success---");
                        if (privateKeyEnabled) {
                            privateKey = new String(ByteCodec.decode(successPacket.getData()));
                        }
                    }

                }
            }, new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    return true;
                }
            });
            try {
                // Empty userName or token gives 0 without contacting the server; loginName and
                // loginPassword were derived from them in startLogon.
                if (TextUtils.isEmpty(this.userName) || TextUtils.isEmpty(this.token)) {
                    result = 0;
                } else {
                    Log.d(TAG, "XMPPLogin: " + this.loginName);
                    // Registers PLAIN at preference index 0 before authenticating.
                    SASLAuthentication.supportSASLMechanism("PLAIN", 0);
                    this.xmppConnection.login(this.loginName, this.loginPassword, ClientIdHolder.clientId);
                    // Code 500 takes the default empty status; its mode comes from
                    // PresenceModeMapper, or from currentMode when the mapper returns null.
                    setPresence(500, null);

                    // Event listeners and the chat manager are created after each successful
                    // login, bound to the current connection.
                    setupMessageEventListeners();

                    chatManager = xmppConnection.getChatManager();
                    imManager = new ChatSessionManager(chatManager, this, JidUtils.toJid(userName, false), AppVersionStore
                            .getInstance(context, userName), specialMessageListener);
                    result = 1;
                }
            } catch (XMPPException e) {
                Log.e(TAG, "Error while connecting", e);
                // Example: a message containing both "not-authorized" and "671" returns -99, while
                // one with "617" or "634" returns -2 at once; other not-authorized messages fall
                // through to the checks below.
                if (e.getMessage() != null && e.getMessage().contains("not-authorized")) {
                    Log.e(TAG, "Error for authentication error:" + e.getMessage());
                    if (e.getMessage().contains("617")) {
                        return -2;
                    }
                    if (e.getMessage().contains("634")) {
                        return -2;
                    }
                    if (e.getMessage().contains("671")) {
                        return -99;
                    }
                }
                // A "SASL authentication failed" message maps to -2, which onLoginResult reports
                // through the alarm broadcast; any other XMPP error maps to 0.
                if (e.getMessage() != null && e.getMessage().contains("SASL authentication failed")) {
                    Log.e(TAG, "Error for authentication error:" + e.getMessage());
                    result = -2;
                } else {
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Always sends an available presence; the code chooses the default status text and the mode,
     * so offline is shown by the status text and mode, not by the packet type.
     */
    private void setPresence(int presence, String status) {
        Presence presencePacket = new Presence(Presence.Type.available);
        // A caller's status text wins; without one, code 2 gives "eim_busy" and an unknown code
        // such as 500 gives "".
        if (status == null || status.length() < 1) {
            switch (presence) {
            case 1:
                status = "eim_online";
                break;
            case 0:
                status = "eim_offline";
                break;

            case 2:
                status = "eim_busy";
                break;

            case 3:
                status = "eim_away";
                break;
            case 4:
                status = "eim_dnd";
                break;

            case 5:
                status = "eim_meeting";
                break;

            default:
                status = "";
                break;
            }
        }

        presencePacket.setStatus(status);
        Presence.Mode mode = PresenceModeMapper.toPresenceMode(presence);
        Log.d(TAG, "mode:" + mode);
        // currentMode only advances on codes with a mapped mode, so an unmapped code re-sends the
        // last valid mode.
        if (mode != null) {
            presencePacket.setMode(mode);
            currentMode = presence;
        } else {
            presencePacket.setMode(PresenceModeMapper.toPresenceMode(currentMode));
        }

        presencePacket.setPriority(0);
        try {
            // Send failures, including a null or closed connection, are only logged.
            xmppConnection.sendPacket(presencePacket);
        } catch (Exception e) {
            Log.e(TAG, "Connection disconnected exception", e);
        }
    }

    private void onNetworkTypeChanged(int type) {
        // Any change of network type while logged in ends the session, because the old socket
        // belongs to the previous network.
        this.networkType = type;
        if (this.loginResult == 1) {
            onLoginResult(0);
            this.loginResult = 0; // onLoginResult设置了loginResult
        }
        // Example: Wi-Fi to mobile while online reports not logged in, then reconnects unless
        // presence is 0, inner data is off or a logon task already runs.
        if (this.presence != 0 && this.innerDataEnabled && !this.logonMonitorRunning) {
            reconnect();
        }
    }

    /**
     * With connectionCreated set, the old connection is swapped for a fresh one on the same
     * configuration; otherwise the logon task builds it through configureIm.
     */
    private void reconnect() {
        Log.d(TAG, "need online");
        if (connectionCreated) {
            if (xmppConnection != null) {
                try {
                    xmppConnection.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "Xmpp close exception", e);
                }

                if (connectionListener != null) {
                    xmppConnection.removeConnectionListener(connectionListener);
                    connectionListener = null;
                }
                xmppConnection = null;
            }
            xmppConnection = new XMPPConnection(connectionConfiguration);
        }

        // Logon always uses a newly generated token; without registration no logon starts.
        RegistrationInfo info = RegistrationStore.getInfo(context);
        if (info != null) {
            userName = info.getUserId();
            token = info.generateXmppToken(0, "");
            startLogon();
        }
    }

    /**
     * Request listeners answer what the remote side asks for; notification listeners apply
     * receipts for messages this user sent.
     */
    private void setupMessageEventListeners() {
        this.messageEventManager = new MessageEventManager(this.xmppConnection);
        this.messageEventManager.addMessageEventRequestListener(new MessageEventRequestListener() {
            @Override
            public void composingNotificationRequested(String from, String messageId,
                    MessageEventManager messageEventManager) {
                Log.d(TAG, "The message composing (" + from + ", " + messageId + ")");
            }

            @Override
            public void deliveredNotificationRequested(String participantJid, String messageId,
                    MessageEventManager messageEventManager) {
                // Delivery receipts are returned automatically for any non-empty sender.
                if (participantJid != null && participantJid.length() > 0) {
                    messageEventManager.sendDeliveredNotification(participantJid, messageId);
                }
                Log.d(TAG, "The message delivered (" + participantJid + ", " + messageId + ")");
            }

            @Override
            public void displayedNotificationRequested(String from, String messageId,
                    MessageEventManager messageEventManager) {
                // Displayed receipts are returned automatically only for conference JIDs; other
                // chats send them through the binder's sendDisplayedNotification.
                if (from != null && from.length() > 0 && ConferenceUtils.isConferenceJid(from)) {
                    messageEventManager.sendDisplayedNotification(from, messageId);
                }
                Log.d(TAG, "The message displayed (" + from + ", " + messageId + ")");
            }

            @Override
            public void offlineNotificationRequested(String from, String messageId,
                    MessageEventManager messageEventManager) {
                Log.d(TAG, "The message offline (" + from + ", " + messageId + ")");
            }

            @Override
            public void revokedNotificationRequested(String from, String messageId,
                    MessageEventManager messageEventManager) {
                // Confirms the revoke, marks the received message revoked in the store and queues
                // a reason 25 state change.
                if (from != null && from.length() > 0) {
                    messageEventManager.sendRevokedNotification(from, messageId);
                    AppVersionStore.getInstance(context, userName).revokeReceivedMessage(JidUtils.parseUserName(from), messageId);
                    sendDelayedMessage(messageId, 25, 1);
                }
                Log.d(TAG, "The message revoked (" + from + ", " + messageId + ")");
            }

            @Override
            public void receiptNotificationRequested(String messageId, String receipt, MessageEventManager manager) {

            }

            @Override
            public void sentNotificationRequested(String messageId, String receipt, MessageEventManager manager) {

            }

            @Override
            public void destructedNotificationRequested(
                    String messageId, String receipt, MessageEventManager manager) {

                Log.d(TAG, "The message destructed (" + messageId + ", " + receipt + ")");

            }

            @Override
            public void revokingNotificationRequested(String from, String messageId,
                    MessageEventManager messageEventManager) {
                Log.d(TAG, "The message revoking (" + from + ", " + messageId + ")");
            }
        });

        // Reason codes queued here: 1 sent or offline, 2 delivered, 3 displayed, 26 revoking, 27
        // revoked, 32 destructed.
        this.messageEventManager.addMessageEventNotificationListener(new MessageEventNotificationListener() {

            @Override
            public void sentNotification(String messageId, String receipt) {
                // The receipt argument is the message id; clients are told only when the store
                // reports that the state changed.
                if (AppVersionStore.getInstance(context, userName).updateMessageState(receipt, (byte) 1)) {
                    sendDelayedMessage(receipt, 1, 1);
                }
            }

            @Override
            public void offlineNotification(String from, String messageId) {
                // Unlike sent, delivered and displayed, the offline change is broadcast whether or
                // not the store row was updated.
                AppVersionStore.getInstance(context, userName).updateMessageState(messageId, (byte) 1);
                sendDelayedMessage(messageId, 1, 1);
            }

            @Override
            public void displayedNotification(String from, String messageId) {
                Log.d(TAG, "The message has been displayed (" + from + ", " + messageId + ")");
                if (AppVersionStore.getInstance(context, userName).updateMessageState(messageId, (byte) 3)) {
                    sendDelayedMessage(messageId, 3, 1);
                }
            }

            @Override
            public void composingNotification(String from, String messageId) {
                Log.d(TAG, "The message's receiver is composing a reply (" + from + ", " + messageId + ")");
            }

            @Override
            public void deliveredNotification(String from, String messageId) {
                Log.d(TAG, "The message has been delivered (" + from + ", " + messageId + ")");
                if (AppVersionStore.getInstance(context, userName).updateMessageState(messageId, (byte) 2)) {
                    sendDelayedMessage(messageId, 2, 1);
                }
            }

            @Override
            public void revokedNotification(String from, String messageId) {
                Log.d(TAG, "The message has been revoked (" + from + ", " + messageId + ")");
                AppVersionStore.getInstance(context, userName).revokeSentMessage(JidUtils.parseUserName(from), messageId);
                sendDelayedMessage(messageId, 27, 1);
            }

            @Override
            public void revokingNotification(String from, String messageId) {
                Log.d(TAG, "The message has been revoking (" + from + ", " + messageId + ")");
                AppVersionStore.getInstance(context, userName).markRevoking(JidUtils.parseUserName(from), messageId);
                sendDelayedMessage(messageId, 26, 1);
            }

            @Override
            public void cancelledNotification(String from, String messageId) {
            }

            @Override
            public void receiptNotification(String messageId, String receipt) {

            }

            @Override
            public void destructedNotification(String messageId, String receipt) {

                Log.d(TAG, "The message's receiver is destructed a reply (" + messageId + ", " + receipt + ")");
                // The first argument is used as the peer's JID and the receipt as the message id
                // whose destruct duration is recorded.
                if (messageId != null && !messageId.isEmpty()) {
                    int duration = AppVersionStore.getInstance(context, userName).getDestructDuration(receipt);

                    AppVersionStore.getInstance(context, userName).updateDestructTime(JidUtils.parseUserName(messageId), duration);
                    sendDelayedMessage(receipt, 32, 1);
                }
            }

        });
    }

    /**
     * Each call queues its own message 100 ms later with no coalescing, so every state change
     * reaches clients separately.
     */
    private void sendDelayedMessage(String messageId, int reason, int messageType) {
        Message message = this.handler.obtainMessage();
        message.what = MSG_MSG_TIPS;
        message.arg1 = reason;
        message.obj = messageId;
        message.arg2 = messageType;
        this.handler.sendMessageDelayed(message, 100L);
    }

    /**
     * A RemoteException ends the loop, so callbacks after the failing one miss this state change.
     */
    private void broadcastMessage(String messageId, int reason, int messageType) {
        int length = this.callbacks.beginBroadcast();
        if (length > 0) {
            for (int i = 0; i < length;) {
                MessagerCallback callback = this.callbacks.getBroadcastItem(i);
                try {
                    callback.onMessageStateChanged(messageId, reason, messageType);
                    i += 1;
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException", e);
                    break;
                }
            }
        }

        this.callbacks.finishBroadcast();
    }

    /**
     * Synchronized on the service, like onLoginResult, so credential building and the running-flag
     * check do not interleave.
     */
    private synchronized void startLogon() {
        if (TextUtils.isEmpty(this.userName) || TextUtils.isEmpty(this.token)) {
            Log.d(TAG, "mlogin is null or mPassword is null");

        } else {
            loginName = userName;
            // The XMPP account name carries a fixed prefix
            if (!TextUtils.isEmpty("yuanmeng")) {
                loginName = "yuanmeng_" + userName;
            }
            // Example: token "T" and auth token "A" give the password "T|A".
            loginPassword = token + "|" + HttpHelper.createAuthToken();
            if (!innerDataEnabled) {
                LogHelper.log("mInnerDataEnable1:" + innerDataEnabled);
            } else {
                Log.d(TAG, "start sLogonMonitorTask,running?" + logonMonitorRunning + "  result:" + loginResult);
                // A running task or an existing login makes this call do nothing, so repeated
                // triggers start at most one task.
                if (logonMonitorRunning || loginResult == 1) {
                    Log.d(TAG, "Logon monitor is running");
                } else {
                    logonMonitorRunning = true;
                    // Presence 0 means the user chose offline: the flag is reset and no task
                    // starts.
                    if (presence != 0) {
                        if (logonMonitorTask != null) {
                            logonMonitorTask.cancel(true);
                            logonMonitorTask = null;
                        }
                        logonMonitorTask = new LogonMonitorTask();
                        logonMonitorTask.executeTask("");
                    } else {
                        logonMonitorRunning = false;
                    }
                }
            }
        }
    }

    /**
     * Stores the result, then handles three groups: alarm-only failure codes, other non-success
     * codes that tear down, and success.
     */
    private synchronized void onLoginResult(int loginResult) {
        this.loginResult = loginResult;
        Log.d(TAG, "Login result:" + this.loginResult);
        Intent intent;
        // For -2, -1 and -99 only the alarm broadcast goes out: the connection is kept and no
        // MSG_LOGINSTATUS is posted.
        if (loginResult == -2) {
            intent = new Intent();
            intent.setAction("com.solronix.business.broadcast.alarm");
            intent.putExtra("msg",
                    "\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef, \u8bf7\u60a8\u4e0e\u7ba1\u7406\u5458\u8054\u7cfb!");
            context.sendBroadcast(intent);
        } else if (loginResult == -1) {
            intent = new Intent();
            intent.setAction("com.solronix.business.broadcast.alarm");
            intent.putExtra("msg", "\u7528\u6237\u4e0d\u5b58\u5728,\u8bf7\u68c0\u67e5\u7528\u6237\u540d\u662f\u5426\u6b63\u786e");
            context.sendBroadcast(intent);
        } else if (loginResult == -99) {
            intent = new Intent();
            intent.setAction("com.solronix.business.broadcast.alarm");
            intent.putExtra("msg", getString(R.string.top_number_message));
            context.sendBroadcast(intent);
        } else {
            // Codes such as 0 and -11 cancel the task and discard the connection, so the next
            // logon rebuilds it through configureIm.
            if (loginResult != 1) {
                Log.d(TAG, "need offline");
                if (logonMonitorTask != null) {
                    logonMonitorTask.cancel(true);
                    logonMonitorTask = null;
                }
                if (xmppConnection != null) {
                    if (connectionListener != null) {
                        xmppConnection.removeConnectionListener(connectionListener);
                        connectionListener = null;
                    }
                    try {
                        xmppConnection.disconnect();
                    } catch (Exception e) {
                        Log.e(TAG, "Disconnect", e);
                    }
                    connectionCreated = false;
                    xmppConnection = null;
                }
                ConfigurationUtil.loginStatus = ConfigurationUtil.LOGIN_STATUS.unlogin;
            } else {
                // On success the current presence is published with an empty status, which picks
                // the default text for that code.
                setPresence(presence, "");
                ConfigurationUtil.loginStatus = ConfigurationUtil.LOGIN_STATUS.login;
                presenceSet = false;
            }
            // Removing queued copies before sending means clients get one status update carrying
            // the latest loginResult.
            Message loginStatusMessage = this.handler.obtainMessage(MSG_LOGINSTATUS);
            this.handler.removeMessages(MSG_LOGINSTATUS);
            this.handler.sendMessage(loginStatusMessage);
        }
    }

    /**
     * Reports loginResult to every callback, stopping at the first failure, and after a successful
     * login starts the offline-message fetch.
     */
    private void notifyLoginStatus() {
        int status = this.loginResult;
        int count = callbacks.beginBroadcast();
        Log.d(TAG, "callbacks:" + count);
        if (count > 0) {
            for (int i = 0; i < count;) {
                MessagerCallback callback = callbacks.getBroadcastItem(i);
                try {
                    callback.onLoginStatusChanged(status);
                    i += 1;
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException", e);
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                    break;
                }
            }
        }

        if (this.loginResult == 1) {
            // Waits 10 seconds, requests offline messages, then polls every 10 seconds until the
            // server reports none left.
            new Thread() {
                @Override
                public void run() {
                    try {
                        SystemClock.sleep(10000L);

                        long timestamp = System.currentTimeMillis();
                        RegistrationInfo info = RegistrationStore.getInfo(context);

                        if (info != null) {
                            // One timestamp is reused for the token, the request and every poll,
                            // so they all belong to the same fetch.
                            String authToken = info.generateXmppToken(timestamp, privateKey);
                            JidUtils.requestOfflineMessages(context, authToken, privateKey, timestamp + "");
                            boolean hasMoreData = true;
                            while (hasMoreData) {
                                SystemClock.sleep(10000L);
                                HttpGetOfflineMsgRspDomain result = HttpClient
                                        .getOfflineMessages(authToken, privateKey, timestamp + "");
                                // Example: code 200 with num "5" polls again; num "0", a non-200
                                // code or a null result ends the loop; any exception ends the
                                // thread silently.
                                hasMoreData = result != null && result.code == 200
                                        && result.getData() != null && !"0".equals(result.getData().getNum());
                            }
                        }

                    } catch (Exception ex) {
                    }
                }
            }.start();
        }
        // The thread never touches the callback list, so closing the broadcast here is unaffected
        // by it.
        callbacks.finishBroadcast();

    }

    public XMPPConnection getConnection() {
        // May be null between a teardown and the next logon task.
        return this.xmppConnection;
    }

    public String getUserName() {
        return this.userName;
    }

    public void notifyDataChanged() {
        // Removing queued copies means a burst of calls yields a single onDataChanged broadcast.
        this.handler.removeMessages(MSG_DELAY_MESSAGE1);
        this.handler.sendEmptyMessage(MSG_DELAY_MESSAGE1);
    }

    public void sendDelay(int delay) {
        Message message = this.handler.obtainMessage(MSG_DELAY);
        Log.d(TAG, "sendDelay");
        message.arg1 = delay;
        // The value reaches AppUtil.saveDelay through the handler one second after this call.
        this.handler.sendMessageDelayed(message, 1000L);
    }

    /**
     * Runs the blocking connect and login off the caller's thread; startLogon creates one per
     * logon and the result goes to onLoginResult.
     */
    private class LogonMonitorTask extends BaseAsyncTask<String, Void, Integer> {

        protected Integer logon(String... arguments) {
            Log.d(TAG, "LogonMonitorTask");
            int result = 0;

            try {
                // The lock is held across every attempt and the pauses between them.
                lock.lock();
                result = loginResult;

                // An existing login returns 1 at once without touching the connection.
                if (result == 1) {
                    return result;
                }

                int logonCount = 0;

                // Trace: attempt 1 fails, 2-second pause; attempt 2 fails, another pause; attempt
                // 3 fails and breaks, so at most three attempts with about 4 seconds of pauses. On
                // success, continue goes to the loop test, which ends the loop.
                do {
                    logonCount++;
                    Log.d(TAG, "Try logon times:" + logonCount);
                    if (networkAvailable) {
                        // configureIm runs only while connectionCreated is false; a null
                        // connection with an existing configuration is simply recreated.
                        if (!connectionCreated) {
                            configureIm();
                        }
                        if (xmppConnection == null) {
                            xmppConnection = new XMPPConnection(connectionConfiguration);
                        }
                        try {
                            // Connects only when not yet connected and adds a new connection
                            // listener after each fresh connect.
                            if (!xmppConnection.isConnected()) {
                                xmppConnection.connect();
                                connectionListener = new XmppConnectionListener();
                                xmppConnection.addConnectionListener(connectionListener);
                            }
                            result = login();
                        } catch (Exception e) {
                            // The server saying the user is already logged in counts as success.
                            if (e.getMessage() != null && e.getMessage().equals("Already logged in to server.")) {
                                Log.w(TAG, "Login repeatly.");
                                result = 1;
                            } else {
                                Log.e(TAG, "Error while connecting", e);
                                result = 0;
                            }
                        }
                        if (result == 1) {
                            continue;
                        }
                    } else {
                        // No network ends the loop at once with -11 and posts the network toast;
                        // onLoginResult then tears down.
                        Log.w(TAG, "Network problem!");
                        handler.sendEmptyMessage(MSG_XMPP_LOGIN_FAILURE_DATA_UNAVAILABLE);
                        result = -11;
                        break;
                    }
                    try {
                        // 尝试登录3次无效后，后续不再立即尝试登录
                        if (logonCount < 3) {
                            Thread.sleep(2000L);
                            continue;
                        }
                        Log.d(TAG, "Retry too many times");
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Ignore InterruptedException!");
                        continue;
                    }
                    break;
                } while (result != 1);
            } finally {
                // Written in finally so loginResult holds the last attempt's result even if an
                // unchecked exception escapes the loop.
                loginResult = result;
                lock.unlock();
            }

            // A registration removed during the attempts turns the returned result into 0,
            // although loginResult already holds the loop's result.
            RegistrationInfo info = RegistrationStore.getInfo(context);
            if (info == null) {
                return 0;
            }
            return result;
        }

        @Override
        protected Integer doInBackground(String... arguments) {
            return this.logon(arguments);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onLogonFinished(result);
        }

        /**
         * The flag is cleared only after onLoginResult has handled the result, so a new startLogon
         * cannot begin halfway through it.
         */
        protected void onLogonFinished(Integer result) {
            onLoginResult(result);
            logonMonitorRunning = false;
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onLoginResult, so only the running flag is reset.
            logonMonitorRunning = false;
        }
    }

    /**
     * Receives close events for the current connection; Smack auto-reconnect is off, so only the
     * two close callbacks do work.
     */
    private class XmppConnectionListener implements ConnectionListener {
        @Override
        public void connectionClosed() {
            Log.w(TAG, "Connection closed!");

            // A normal close reports 0, which also drops the connection and cancels any task.
            MessagerService.this.onLoginResult(0);
        }

        @Override
        public void connectionClosedOnError(Exception ex) {
            Log.e(TAG, "ConnectionClosedError", ex);

            if (ex.getMessage() != null) {
                LogHelper.log("---connectionClosedOnError---" + ex.getMessage());
                // A stream conflict means another login took the session: the connection is
                // dropped and status 0 reported without a reconnect, then the conflict alarm is
                // posted.
                if (ex.getMessage().contains("stream:error (conflict)")) {
                    disconnectXmpp();
                    loginResult = 0;
                    Message msg = handler.obtainMessage(MSG_LOGINSTATUS);
                    handler.removeMessages(MSG_LOGINSTATUS);
                    handler.sendMessage(msg);
                    handler.sendEmptyMessage(MSG_XMPP_CONFLICT);
                } else if (ex.getMessage().contains("PLAIN: authentication already completed")) {
                    onLoginResult(-1);
                    logonMonitorRunning = false;
                } else if (ex.getMessage().contains("Socket closed")) {
                    logonMonitorRunning = false;
                } else if (ex.getMessage().contains("not-authorized-671")) {
                    onLoginResult(-99);
                    logonMonitorRunning = false;
                } else {
                    // Other errors report 0 and then log in again; onLoginResult(0) has already
                    // set connectionCreated to false, so the new task rebuilds the connection
                    // through configureIm.
                    MessagerService.this.onLoginResult(0);
                    if (xmppConnection != null) {
                        try {
                            xmppConnection.disconnect();
                        } catch (Exception e) {
                            Log.e(TAG, "Xmpp close exception", e);
                        }

                        if (connectionListener != null) {
                            xmppConnection.removeConnectionListener(connectionListener);
                            connectionListener = null;
                        }
                        xmppConnection = null;
                    }
                    xmppConnection = new XMPPConnection(connectionConfiguration);
                    RegistrationInfo info = RegistrationStore.getInfo(context);
                    if (info != null) {
                        userName = info.getUserId();
                        token = info.generateXmppToken(0, "");
                        startLogon();
                    }
                }
            }
        }

        @Override
        public void reconnectingIn(int timeout) {
            Log.e(TAG, "reconnectingIn");
        }

        @Override
        public void reconnectionFailed(Exception ex) {
            Log.e(TAG, "reconnectionFailed", ex);
        }

        @Override
        public void reconnectionSuccessful() {
            Log.d(TAG, "reconnectionSuccessful");
        }
    }

    /**
     * Keeps networkAvailable and networkType current and ends the session whenever connectivity is
     * lost.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            Log.d(TAG, "ConnectivityReceiver: onReceive() is called with " + intent);
            if (!intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                Log.d("ConnectivityReceiver", "onReceive() called with " + intent);
            } else {
                // The noConnectivity extra is set on the broadcast when the device has no network
                // at all.
                boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
                if (!noConnectivity) {
                    Log.d(MessagerService.TAG, "Data connected!");
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                            .getActiveNetworkInfo();
                    if (activeNetworkInfo != null) {
                        networkAvailable = true;
                        int type = activeNetworkInfo.getType();
                        Log.d(MessagerService.TAG, "current active network:" + activeNetworkInfo.getTypeName());
                        // Example: Wi-Fi lost sets -100; when Wi-Fi returns its type differs from
                        // -100, so onNetworkTypeChanged reconnects.
                        if (networkType != type) {
                            Log.d(MessagerService.TAG, "Network type changed!");
                            onNetworkTypeChanged(type);
                        }
                    } else {
                        // A connected broadcast with no active network is treated like a
                        // disconnect.
                        networkType = -100;
                        networkAvailable = false;
                        MessagerService.this.onLoginResult(0);
                        Log.w(MessagerService.TAG, "No network!");
                    }
                } else {
                    networkType = -100;
                    networkAvailable = false;
                    Log.d(TAG, "Data disconnected!");
                    LogHelper.log("--onLogin:1073");
                    MessagerService.this.onLoginResult(0);
                }
            }
        }
    }

    /**
     * Sends a destructed receipt to the message's sender when the app broadcasts that a message
     * was destroyed.
     */
    private class MessageDestructReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            if (TextUtils.equals(intent.getAction(), "com.solronix.business.action.MESSAGE_DESTRUCT")) {
                String from = intent.getStringExtra("FROM");
                String keyId = intent.getStringExtra("KEYID");
                if (from != null && keyId != null) {
                    if (!from.isEmpty() && !keyId.isEmpty()) {
                        // reconnect only starts a logon task, so the send below happens only when
                        // a connected connection already exists; otherwise the receipt is not
                        // sent.
                        if (xmppConnection == null) {
                            reconnect();
                        }
                        if (xmppConnection != null && xmppConnection.isConnected()) {
                            messageEventManager.sendDestructedNotification(from, keyId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Retries a failed login when the screen turns on, but only over Wi-Fi and only when no logon
     * task is running.
     */
    private class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (innerDataEnabled) {
                ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(1); // NetworkInfo.TYPE_WIFI
                if (loginResult != 1 && wifiInfo.isConnected() && !logonMonitorRunning) {
                    reconnect();
                }
            }
        }
    }

    // Logging out (or the alarm that ends the session) clears the registration: the service stops.
    private class RegistrationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posting to the handler makes stopSelf run on the main thread; onDestroy then drops
            // the connection and receivers.
            if (RegistrationStore.getInfo(MessagerService.this.context) == null) {
                handler.sendEmptyMessage(MSG_STOPSERVER);
            }
        }
    }

}
