package com.solronix.business.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.solronix.business.im.service.MessagerServiceTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.api.HttpClient;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.http.HttpGroupCreateReqDomain;
import com.solronix.business.domain.http.HttpGroupListReqDomain;
import com.solronix.business.domain.http.HttpGroupListRspDomain;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.im.aidl.MessagerService2;
import com.solronix.business.im.domain.ConversationBean;
import com.solronix.business.im.domain.GroupItem;
import com.solronix.business.im.domain.GroupMember;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.im.media.MediaPlayerHelper;
import com.solronix.business.im.service.MessagerService;
import com.solronix.business.im.service.MessagerServiceTest;
import com.solronix.business.im.ui.chatlist.ConversationListFragment;
import com.solronix.business.im.widget.keyboard.utils.KeyboardUtils;
import com.solronix.business.tools.JidUtils;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.widget.pulltorefresh.PullToRefreshSwipeMenuListView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat tab's conversations, the one-to-one and group chat screens and the emoji keyboard, after
 * logging in through the login screen, with the chat service logged in to Prosody (stubs/prosody);
 * the other member (13800000005) is a second XMPP connection made here with Smack.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    private static final String ME = "13800000001", OTHER = "13800000005";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MessagerService> service;
    private MessagerService2 binder;
    private XMPPConnection other;
    private MainTabFragmentActivity main;
    private RegistrationInfo otherInfo; // the other member's own app's registration

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBackend();
        TestSupport.waitUntil(() -> ServerEndpoints.socketHost != null);
        // the sandbox keeps static fields: each test starts with its own empty chat store, and without
        // the last test's screens (on the event bus), upload sockets and pending messages, which its store's ids keyed
        org.robolectric.util.ReflectionHelpers.setStaticField(AppVersionStore.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.solronix.business.cache.db.LocalDataStore.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        com.solronix.business.config.AppConfigManager.getInstance(app).getSockets().clear();
        com.solronix.business.im.cache.MessageCache.getInstance().getPendingMessages().clear();
        String otherPassword = MessagerServiceTest.login(OTHER, "Sales2222") + "|2;1;1;1;1;";
        otherInfo = RegistrationStore.getInfo(app);
        MessagerServiceTest.login(ME, "Pass1234");
        // the chat service as PullMessageService starts it; the screens bind to it
        Intent start = new Intent(app, MessagerService.class).setAction("com.solronix.business.action.EIM_START_IM_SERVICE");
        service = Robolectric.buildService(MessagerService.class, start).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessagerService.class), service.get().onBind(start));
        binder = MessagerService2.MessagerServiceStub.asInterface(service.get().onBind(start));
        // logged in once the service has told its screens so (a chat opened before that hears it late and resends)
        List<Integer> statuses = new java.util.concurrent.CopyOnWriteArrayList<>();
        binder.registerCallback(MessagerServiceTest.recorder(statuses, new ArrayList<>()));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> statuses.contains(1));

        other = MessagerServiceTest.connect(OTHER, otherPassword);
    }

    @After
    public void tearDown() {
        if (other != null) other.disconnect();
        if (service != null) service.destroy();
    }

    private AppVersionStore store() {
        return AppVersionStore.getInstance(app, ME);
    }

    /** A text message from the other member, as its app sends it. */
    private Message fromOther(String text) {
        return fromOther("10", "{\"content\":\"" + text + "\"}");
    }

    /** A message of this subject (10 text, 14 location, ...) and body from the other member, as its app sends it. */
    private Message fromOther(String subject, String body) {
        Message message = new Message(JidUtils.toJid(ME, false), Message.Type.chat);
        message.setSubject(subject);
        message.setBody(body);
        org.jivesoftware.smackx.MessageEventManager.addNotificationsRequests(message, true, true, true, true);
        message.getPacketID(); // made here: Smack makes a missing id on first read, the writer thread's read racing the test's
        other.sendPacket(message);
        return message;
    }

    /** The main screen the login opens, on the chat tab's conversations page. */
    private ConversationListFragment conversations() throws Exception {
        main = Robolectric.buildActivity(MainTabFragmentActivity.class).setup().get();
        main.findViewById(R.id.tab_chat).performClick();
        waitFor(() -> main.findViewById(R.id.vp_main_chat) != null);
        // the title bar's segment control turns the pager to its second page
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.vp_main_chat)).setCurrentItem(1);
        waitFor(() -> true);
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                if (page instanceof ConversationListFragment) return (ConversationListFragment) page;
            }
        }
        throw new AssertionError("no conversations page");
    }

    private static ListView list(ConversationListFragment page) {
        return ((PullToRefreshSwipeMenuListView) page.getView().findViewById(R.id.ptr_chat_list)).getRefreshableView();
    }

    /** Job 6 and 7: a received message makes a conversation with an unread count; it opens the chat, which marks it read and sends text. */
    @Test
    public void oneToOneChatFromTheConversationList() throws Exception {
        PacketCollector notes = other.createPacketCollector(new PacketExtensionFilter("x", "jabber:x:event"));
        PacketCollector chats = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        Message hello = fromOther("hello");
        waitFor(() -> store().countByPacketId(hello.getPacketID()) == 1);

        ConversationListFragment page = conversations();
        ListView list = list(page);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = conversationRow(list, OTHER);
        ConversationBean conversation = (ConversationBean) list.getAdapter().getItem(row);
        assertEquals(1, conversation.getUnread());
        shadowOf(main).clearNextStartedActivities();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatDemoActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<ChatDemoActivity> controller = Robolectric.buildActivity(ChatDemoActivity.class, open).setup();
        ChatDemoActivity chat = controller.get();
        ListView messages = chat.findViewById(R.id.lv_chat);
        waitFor(() -> messages.getAdapter().getCount() > 0);
        int shown = messages.getAdapter().getCount(); // the class's other tests may have chatted with this member
        // the unread message gets its read mark (displayed), not a destructed note
        waitFor(() -> {
            Message m = (Message) notes.pollResult();
            return m != null && ((MessageEvent) m.getExtension("x", "jabber:x:event")).isDisplayed();
        });

        EditText input = chat.findViewById(R.id.et_chat);
        input.setText("hi there");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("10", sentContaining(chats, "hi there").getSubject());
        waitFor(() -> messages.getAdapter().getCount() == shown + 1);

        // a draft is kept when the screen closes
        input.setText("unfinished");
        controller.pause().stop().destroy();
        assertEquals("unfinished", store().getDraft(OTHER));
    }

    /** Job 6: a conversation's swipe menu pins it to the top, then deletes it with its messages. */
    @Test
    public void conversationSwipeMenuPinsAndDeletes() throws Exception {
        Message hello = fromOther("pin me");
        waitFor(() -> store().countByPacketId(hello.getPacketID()) == 1);
        ListView list = list(conversations());
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        swipeMenuOf(list, OTHER).getChildAt(0).performClick(); // 置顶
        assertTrue(store().queryContactConversations(200).stream().anyMatch(c -> OTHER.equals(c.getUserId()) && c.isTop()));
        swipeMenuOf(list, OTHER).getChildAt(1).performClick(); // 删除
        assertTrue(store().queryContactConversations(200).stream().noneMatch(c -> OTHER.equals(c.getUserId())));
        assertEquals(0, store().countByPacketId(hello.getPacketID()));
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            assertTrue(!OTHER.equals(((ConversationBean) list.getAdapter().getItem(i)).getUserId()));
        }
    }

    /** The list position of this member's conversation. */
    private static int conversationRow(ListView list, String userId) {
        int row = list.getHeaderViewsCount();
        while (!userId.equals(((ConversationBean) list.getAdapter().getItem(row)).getUserId())) row++;
        return row;
    }

    /** The swipe menu's buttons in the conversation row of this member. */
    private static android.view.ViewGroup swipeMenuOf(ListView list, String userId) {
        android.view.ViewGroup view = (android.view.ViewGroup) list.getAdapter().getView(conversationRow(list, userId), null, list);
        return (android.view.ViewGroup) view.getChildAt(1);
    }

    public static StaffContact contact(String phone, String name) {
        StaffContact c = new StaffContact();
        c.setStaffNo(phone);
        c.setStaffName(name);
        return c;
    }

    /** A group started from the conversations page with two contacts picked; the group chat's intent. */
    private Intent startGroup() throws Exception {
        ConversationListFragment page = conversations();
        shadowOf(main).clearNextStartedActivities();
        page.handleIncomingIntent(new Intent().putExtra("json", new ArrayList<>(List.of(contact(OTHER, "陈晨"), contact("13800000002", "李娜")))));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Job 7: a group started from the conversations page (two contacts picked) chats in its room. */
    @Test
    public void groupStartedFromConversationsChatsInItsRoom() throws Exception {
        Intent open = startGroup();
        assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("陈晨,李娜", open.getStringExtra("userName"));

        MultiUserChat room = new MultiUserChat(other, JidUtils.toJid(open.getStringExtra("userId"), true));
        room.join(OTHER);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        ListView messages = chat.findViewById(R.id.lv_chat);
        sendText(chat, "to all");
        Message atOther;
        do {
            atOther = room.nextMessage(15000);
            assertNotNull(atOther);
        } while (atOther.getBody() == null);
        assertTrue(atOther.getBody(), atOther.getBody().contains("to all"));

        Message reply = room.createMessage();
        reply.setSubject("10");
        reply.setBody("{\"content\":\"from chen\"}");
        room.sendMessage(reply);
        waitFor(() -> messages.getAdapter().getCount() == 2);
    }

    /** Job 7: the group's owner renames it, adds and removes a member, and dissolves it from its profile screen. */
    @Test
    public void groupProfileRenamesAddsRemovesAndDissolves() throws Exception {
        Intent open = startGroup();
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        chat.findViewById(R.id.img_btn_title_info).performClick();
        Intent settings = shadowOf(chat).getNextStartedActivity();
        String gid = settings.getStringExtra("gid");
        GroupProfileActivity profile = Robolectric.buildActivity(GroupProfileActivity.class, settings).setup().get();
        waitFor(() -> true);

        assertShown(profile.findViewById(R.id.iv_arrow)); // the owner's rename row
        tap(profile, profile.findViewById(R.id.tv_group_name_value));
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent renameIntent = shadowOf(profile).getNextStartedActivity();
        UpdateGroupNameActivity rename = Robolectric.buildActivity(UpdateGroupNameActivity.class, renameIntent).setup().get();
        waitFor(() -> true);
        ((EditText) rename.findViewById(R.id.et_group_name)).setText("销售组");
        rename.findViewById(R.id.btn_title_info).performClick();
        waitFor(rename::isFinishing);
        assertEquals("销售组", store().getGroup(gid).getName());
        shadowOf(profile).receiveResult(renameIntent, android.app.Activity.RESULT_OK, shadowOf(rename).getResultIntent());
        assertEquals("销售组", ((android.widget.TextView) profile.findViewById(R.id.tv_group_name_value)).getText().toString());

        android.widget.GridView grid = profile.findViewById(R.id.gv_group_members);
        int count = grid.getAdapter().getCount(); // members and the add and delete cells
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop()); // laid across in columns
        grid.performItemClick(null, count - 2, count - 2);
        Intent pick = shadowOf(profile).getNextStartedActivity();
        shadowOf(profile).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().putExtra("json", new ArrayList<>(List.of(contact("13800000003", "王强")))));
        waitFor(() -> grid.getAdapter().getCount() == count + 1);
        assertEquals(count - 1, store().getGroupMembers(gid).size());

        grid.performItemClick(null, count, count); // delete mode, then the member added
        waitFor(() -> grid.getChildAt(0).findViewById(R.id.iv_flag).isShown());
        assertShown(grid.getChildAt(0).findViewById(R.id.iv_flag));
        grid.performItemClick(null, count - 2, count - 2);
        waitFor(() -> grid.getAdapter().getCount() == count);
        assertEquals(count - 2, store().getGroupMembers(gid).size());

        closeGroup(profile);
        waitFor(profile::isFinishing);
        assertEquals(null, store().getGroup(gid));
    }

    /** An icon that the screen shows: a picture, not 0 px. */
    private static void assertShown(android.view.View icon) {
        assertTrue(icon.isShown() && icon.getHeight() > 0 && ((android.widget.ImageView) icon).getDrawable() != null);
    }

    /** A tap at the middle of the view as it stands on the screen, handed on by the window's layout: one below the screen reaches nothing. */
    private static void tap(android.app.Activity activity, android.view.View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
            activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle(); // in a scrolling page the click is posted
    }

    /** The user scrolls the group profile down to its button (解散群聊 or 退出群聊), taps it and confirms in its dialog, titled 提示. */
    private static void closeGroup(GroupProfileActivity profile) {
        ((android.widget.ScrollView) profile.findViewById(R.id.gv_group_members).getParent().getParent()).fullScroll(android.view.View.FOCUS_DOWN);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(profile, profile.findViewById(R.id.btn_close_group));
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("提示", ((android.widget.TextView) confirm.findViewById(R.id.tv_name)).getText().toString()); // nothing is done before 确定
        confirm.findViewById(R.id.btn_ok).performClick();
    }

    /** Job 7: a member leaves, from its profile screen, a group that the other member made. */
    @Test
    public void memberLeavesAGroupTheOtherMemberOwns() throws Exception {
        // the other member's app creates the group as the conversations page does, with its own registration and chat key
        RegistrationInfo mine = RegistrationStore.getInfo(app);
        String key = MessagerServiceTest.SESSION_KEYS.get(OTHER);
        long time = System.currentTimeMillis();
        HttpGroupCreateReqDomain create = new HttpGroupCreateReqDomain(otherInfo.generateXmppToken(time, key), "周会", List.of(OTHER), List.of(ME, "13800000002"));
        create.reqTimestamp = "" + time;
        RegistrationStore.setCachedInfo(otherInfo); // its answer's time is the other member's
        String gid = HttpClient.createGroup(create, key).getData().getGid();
        RegistrationStore.setCachedInfo(mine);
        // the app has no call that brings in another member's group (its group notices are dropped): kept here as its creator keeps it
        GroupItem group = new GroupItem(gid, "周会", OTHER, time);
        GroupMember owner = new GroupMember();
        owner.gid = gid;
        owner.uid = OTHER;
        group.setGroupMembers(new ArrayList<>(List.of(owner)));
        store().saveGroup(group);

        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, GroupChatActivity.createIntent(app, gid, "周会", 300, Long.MAX_VALUE)).setup().get();
        chat.findViewById(R.id.img_btn_title_info).performClick();
        GroupProfileActivity profile = Robolectric.buildActivity(GroupProfileActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        waitFor(() -> true);
        android.widget.Button leave = profile.findViewById(R.id.btn_close_group);
        assertEquals(app.getString(R.string.group_leave), leave.getText().toString());
        closeGroup(profile);
        waitFor(profile::isFinishing);
        assertEquals(null, store().getGroup(gid));
        time = System.currentTimeMillis();
        HttpGroupListRspDomain groups = (HttpGroupListRspDomain) HttpClient.request(
                new HttpGroupListReqDomain(mine.generateXmppToken(time, binder.getPrivateKey()), "" + time), binder.getPrivateKey());
        assertEquals(200, groups.code);
        assertTrue(groups.getData().stream().noneMatch(g -> g.getGid().equals(gid)));
    }

    /** Job 7: in the group chat a voice from the room is fetched, a picked picture and a voice message go to the room; a picture from the room is shown, a voice message saved. */
    @Test
    public void groupChatSendsPictureAndVoiceToTheRoomAndShowsOneReceived() throws Exception {
        Intent open = startGroup();
        MultiUserChat room = new MultiUserChat(other, JidUtils.toJid(open.getStringExtra("userId"), true));
        room.join(OTHER);
        PacketCollector atRoom = other.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
        Robolectric.buildActivity(GroupChatActivity.class, open).setup().pause().stop().destroy(); // joins the room
        Message voice = room.createMessage(); // while the chat is closed: its row fetches the file
        voice.setSubject("12");
        voice.setBody(annexBody("hello.amr", "#!AMR\n".getBytes(), 2));
        room.sendMessage(voice);
        waitFor(() -> store().countByPacketId(voice.getPacketID()) == 1);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        MessageBean heard = shown(chat.findViewById(R.id.lv_chat), voice);
        waitFor(() -> heard.getBody().getAnnex().get(0).getFilePath() != null);
        pickPicture(chat);
        Message picture = sentWith(atRoom, "11");
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(annexUrl(picture)).openConnection()).getResponseCode());

        ListView messages = chat.findViewById(R.id.lv_chat);
        int shown = messages.getAdapter().getCount();
        Message back = room.createMessage();
        back.setSubject("11");
        back.setBody(picture.getBody());
        room.sendMessage(back);
        waitFor(() -> messages.getAdapter().getCount() > shown && loadedImage(messages.getChildAt(messages.getChildCount() - 1)));

        holdTalkButton(chat);
        assertTrue(annexUrl(sentWith(atRoom, "12")).endsWith(".amr"));
        // the voice message sent is saved from its row's menu
        waitFor(() -> firstOf(messages.getChildAt(messages.getChildCount() - 1), com.solronix.business.im.widget.AudioMsgContentView.class) != null);
        firstOf(messages.getChildAt(messages.getChildCount() - 1), com.solronix.business.im.widget.AudioMsgContentView.class).performLongClick();
        ((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(R.id.tv_im_save).performClick();
        String toast = ((android.widget.TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()).getText().toString();
        assertTrue(toast, toast.startsWith("语音已保存到"));
    }

    /** The long-press menus of a sent text, a picture and a received text have words on every entry shown; a picture's details show its size's caption; 删除, confirmed, deletes. */
    @Test
    public void longPressMenusHaveWordsAndDeleteOnConfirmation() throws Exception {
        PacketCollector chats = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        ChatDemoActivity chat = openChat();
        ListView messages = chat.findViewById(R.id.lv_chat);
        sendText(chat, "menu me");
        MessageBean mine = (MessageBean) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1);
        pickPicture(chat);
        sentWith(chats, "11");
        MessageBean picture = (MessageBean) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1);
        MessageBean theirs = received(messages, "10", "{\"content\":\"menu you\"}");
        android.app.Dialog menu = null;
        for (MessageBean m : List.of(mine, picture, theirs)) {
            rowOf(messages, m, m == picture ? android.widget.ImageView.class : android.widget.TextView.class).performLongClick();
            menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertWorded(menu.findViewById(R.id.tv_im_copy));
            if (m == picture) {
                menu.findViewById(R.id.tv_im_detail).performClick();
                assertEquals("大小：", ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.sizetag)).getText().toString());
            }
        }
        menu.findViewById(R.id.tv_im_delete).performClick();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertWorded(confirm.findViewById(R.id.btn_ok));
        confirm.findViewById(R.id.btn_ok).performClick();
        assertEquals(0, store().countByPacketId(theirs.getPacketID()));
    }

    /** Every text (entry, button) shown beside this view has words. */
    private static void assertWorded(android.view.View view) {
        android.view.ViewGroup group = (android.view.ViewGroup) view.getParent();
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View v = group.getChildAt(i);
            if (v instanceof android.widget.TextView && v.getVisibility() == android.view.View.VISIBLE) assertTrue(((android.widget.TextView) v).length() > 0);
        }
    }

    /** Job 7: a picked picture is uploaded and reaches the other member; one received is downloaded and shown. */
    @Test
    public void pictureIsUploadedSentAndOneReceivedIsShown() throws Exception {
        PacketCollector chats = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        ChatDemoActivity chat = openChat();
        pickPicture(chat);
        Message sent = sentWith(chats, "11");
        java.net.HttpURLConnection get = (java.net.HttpURLConnection) new java.net.URL(annexUrl(sent)).openConnection();
        assertEquals(200, get.getResponseCode());
        assertTrue(get.getInputStream().readAllBytes().length > 0);

        // the other member sends the picture back: it is stored and its row loads it from the backend
        ListView messages = chat.findViewById(R.id.lv_chat);
        int shown = messages.getAdapter().getCount();
        Message back = fromOther("11", sent.getBody());
        waitFor(() -> messages.getAdapter().getCount() > shown);
        assertEquals(1, store().countByPacketId(back.getPacketID()));
        waitFor(() -> loadedImage(messages.getChildAt(messages.getChildCount() - 1)));
    }

    /** Job 7: a voice message held on the talk button for over a second is recorded, uploaded and sent. */
    @Test
    public void voiceMessageIsRecordedUploadedAndSent() throws Exception {
        PacketCollector chats = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        ChatDemoActivity chat = openChat();
        holdTalkButton(chat);
        String url = annexUrl(sentWith(chats, "12"));
        assertTrue(url, url.endsWith(".amr"));
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());
    }

    /** Job 7: self-destructing messages, turned on in the chat's settings, go out with the self-destruct subject; one received opens on its info screen. */
    @Test
    public void selfDestructingMessagesAreTurnedOnInTheChatSettings() throws Exception {
        ChatDemoActivity chat = chatSendingWith(1, "30"); // 阅后即焚

        // one received opens, when tapped, on its own screen
        ListView messages = chat.findViewById(R.id.lv_chat);
        MessageBean once = received(messages, "30", "{\"content\":\"read once\"}");
        Intent info = tapped(chat, rowOf(messages, once, com.solronix.business.im.widget.SecretMsgContentView.class));
        assertEquals(MessageInfoActivity.class.getName(), info.getComponent().getClassName());
        MessageInfoActivity screen = Robolectric.buildActivity(MessageInfoActivity.class, info).setup().get();
        assertEquals("read once", ((android.widget.TextView) screen.findViewById(R.id.mtv_tv)).getText().toString());
    }

    /** A chat with a full page of history, cleared in its settings, stays open when its empty list rests at the top. */
    @Test
    public void clearedChatRestsAtTheTop() throws Exception {
        Message last = null;
        for (int i = 0; i < 15; i++) last = fromOther("line " + i);
        Message lastSent = last;
        waitFor(() -> store().countByPacketId(lastSent.getPacketID()) == 1);
        ChatDemoActivity chat = openChat();
        ListView messages = chat.findViewById(R.id.lv_chat);
        assertEquals(15, messages.getAdapter().getCount());
        changeSettings(chat, 2); // 清空聊天记录
        assertEquals(0, messages.getAdapter().getCount());
        shadowOf(android.os.Looper.getMainLooper()).idle(); // laid out again: the empty list's top row is its first
        assertEquals(0, messages.getFirstVisiblePosition());
        java.lang.reflect.Field scroll = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
        scroll.setAccessible(true);
        ((android.widget.AbsListView.OnScrollListener) scroll.get(messages))
                .onScrollStateChanged(messages, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(0, messages.getAdapter().getCount());
    }

    /** The one-to-one chat with the other member, opened as the conversation list opens it. */
    private ChatDemoActivity openChat() {
        return Robolectric.buildActivity(ChatDemoActivity.class,
                ChatDemoActivity.createIntent(app, OTHER, "陈晨", 200, Long.MAX_VALUE)).setup().get();
    }

    /** Types a text into a chat screen's input and sends it. */
    private static void sendText(android.app.Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_chat)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    /** Opens the chat's settings from its title bar, taps the entry at index (0 secret, 1 self-destructing, 2 clear) and hands the result back. */
    private static void changeSettings(ChatDemoActivity chat, int index) throws Exception {
        shadowOf(chat).clearNextStartedActivities();
        chat.findViewById(R.id.img_btn_title_info).performClick();
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent open = shadowOf(chat).getNextStartedActivity();
        ChatSettingsActivity settings = Robolectric.buildActivity(ChatSettingsActivity.class, open).setup().get();
        android.view.ViewGroup options = (android.view.ViewGroup) ((android.view.ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        options.getChildAt(index).performClick();
        shadowOf(chat).receiveResult(open, android.app.Activity.RESULT_OK, shadowOf(settings).getResultIntent());
    }

    /** The one-to-one chat with its settings' option turned on (0 secret, 1 self-destructing); a text typed in it goes out with this subject. */
    private ChatDemoActivity chatSendingWith(int option, String subject) throws Exception {
        PacketCollector chats = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        ChatDemoActivity chat = openChat();
        changeSettings(chat, option);
        sendText(chat, "option " + option);
        assertTrue(sentWith(chats, subject).getBody().contains("option " + option));
        return chat;
    }

    /** Job 7: a received voice is downloaded and plays when its row is tapped, a self-destructing one on its own screen; a received picture opens in the photo viewer. */
    @Test
    public void receivedVoicePlaysAndPictureOpensInThePhotoViewer() throws Exception {
        String voice = annexBody("hello.amr", "#!AMR\n".getBytes(), 2);
        Message first = fromOther("12", voice); // before the chat opens: the chat service stores it
        waitFor(() -> store().countByPacketId(first.getPacketID()) == 1);
        ChatDemoActivity chat = openChat();
        ListView messages = chat.findViewById(R.id.lv_chat);
        MessageBean heard = shown(messages, first);
        waitFor(() -> heard.getBody().getAnnex().get(0).getFilePath() != null); // its row fetches it
        playable(heard);
        com.solronix.business.im.widget.AudioMsgContentView row =
                (com.solronix.business.im.widget.AudioMsgContentView) rowOf(messages, heard, com.solronix.business.im.widget.AudioMsgContentView.class);
        row.performClick();
        assertTrue(row.isPlaying());
        assertEquals(heard.getId(), MediaPlayerHelper.getInstance().getCurrentId());

        MessageBean burning = playable(received(messages, "32", voice));
        Intent open = tapped(chat, rowOf(messages, burning, com.solronix.business.im.widget.SecretMsgContentView.class));
        VoiceInfoActivity screen = Robolectric.buildActivity(VoiceInfoActivity.class, open).setup().get();
        assertTrue(MediaPlayerHelper.getInstance().isPlaying());
        assertEquals(burning.getId(), MediaPlayerHelper.getInstance().getCurrentId());
        screen.finish(); // it destructs when closed
        assertEquals(0, store().countByPacketId(burning.getPacketID()));

        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        MessageBean seen = received(messages, "11", annexBody("red.png", png.toByteArray(), 1));
        PhotoViewer viewer = Robolectric.buildActivity(PhotoViewer.class,
                tapped(chat, rowOf(messages, seen, android.widget.ImageView.class))).setup().get();
        android.widget.ImageView picture = viewer.findViewById(R.id.iv_photoview_container);
        waitFor(() -> picture.getDrawable() != null);
    }

    /** Job 7: secret messages, turned on in the chat's settings, go out as secret; a received one opens behind the login password. */
    @Test
    public void secretMessagesOpenBehindTheLoginPassword() throws Exception {
        ChatDemoActivity chat = chatSendingWith(0, "20"); // 私密消息

        // a shared page sent as a secret message opens on the non-text info screen
        ListView messages = chat.findViewById(R.id.lv_chat);
        MessageBean shared = received(messages, "28", "{\"title\":\"活动\",\"content\":\"a shared page\"}");
        rowOf(messages, shared, com.solronix.business.im.widget.SecretMsgContentView.class).performClick();
        android.app.Dialog lock = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        EditText password = lock.findViewById(R.id.et_lock);
        password.setText("wrong");
        lock.findViewById(R.id.lock_ok).performClick();
        assertEquals(null, shadowOf(chat).getNextStartedActivity());
        password.setText("Pass1234");
        lock.findViewById(R.id.lock_ok).performClick();
        Intent info = shadowOf(chat).getNextStartedActivity();
        OtherMessageInfoActivity screen = Robolectric.buildActivity(OtherMessageInfoActivity.class, info).setup().get();
        assertEquals("a shared page", ((android.widget.TextView) screen.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("活动", ((android.widget.TextView) screen.findViewById(R.id.tv_item_bus_msg_title)).getText().toString());
    }

    /** A file uploaded to the media server as the chat screens upload one (type 1 picture, 2 voice); a message body naming it. */
    private String annexBody(String name, byte[] data, int type) throws Exception {
        java.io.File file = new java.io.File(app.getFilesDir(), name);
        java.nio.file.Files.write(file.toPath(), data);
        long time = System.currentTimeMillis();
        com.solronix.business.im.http.domain.HttpUploadFileRespDomain up = com.solronix.business.im.http.HttpUploader.upload(
                new com.solronix.business.im.domain.upload.FilePart(name, file, "FileData", null),
                com.solronix.business.tools.registration.RegistrationStore.getInfo(app).generateToken(time), type, null, 0, "" + time);
        return "{\"annex\":[{\"fileUrl\":\"" + up.getData().getFileUrl() + "\",\"fileDuration\":\"3\"}]}";
    }

    /** The other member sends this; the chat screen lists it (voice once downloaded). */
    private MessageBean received(ListView messages, String subject, String body) throws Exception {
        return shown(messages, fromOther(subject, body));
    }

    private static MessageBean shown(ListView messages, Message message) throws Exception {
        MessageBean[] shown = new MessageBean[1];
        waitFor(() -> {
            for (int i = 0; i < messages.getAdapter().getCount(); i++) {
                MessageBean bean = (MessageBean) messages.getAdapter().getItem(i);
                if (message.getPacketID().equals(bean.getPacketID())) shown[0] = bean;
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /** Robolectric's player knows the downloaded voice file (3 s). */
    private static MessageBean playable(MessageBean voice) {
        String path = com.solronix.business.im.media.FileHelper.getHiddenVoiceDir() + voice.getBody().getAnnex().get(0).getFilePath();
        assertTrue(path, new java.io.File(path).length() > 0);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(path),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        return voice;
    }

    /** The content view of this type in the message's row (received or sent), once the list shows it. */
    private static android.view.View rowOf(ListView messages, MessageBean message, Class<?> type) throws Exception {
        android.view.View[] found = new android.view.View[1];
        waitFor(() -> {
            android.view.View row = row(messages, message);
            found[0] = row == null ? null : firstOf(row.findViewById(message.isFromMe() ? R.id.item_chat_send_content : R.id.item_chat_receive_content), type);
            return found[0] != null;
        });
        return found[0];
    }

    /** The list's row that shows the message; null while it is off the screen, the list being turned to it. */
    private static android.view.View row(ListView messages, MessageBean message) {
        int index = ((com.solronix.business.im.adapter.ChatAdapter) messages.getAdapter()).getMessages().indexOf(message);
        int at = index - messages.getFirstVisiblePosition();
        if (at >= 0 && at < messages.getChildCount()) return messages.getChildAt(at);
        if (index >= 0) messages.setSelection(index);
        return null;
    }

    /** The screen the view opens when tapped. */
    private static Intent tapped(ChatDemoActivity chat, android.view.View view) {
        shadowOf(chat).clearNextStartedActivities();
        view.performClick();
        return shadowOf(chat).getNextStartedActivity();
    }

    private static android.view.View firstOf(android.view.View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = firstOf(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks a picture with the chat's picture tile, the picker handing back a small red PNG. */
    private void pickPicture(android.app.Activity chat) throws Exception {
        java.io.File picked = new java.io.File(app.getFilesDir(), "picked.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.RED);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).clearNextStartedActivities();
        chat.findViewById(R.id.btn_multimedia).performClick();
        android.widget.GridView operations = chat.findViewById(R.id.gv_operation);
        operations.getAdapter().getView(0, null, operations).performClick(); // 图片
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().putExtra("data", new ArrayList<>(List.of(picked.getPath()))));
    }

    /** Holds the chat's talk button for over a second: a voice message is recorded. */
    private static void holdTalkButton(android.app.Activity chat) throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the recorder needs it
        chat.findViewById(R.id.btn_voice_or_text).performClick();
        android.view.View talk = chat.findViewById(R.id.iv_recording);
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(1100);
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1100, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The address of a media message's first attachment. */
    private static String annexUrl(Message message) {
        return com.google.gson.JsonParser.parseString(message.getBody()).getAsJsonObject()
                .getAsJsonArray("annex").get(0).getAsJsonObject().get("fileUrl").getAsString();
    }

    /** The next message the other member gets with this subject, the main looper running meanwhile (uploads post to it). */
    private static Message sentWith(PacketCollector chats, String subject) throws Exception {
        Message[] sent = new Message[1];
        waitFor(() -> {
            Message m = (Message) chats.pollResult();
            if (m != null && subject.equals(m.getSubject())) sent[0] = m;
            return sent[0] != null;
        });
        return sent[0];
    }

    /** The next message the other member gets with this text (messages still unsent from the class's other tests may go out first). */
    private static Message sentContaining(PacketCollector chats, String text) {
        Message sent;
        do {
            sent = (Message) chats.nextResult(15000);
            assertNotNull(sent);
        } while (!sent.getBody().contains(text));
        return sent;
    }

    /** Whether the row's picture view shows a picture loaded (not the app's placeholder resource). */
    private static boolean loadedImage(android.view.View view) {
        if (view instanceof android.widget.ImageView) {
            android.graphics.drawable.Drawable d = ((android.widget.ImageView) view).getDrawable();
            // the picture's view is made in code (no id); the avatar has its own
            if (view.getId() == android.view.View.NO_ID && d != null && shadowOf(d).getCreatedFromResId() <= 0) return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (loadedImage(((android.view.ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** The dialog the location operation ends in (the multimedia grid's 位置), with its message. */
    private static android.app.Dialog locate(ChatDemoActivity chat, String message) throws Exception {
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.GridView operations = chat.findViewById(R.id.gv_operation);
        operations.getAdapter().getView(1, null, operations).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != before);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(message, ((android.widget.TextView) dialog.findViewById(R.id.tv_info)).getText().toString());
        return dialog;
    }

    /** Job 7: with no position known, locating fails; then the position LocationManager knows is sent as a location; a received one opens the map when tapped. */
    @Test
    public void locationIsSentAndOneReceivedOpensTheMap() throws Exception {
        PacketCollector chats = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        ChatDemoActivity chat = openChat();
        chat.findViewById(R.id.btn_multimedia).performClick();
        locate(chat, app.getString(R.string.im_Location_failed)).findViewById(R.id.btn_ok).performClick();

        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.915);
        fix.setLongitude(116.404);
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        locate(chat, "确定发送当前位置？").findViewById(R.id.btn_ok).performClick();
        assertTrue(sentWith(chats, "14").getBody().contains("\"39.915,116.404, \""));

        ListView messages = chat.findViewById(R.id.lv_chat);
        int shown = messages.getAdapter().getCount();
        fromOther("14", "{\"content\":\"31.23,121.47,人民广场\"}");
        ArrayList<android.view.View> rows = new ArrayList<>();
        waitFor(() -> {
            if (messages.getAdapter().getCount() > shown) messages.getChildAt(messages.getChildCount() - 1).findViewsWithText(rows, "人民广场", android.view.View.FIND_VIEWS_WITH_TEXT);
            return !rows.isEmpty();
        });
        shadowOf(chat).clearNextStartedActivities();
        rows.get(0).performClick();
        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString(), map.getDataString().contains("location=31.23,121.47"));
    }

    /** Job 8: the keyboard's first use imports the emoji set; an emoji is inserted as an image and sent as its code. */
    @Test
    public void emojiKeyboardInsertsAndSendsEmojiCodes() throws Exception {
        PacketCollector chats = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        Intent open = ChatDemoActivity.createIntent(app, OTHER, "陈晨", 200, Long.MAX_VALUE);
        Robolectric.buildActivity(ChatDemoActivity.class, open).setup().pause().stop().destroy();
        waitFor(() -> KeyboardUtils.isInitDb(app));

        ChatDemoActivity chat = Robolectric.buildActivity(ChatDemoActivity.class, open).setup().get();
        chat.findViewById(R.id.btn_face).performClick();
        waitFor(() -> firstOf(chat.findViewById(R.id.view_epv), android.widget.GridView.class) != null);
        android.widget.GridView grid = (android.widget.GridView) firstOf(chat.findViewById(R.id.view_epv), android.widget.GridView.class);
        assertEquals(21, grid.getAdapter().getCount());
        grid.getAdapter().getView(0, null, grid).performClick();
        EditText input = chat.findViewById(R.id.et_chat);
        assertEquals("[微笑]", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), android.text.style.ImageSpan.class).length);

        chat.findViewById(R.id.btn_send).performClick();
        sentContaining(chats, "[微笑]");
    }

    /** A text sent in the open chat, revoked from its long-press menu, goes out as that message's revoke; the other member's answer marks it revoked. */
    @Test
    public void textSentInTheOpenChatIsRevoked() throws Exception {
        PacketCollector chats = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        ChatDemoActivity chat = openChat();
        sendText(chat, "revoke me");
        Message sent = sentContaining(chats, "revoke me");
        org.jivesoftware.smackx.MessageEventManager events = new org.jivesoftware.smackx.MessageEventManager(other);
        events.sendDeliveredNotification(sent.getFrom(), sent.getPacketID()); // the row can be revoked once delivered
        ListView messages = chat.findViewById(R.id.lv_chat);
        rowOf(messages, shown(messages, sent), android.widget.TextView.class).performLongClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_im_revoke).performClick(); // 撤回
        Message revoke = sentWith(chats, "51");
        assertEquals(sent.getPacketID(), revoke.getPacketID());
        events.sendRevokedNotification(revoke.getFrom(), revoke.getPacketID());
        waitFor(() -> store().getMessageByPacketId(sent.getPacketID()).getSendFlag() == 27);
    }

    /** A self-destructing message received while its chat is open, read on its screen, is told destructed to its sender. */
    @Test
    public void selfDestructingMessageReadInTheOpenChatIsToldDestructed() throws Exception {
        PacketCollector notes = other.createPacketCollector(new PacketExtensionFilter("x", "jabber:x:event"));
        ChatDemoActivity chat = openChat();
        ListView messages = chat.findViewById(R.id.lv_chat);
        MessageBean once = received(messages, "30", "{\"content\":\"burn after reading\"}");
        Robolectric.buildActivity(MessageInfoActivity.class,
                tapped(chat, rowOf(messages, once, com.solronix.business.im.widget.SecretMsgContentView.class))).setup().get().finish();
        waitFor(() -> {
            Message m = (Message) notes.pollResult();
            MessageEvent note = m == null ? null : (MessageEvent) m.getExtension("x", "jabber:x:event");
            return note != null && note.is(MessageEvent.DESTRUCTED) && once.getPacketID().equals(note.getPacketID());
        });
    }

    /** Hands the chat service the starts the app asked for, as Android resolves them (Robolectric only records them). */
    private void deliverChatServiceStarts() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            android.content.pm.ResolveInfo to = app.getPackageManager().resolveService(started, 0);
            if (to != null && MessagerService.class.getName().equals(to.serviceInfo.name)) service.withIntent(started).startCommand(0, 2);
        }
    }

    /** Logging out from the more tab takes the chat offline through the chat service's own action (presence 0). */
    @Test
    public void logoutTakesTheChatOfflineThroughTheService() throws Exception {
        conversations();
        main.findViewById(R.id.tab_more).performClick();
        waitFor(() -> main.findViewById(R.id.more_exit) != null);
        main.findViewById(R.id.more_exit).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> RegistrationStore.getInfo(app) == null);
        deliverChatServiceStarts();
        assertEquals(null, service.get().getConnection());
    }

    /** Texts unanswered by their deadline are marked failed and the chat service restarts its connection (its RESTART action); one is resent from 重发 in its long-press menu, one by a touch on its row's icon where it shows, each taking the place of its failed row: the chat reopened from the conversations page shows each once, delivered, and sends neither again. */
    @Test
    public void aSendTimeoutRestartsTheChatConnection() throws Exception {
        PacketCollector chats = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        ChatDemoActivity chat = openChat();
        sendText(chat, "no answer");
        sendText(chat, "late report");
        ListView messages = chat.findViewById(R.id.lv_chat);
        MessageBean unanswered = (MessageBean) messages.getAdapter().getItem(messages.getAdapter().getCount() - 2);
        MessageBean late = (MessageBean) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1);
        org.jivesoftware.smack.Connection first = service.get().getConnection();
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.solronix.business.action.timeout".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) alarms.fireAlarm(alarm);
        }
        waitFor(() -> unanswered.getSendFlag() == -1 && late.getSendFlag() == -1);
        sentContaining(chats, "no answer"); // the first sends, gone out unanswered
        sentContaining(chats, "late report");

        rowOf(messages, unanswered, android.widget.TextView.class).performLongClick();
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.tv_im_resend).performClick();
        assertFalse(menu.isShowing());
        Message again = sentContaining(chats, "no answer");
        waitFor(() -> row(messages, late).findViewById(R.id.item_chat_send_alter).getVisibility() == android.view.View.VISIBLE);
        android.view.View resend = row(messages, late).findViewById(R.id.item_chat_send_alter);
        assertShown(resend);
        tap(chat, resend);
        Message lateAgain = sentContaining(chats, "late report");
        org.jivesoftware.smackx.MessageEventManager events = new org.jivesoftware.smackx.MessageEventManager(other);
        events.sendDeliveredNotification(again.getFrom(), again.getPacketID());
        events.sendDeliveredNotification(lateAgain.getFrom(), lateAgain.getPacketID());
        for (MessageBean resent : List.of(unanswered, late)) {
            waitFor(() -> "已送达".contentEquals(((android.widget.TextView) row(messages, resent).findViewById(R.id.item_chat_send_stute)).getText()));
        }

        deliverChatServiceStarts();
        waitFor(() -> binder.isLoggedIn() && service.get().getConnection() != first);

        ListView list = list(conversations());
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        int row = conversationRow(list, OTHER);
        shadowOf(main).clearNextStartedActivities();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ChatDemoActivity reopened = Robolectric.buildActivity(ChatDemoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        List<MessageBean> shown = ((com.solronix.business.im.adapter.ChatAdapter) ((ListView) reopened.findViewById(R.id.lv_chat)).getAdapter()).getMessages();
        for (String text : List.of("no answer", "late report")) {
            assertEquals(text, List.of(2), shown.stream().filter(m -> text.equals(m.getBody().getContent())).map(MessageBean::getSendFlag).collect(java.util.stream.Collectors.toList()));
        }
        for (Message sent; (sent = (Message) chats.nextResult(2000)) != null; ) {
            assertFalse(sent.getBody(), sent.getBody().contains("no answer") || sent.getBody().contains("late report"));
        }
    }
}
