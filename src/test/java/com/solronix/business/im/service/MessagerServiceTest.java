/*
 * Exercises MessagerService end to end. setUp resets the backend, waits for the socket host to
 * load and logs both members in through LoginActivity, keeping the other member's token as its
 * XMPP password. startService creates the service, turns its binder into the AIDL interface and
 * registers a callback that appends login statuses and message states to thread-safe lists. The
 * second member is a separate Smack connection whose SASL success data is captured in
 * SESSION_KEYS. The tests poll with waitFor, which advances the main looper's clock, and tearDown
 * closes the second connection before destroying the service.
 */
package com.solronix.business.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.HttpClient;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.HttpGroupCreateReqDomain;
import com.solronix.business.domain.http.HttpGroupDissolveReqDomain;
import com.solronix.business.domain.http.HttpGroupInfoRspDomain;
import com.solronix.business.domain.http.HttpGroupJoinReqDomain;
import com.solronix.business.domain.http.HttpGroupNameChangeReqDomain;
import com.solronix.business.domain.http.HttpGroupRemoveReqDomain;
import com.solronix.business.domain.http.HttpReqBase;
import com.solronix.business.domain.LoginRequestDomain;
import com.solronix.business.im.aidl.Chat2;
import com.solronix.business.im.aidl.ChatListener;
import com.solronix.business.im.aidl.MessagerCallback;
import com.solronix.business.im.aidl.MessagerService2;
import com.solronix.business.im.domain.MessageItem;
import com.solronix.business.tools.ByteCodec;
import com.solronix.business.tools.JidUtils;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.LoginActivity;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat service as PullMessageService starts it, its binder as the chat screens use it, against
 * the backend stand-in and Prosody (stubs/prosody); the other member (13800000005) is a second XMPP
 * connection made here with Smack.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagerServiceTest {
    /**
     * ME logs in last in setUp, so RegistrationStore holds ME's registration when the service
     * starts.
     */
    private static final String ME = "13800000001", OTHER = "13800000005";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * These lists are copy-on-write so callbacks can append to them while waitFor conditions
     * iterate them.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final List<MessageItem> received = new CopyOnWriteArrayList<>();
    /**
     * The Adapter lets only onMessageReceived be overridden. Every chat the tests create shares
     * this listener, so received gathers one-to-one and room messages alike.
     */
    private final ChatListener listener = new ChatListener.Adapter() {
        @Override
        public void onMessageReceived(Chat2 chat, MessageItem item) {
            received.add(item);
        }
    };
    private ServiceController<MessagerService> controller;
    private MessagerService2 binder;
    private String otherPassword;
    private XMPPConnection other;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBackend();
        // Logins and the second connection wait until the server list has set socketHost.
        TestSupport.waitUntil(() -> ServerEndpoints.socketHost != null);
        // OTHER logs in first because each login clears the stored registration, and only ME's may
        // remain for the service. OTHER's token, with the fixed suffix appended as it stands,
        // becomes the password connect uses.
        otherPassword = login(OTHER, "Sales2222") + "|2;1;1;1;1;";
        login(ME, "Pass1234");
    }

    /** Runs the main looper, its clock going on (the service and the screens post delayed work), until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Each pass advances the looper's clock 50 ms while sleeping only 20 ms of real time, so
        // delayed posts fall due faster than wall time. The limit is 15 s of wall time and ends in
        // an assertion failure.
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        // Both may be null: other when no test connected it, and controller when a test failed
        // before starting the service or destroyed it itself.
        if (other != null) {
            other.disconnect();
        }
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Logs in through the login screen, until it moves on (its structure fetch has answered: a later
     * one, after a login elsewhere, would end the session); the XMPP token the member's session gives.
     */
    public static String login(String phone, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the registration first means the getInfo check below can only pass once this
        // login has stored its own result.
        RegistrationStore.clearInfo(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_password_username)).setText(phone);
        ((EditText) login.findViewById(R.id.et_passwd)).setText(password);
        // Cleared so that peekNextStartedActivity only sees a screen started by this click.
        shadowOf(login).clearNextStartedActivities();
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null && RegistrationStore.getInfo(app) != null);
        // Called with 0 and an empty string, unlike token below, which passes a time and the
        // service's private key.
        return RegistrationStore.getInfo(app).generateXmppToken(0, "");
    }

    /** Starts the service as PullMessageService does; the network comes up as on a device. */
    private void startService() throws Exception {
        Intent intent = new Intent(app, MessagerService.class).setAction("com.solronix.business.action.EIM_START_IM_SERVICE");
        // startCommand is given flags 0 and start id 1, as a single start from PullMessageService
        // would deliver.
        controller = Robolectric.buildService(MessagerService.class, intent).create().startCommand(0, 1);
        // asInterface wraps the IBinder from onBind, giving the test the same MessagerService2
        // calls a bound screen makes.
        binder = MessagerService2.MessagerServiceStub.asInterface(controller.get().onBind(intent));
        binder.registerCallback(recorder(statuses, states));
        // The broadcast is sent only after the callback is registered, so the login status that
        // follows it is recorded in statuses.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** A screen's callback that notes each login status and each message's state (its packet id:state) the service reports. */
    public static MessagerCallback recorder(List<Integer> statuses, List<String> states) {
        return new MessagerCallback.CallbackStub() {
            public void onRefresh() {
            }

            public void onMessageReceived(int type, int count, String from, String body, int chatType, int unread, int total) {
            }

            public void onLoginStatusChanged(int status) {
                statuses.add(status);
            }

            public void onDataChanged() {
            }

            public void onMessageStateChanged(String messageId, int reason, int messageType) {
                // Entries look like packetId:2 and are matched as whole strings by the tests.
                states.add(messageId + ":" + reason);
            }
        };
    }

    private void startAndLogin() throws Exception {
        startService();
        // Status 1 is what the tests treat as logged in, and isLoggedIn must agree with it.
        waitFor(() -> statuses.contains(1));
        assertTrue(binder.isLoggedIn());
    }

    private XMPPConnection connectOther() throws Exception {
        other = connect(OTHER, otherPassword);
        return other;
    }

    /** The chat session key each member's own session got with its SASL success, as MessagerService keeps it. */
    public static final java.util.Map<String, String> SESSION_KEYS = new java.util.concurrent.ConcurrentHashMap<>();

    /** A second member's own XMPP session (plain Smack), logged in with its XMPP password. */
    public static XMPPConnection connect(String phone, String password) throws Exception {
        // Connects to chat.example on port 5222 without TLS, the same port the seeded server list
        // gives as socketPort2.
        ConnectionConfiguration config = new ConnectionConfiguration("chat.example", 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        // The listener is added after connect but before login, so the SASL success packet is
        // caught. Its data is decoded with ByteCodec and stored as a string.
        connection.addPacketListener(p -> SESSION_KEYS.put(phone, new String(ByteCodec.decode(((SASLMechanism.Success) p).getData()))),
                p -> p instanceof SASLMechanism.Success);
        // Registering PLAIN at preference index 0 puts it first among the mechanisms Smack tries.
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        SESSION_KEYS.remove(phone); // the last session's key, which the backend may no longer know
        // Uses the same yuanmeng_ prefix as the service's own user, but with the resource test
        // instead of android.
        connection.login("yuanmeng_" + phone, password, "test");
        // a round trip: the server has taken the presence, so messages come here, not to offline storage
        ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo("chat.example");
        // Smack hands the SASL success to listeners on its own thread: wait for this session's key
        TestSupport.waitUntil(() -> SESSION_KEYS.containsKey(phone));
        return connection;
    }

    private static Message next(PacketCollector collector) {
        // Waits at most 15 s. A null result turns into an assertion failure that names the missing
        // message.
        Message message = (Message) collector.nextResult(15000);
        assertNotNull("no message arrived", message);
        return message;
    }

    private AppVersionStore store() {
        return AppVersionStore.getInstance(app, ME);
    }

    /** A text message as the chat screens send it: stored first, then handed to the session. */
    private MessageItem outgoing(String to, int chatType, String body) {
        // The tests pass chat type 0 for one-to-one and 1 for a room. The 10 given here comes back
        // as the subject of the message the other member receives.
        MessageItem item = new MessageItem(to, chatType, 10);
        item.setBody(body);
        item.setId(store().saveMessage(item, true));
        return item;
    }

    @Test
    public void serviceLogsInAndChatsOneToOneWithMessageEvents() throws Exception {
        startAndLogin();
        // The service's session is the prefixed phone at chat.example with the resource android.
        assertEquals("yuanmeng_" + ME + "@chat.example/android", controller.get().getConnection().getUser());
        assertFalse(binder.getPrivateKey().isEmpty());
        XMPPConnection b = connectOther();
        // The collector is created before sending, so the message cannot arrive before anything is
        // listening for it.
        PacketCollector atOther = b.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        MessageEventManager otherEvents = new MessageEventManager(b);

        String otherJid = JidUtils.toJid(OTHER, false);
        Chat2 chat = binder.getChatManager().createChat(otherJid, listener);
        MessageItem item = outgoing(otherJid, 0, "{\"content\":\"hello\"}");
        assertTrue(chat.sendMessage(item));
        Message atB = next(atOther);
        assertEquals("{\"content\":\"hello\"}", atB.getBody());
        assertEquals("10", atB.getSubject());
        MessageEvent request = (MessageEvent) atB.getExtension("x", "jabber:x:event");
        // Outgoing messages ask the receiver for both delivered and displayed events.
        assertTrue(request.isDelivered() && request.isDisplayed());

        // the other member reports delivered, then displayed: the sent row moves on, the screens hear
        otherEvents.sendDeliveredNotification(atB.getFrom(), atB.getPacketID());
        // The callback reports state 2 after the delivered event and 3 after the displayed event,
        // each keyed by the packet id the other member received.
        waitFor(() -> states.contains(atB.getPacketID() + ":2"));
        otherEvents.sendDisplayedNotification(atB.getFrom(), atB.getPacketID());
        waitFor(() -> states.contains(atB.getPacketID() + ":3"));

        // a message from the other member reaches the session's listener and the store
        PacketCollector notesAtOther = b.createPacketCollector(new PacketExtensionFilter("x", "jabber:x:event"));
        Message reply = new Message(atB.getFrom(), Message.Type.chat);
        reply.setSubject("10");
        reply.setBody("{\"content\":\"hi\"}");
        // The reply requests all four notifications. The service answers the delivered request on
        // its own, and the binder calls below send the other two notes.
        MessageEventManager.addNotificationsRequests(reply, true, true, true, true);
        b.sendPacket(reply);
        waitFor(() -> received.size() == 1);
        assertEquals(reply.getPacketID(), received.get(0).getPacketId());
        // Exactly one stored row for the packet id shows the incoming message was saved once.
        assertEquals(1, store().countByPacketId(reply.getPacketID()));
        // the service answers the request with "delivered" and the screens mark it read and destructed
        binder.sendDisplayedNotification(otherJid, reply.getPacketID(), (byte) 1);
        binder.sendDestructedNotification(otherJid, reply.getPacketID());
        List<String> otherNotes = new ArrayList<>();
        // Reads up to three event notes, waiting up to 5 s for each. If fewer arrive the loop
        // stops early and the list comparison fails; order matters, so delivered must come before
        // the displayed and destructed notes the screens send.
        for (Message m; otherNotes.size() < 3 && (m = (Message) notesAtOther.nextResult(5000)) != null; ) {
            MessageEvent note = (MessageEvent) m.getExtension("x", "jabber:x:event");
            otherNotes.add(note.getEventTypes().next() + ":" + note.getPacketID());
        }
        assertEquals(Arrays.asList("delivered:" + reply.getPacketID(), "displayed:" + reply.getPacketID(),
                "destructed:" + reply.getPacketID()), otherNotes);

        // the other member revokes its message: the service confirms and marks it revoked
        Message revoke = new Message(atB.getFrom(), Message.Type.chat);
        // The revoke reuses the original reply's packet id, so it refers to that message. The
        // service acts on subject 51 together with this longer list of request flags.
        revoke.setPacketID(reply.getPacketID());
        revoke.setSubject("51");
        MessageEventManager.addNotificationsRequests(revoke, false, false, false, false, false, true, true, false, false);
        b.sendPacket(revoke);
        // The service confirms with a REVOKED event to the sender, and the callback reports state
        // 25 for the revoked message.
        MessageEvent revoked = (MessageEvent) next(notesAtOther).getExtension("x", "jabber:x:event");
        assertTrue(revoked.is(MessageEvent.REVOKED));
        waitFor(() -> states.contains(reply.getPacketID() + ":25"));
    }

    private HttpBase group(HttpReqBase domain, long time) throws Exception {
        domain.reqTimestamp = "" + time;
        // The timestamp is set on the request before it is sent with the service's private key. It
        // must equal the time the token was made with, which is why both take the same value.
        return HttpClient.request(domain, binder.getPrivateKey());
    }

    private String token(long time) throws Exception {
        // The token is derived from the stored registration, the given time and the key the
        // service holds for its session.
        return RegistrationStore.getInfo(app).generateXmppToken(time, binder.getPrivateKey());
    }

    @Test
    public void groupsAreKeptByTheBackendAndChatInTheirRoom() throws Exception {
        startAndLogin();
        long time = System.currentTimeMillis();
        HttpGroupCreateReqDomain create = new HttpGroupCreateReqDomain(token(time), "Sales team",
                Collections.singletonList(ME), Collections.singletonList("13800000005"));
        create.reqTimestamp = "" + time;
        HttpGroupInfoRspDomain created = HttpClient.createGroup(create, binder.getPrivateKey());
        assertEquals(200, created.code);
        // The returned gid becomes a room JID through toJid with the group flag set.
        String roomJid = JidUtils.toJid(created.getData().getGid(), true);

        Chat2 chat = binder.getChatManager().createChat(roomJid, listener);
        assertTrue(chat.isGroupChat());
        XMPPConnection b = connectOther();
        MultiUserChat room = new MultiUserChat(b, roomJid);
        room.join(OTHER);
        assertTrue(chat.sendMessage(outgoing(roomJid, 1, "{\"content\":\"to all\"}")));
        Message atB = room.nextMessage(15000);
        // A room can deliver body-less messages, such as its subject, before the chat message, so
        // those are skipped until one with a body arrives.
        while (atB.getBody() == null) {
            atB = room.nextMessage(15000);
        }
        assertEquals("{\"content\":\"to all\"}", atB.getBody());
        Message fromB = room.createMessage();
        fromB.setSubject("10");
        fromB.setBody("{\"content\":\"from B\"}");
        room.sendMessage(fromB);
        waitFor(() -> received.size() == 1);
        // Room messages arrive from the room JID plus the sender's nickname, which is OTHER as
        // joined above.
        assertEquals(roomJid + "/" + OTHER, received.get(0).getFrom());

        // Time goes up by one before each request, so no two group requests share a timestamp or a
        // token.
        time++;
        assertEquals(200, group(new HttpGroupNameChangeReqDomain(token(time), "Sales north", created.getData().getGid()), time).code);
        // The rename is checked through the room's service-discovery identity, as seen by the
        // other member.
        assertEquals("Sales north", ServiceDiscoveryManager.getInstanceFor(b).discoverInfo(roomJid).getIdentities().next().getName());
        time++;
        assertEquals(200, group(new HttpGroupJoinReqDomain(token(time), created.getData().getGid(), new ArrayList<>(List.of("13800000002"))), time).code);
        time++;
        // The collector is created before the removal, so the unavailable presence that shows
        // OTHER leaving the room cannot be missed.
        PacketCollector out = b.createPacketCollector(packet -> packet instanceof Presence && ((Presence) packet).getType() == Presence.Type.unavailable);
        assertEquals(200, group(new HttpGroupRemoveReqDomain(token(time), created.getData().getGid(), new ArrayList<>(List.of("13800000005"))), time).code);
        assertNotNull(out.nextResult(15000));
        time++;
        assertEquals(200, group(new HttpGroupDissolveReqDomain(token(time), new ArrayList<>(List.of(created.getData().getGid()))), time).code);
        // Once the group is dissolved, discovery on the room must fail with item-not-found. Any
        // successful answer fails the test.
        try {
            ServiceDiscoveryManager.getInstanceFor(b).discoverInfo(roomJid);
            throw new AssertionError("the room outlived its group");
        } catch (XMPPException expected) {
            assertEquals("item-not-found", expected.getXMPPError().getCondition());
        }
    }

    @Test
    public void offlineMessagesArriveAfterLoginAndADroppedNetworkIsRetried() throws Exception {
        // The other member sends before ME's service exists, so the server keeps the message until
        // ME's login delivers it into the store.
        XMPPConnection b = connectOther();
        Message waiting = new Message(JidUtils.toJid(ME, false), Message.Type.chat);
        waiting.setSubject("10");
        waiting.setBody("{\"content\":\"while you were away\"}");
        b.sendPacket(waiting);

        startAndLogin();
        waitFor(() -> store().countByPacketId(waiting.getPacketID()) == 1);

        // The first connection is kept so its closing can be checked after the network drops.
        Connection first = controller.get().getConnection();
        // The extra noConnectivity set to true reports the network as lost. The service must then
        // report status 0 and close its connection.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", true));
        waitFor(() -> statuses.contains(0) && !first.isConnected());
        // Cleared so the next wait for status 1 only matches the reconnection, not the first
        // login.
        statuses.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> statuses.contains(1));
        // getConnection is read again rather than reusing first, since after a reconnection it may
        // return a different connection object.
        assertTrue(controller.get().getConnection().isAuthenticated());
    }

    @Test
    public void logoutStopsTheServiceAndClosesTheConnection() throws Exception {
        startAndLogin();
        Connection connection = controller.get().getConnection();
        // Clearing the stored registration is the logout signal, and the service must then stop
        // itself.
        RegistrationStore.clearInfo(app);
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        // The service is destroyed here and controller is set to null, so tearDown does not
        // destroy it a second time.
        controller.destroy();
        controller = null;
        assertFalse(connection.isConnected());
    }

    private String alarm() {
        // Returns the msg extra of the first alarm broadcast sent so far, or null while none has
        // been sent.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : sent) {
            if ("com.solronix.business.broadcast.alarm".equals(intent.getAction())) {
                return intent.getStringExtra("msg");
            }
        }
        return null;
    }

    @Test
    public void aTokenThatIsNotTheSessionsIsRefused() throws Exception {
        // Saving login way 2 for ME is the setting this test relies on for a refused login. The
        // service must then broadcast the alarm text shown and never log in.
        UserInfoStore.getInstance(app, ME).saveLoginWay(2);
        startService();
        waitFor(() -> alarm() != null);
        assertEquals("用户名或密码错误, 请您与管理员联系!", alarm());
        assertFalse(binder.isLoggedIn());
    }

    @Test
    public void aSessionEndedByALoginElsewhereGetsTheConflictMessage() throws Exception {
        LoginRequestDomain elsewhere = new LoginRequestDomain();
        elsewhere.username = ME;
        // Logs ME in again directly over HTTP with the MD5 of the password. This replaces the
        // session setUp created before the service starts with it.
        elsewhere.pwd = RegistrationStore.md5("Pass1234");
        elsewhere.reqTimestamp = "" + System.currentTimeMillis();
        assertEquals(200, HttpApi.login(elsewhere).code);
        startService();
        waitFor(() -> alarm() != null);
        assertFalse(binder.isLoggedIn());
        assertEquals(app.getString(R.string.top_number_message), alarm());
    }

    /** A pull (as the messages tab starts one) finds chat messages waiting for the member: its chat entry starts the chat service, which gets them. */
    @Test
    public void aPullWithChatMessagesWaitingStartsTheChatService() throws Exception {
        Message waiting = new Message(JidUtils.toJid(ME, false), Message.Type.chat);
        waiting.setBody("{\"content\":\"waiting\"}");
        connectOther().sendPacket(waiting);
        ServiceDiscoveryManager.getInstanceFor(other).discoverInfo("chat.example"); // a round trip: the server has stored it
        Application application = RuntimeEnvironment.getApplication();
        // Cleared so the next started service can only be one the pull started.
        shadowOf(application).clearStartedServices();
        Intent pull = new Intent("com.solronix.business.action.PullMessage").setPackage(app.getPackageName());
        // The pull service runs its start command once, with flags 0 and start id 1.
        Robolectric.buildService(com.solronix.business.service.PullMessageService.class, pull).create().startCommand(0, 1);
        waitFor(() -> shadowOf(application).peekNextStartedService() != null);
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(MessagerService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the intent the pull started, so the test builds and starts
        // MessagerService from that recorded intent itself.
        controller = Robolectric.buildService(MessagerService.class, started).create().startCommand(0, 1);
        // As in startService, the connectivity broadcast is what lets the service go on to fetch
        // the waiting message.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> store().countByPacketId(waiting.getPacketID()) == 1);
    }
}
