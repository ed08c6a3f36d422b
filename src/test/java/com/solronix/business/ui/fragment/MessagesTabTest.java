/*
 * Drives the app's messaging features end to end under Robolectric. Each test logs in through the
 * real login screen against a local HTTP backend, then works the message tab, message lists,
 * forwarding, department notices and contacts screens by clicks and touches. It checks results in
 * the local store, in recorded intents and in the backend's /test state. Robolectric only records
 * started services and activities, so helpers build them from the recorded intents and run them,
 * and settle, waitUntil and the packet collectors do the waiting for background work. The chat
 * helpers must run in order, chatWithOtherMember, then forwardBusinessMessage, then
 * assertForwardedArrives, because they share the chatService, chatBinder and forwarded fields.
 */
package com.solronix.business.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.http.HttpGetMsgRespParamDomain;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.msg.MsgSummaryItemDomain;
import com.solronix.business.im.domain.GroupItem;
import com.solronix.business.im.domain.GroupMember;
import com.solronix.business.im.media.FileHelper;
import com.solronix.business.im.ui.ChatDemoActivity;
import com.solronix.business.im.ui.ChatScreensTest;
import com.solronix.business.im.ui.ContactsDiscussActivity;
import com.solronix.business.im.ui.GroupChatActivity;
import com.solronix.business.im.service.MessagerService;
import com.solronix.business.im.aidl.MessagerService2;
import com.solronix.business.im.ui.chatlist.ConversationListFragment;
import com.solronix.business.tools.JidUtils;
import com.solronix.business.im.service.MessagerServiceTest;
import com.solronix.business.service.BingdingUCIDService;
import com.solronix.business.service.PullMessageService;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.ui.activity.AnnexDownloadActivity;
import com.solronix.business.ui.activity.BusinessMsgActivity;
import com.solronix.business.ui.activity.ContactsSearchActivity;
import com.solronix.business.ui.activity.LoginActivity;
import com.solronix.business.ui.activity.PickWorkContactActivity;
import com.solronix.business.ui.activity.ShareContactsActivity;
import com.solronix.business.ui.activity.SystemMsgActivity;
import com.solronix.business.ui.activity.WorkContactActivity;
import com.solronix.business.ui.activity.WorkContactParticularsActivity;
import com.solronix.business.ui.activity.WorkContactPartnerActivity;
import com.solronix.business.ui.activity.WorkContactSuperPartnerActivity;
import com.solronix.business.web.CommonWebActivity;
import com.solronix.business.web.DepartmentNoticeWebActivity;
import com.solronix.business.web.js.JSInterface;
import com.solronix.business.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.solronix.business.widget.pulltorefresh.PullToRefreshListView;
import com.solronix.business.widget.pulltorefresh.PullToRefreshSwipeMenuListView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.Map;

/**
 * The messages tab's jobs against the backend stand-in (stubs/backend/src/backend/MsgApi.java),
 * after logging in through the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {
    /**
     * The one application context every store call, broadcast and shadow lookup in the class goes
     * through, so what the app records on it can be read back here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test and leaves the same starting point each time: a freshly reset
     * backend, the member logged in through the real screen, and no message summaries or groups
     * left in the store.
     */
    @Before
    public void setUp() throws Exception {
        // The backend is reset first, so the login below and every later count start from its
        // seeded data rather than from what an earlier test posted.
        TestSupport.resetBackend();
        // Blocks until ServerEndpoints.socketHost has been filled in, so the login and everything
        // after it run with that value set.
        TestSupport.waitUntil(() -> ServerEndpoints.socketHost != null);
        // Clearing the stored registration makes the getInfo check at the end of setUp prove that
        // this login wrote it, not an earlier test.
        RegistrationStore.clearInfo(app);
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be filled in and clicked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_password_username)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_passwd)).setText("Pass1234");
        // The click only starts the login; the work it kicks off finishes later, which is why the
        // next line polls.
        login.findViewById(R.id.btn_login).performClick();
        // Both conditions are needed: the next screen being recorded shows the login finished, and
        // non-null registration info shows it was stored.
        TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null && RegistrationStore.getInfo(app) != null);
        // The keys come from a map built before the loop, so deleting entries from the store does
        // not disturb the iteration; an empty store simply skips the loop.
        for (String type : unreadByType().keySet()) {   // the store outlives a test within the class
            AppVersionStore.getInstance(app).deleteByMsgType(app, type);
        }
        // Groups saved by an earlier test would show up in the picker and the discussion list, so
        // every stored group is removed too.
        for (GroupItem group : AppVersionStore.getInstance(app).getGroupItems()) {
            AppVersionStore.getInstance(app).deleteGroup(group);
        }
    }

    /**
     * Maps each message type in the store's summary list to its unread count. An empty store gives
     * an empty map, and a type that was deleted reads back as null from get(); if the same type
     * appeared twice, the later entry would win.
     */
    private Map<String, Integer> unreadByType() {
        Map<String, Integer> unread = new HashMap<>();
        List<MsgSummaryItemDomain> list = AppVersionStore.getInstance(app).getMsgSummaryList();
        for (MsgSummaryItemDomain item : list) unread.put(item.getMsgType(), item.getUnread());
        return unread;
    }

    /**
     * Sends one raw HTTP request to the test backend and returns the whole response body decoded
     * as UTF-8. The request is sent when the output stream is written or, for bodyless calls, when
     * the input stream is read; an error status makes getInputStream throw, which fails the
     * calling test.
     */
    private static String backend(String method, String path, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(TestSupport.BACKEND + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            // setDoOutput has to come before getOutputStream, or the connection refuses to hand
            // out a stream for the body.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Job 2: the push service's broadcasts: a client id is bound, a control command is run and answered. */
    @Test
    public void pushBroadcastsBindTheClientAndRunControlCommands() throws Exception {
        // The broadcast is pinned to the app's own package so only its receiver gets it; the
        // extras carry the action code and the client id the receiver is expected to bind.
        Intent clientId = new Intent("com.igexin.sdk.action.solronix").setPackage(app.getPackageName())
                .putExtra("action", 10002).putExtra("clientid", "cid-0042");
        app.sendBroadcast(clientId);
        // Idling the main looper delivers the queued broadcast to the receiver before the test
        // looks for what it started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The receiver only asked for a service; Robolectric records the intent without running
        // it, so the test builds the service itself on the next line.
        Intent bind = shadowOf(app).getNextStartedService();
        assertEquals(BingdingUCIDService.class.getName(), bind.getComponent().getClassName());
        Robolectric.buildService(BingdingUCIDService.class, bind).create().startCommand(0, 1);
        // Binding is asynchronous, so the test polls until the store marks the member's binding
        // status as "1".
        TestSupport.waitUntil(() -> "1".equals(AppVersionStore.getInstance(app).getBindingStatus("13800000001")));
        assertTrue(backend("GET", "/test/msg/state", null).contains("\"13800000001\":\"cid-0042\""));

        // Both members log in before any command is queued, with this screen's member logging in
        // last.
        MessagerServiceTest.login("13800000002", "Agent5678");   // another member, logged in, with a command of his own
        MessagerServiceTest.login("13800000001", "Pass1234");
        // The three commands are queued in this order and the backend numbers them across members,
        // so the other member's command is C1, this member's LOG_WORK is C2 and its DATA_LOCK is
        // C3. The assertions below rely on that numbering.
        backend("POST", "/test/msg/control", "{\"phone\":\"13800000002\",\"op\":\"LOG_WORK\",\"operator\":\"admin\"}");
        backend("POST", "/test/msg/control", "{\"phone\":\"13800000001\",\"op\":\"LOG_WORK\",\"operator\":\"admin\"}");
        backend("POST", "/test/msg/control", "{\"phone\":\"13800000001\",\"op\":\"DATA_LOCK\",\"operator\":\"admin\"}");
        // A payload of type "2" asks the app to fetch and run the member's next control command.
        // The payload goes as UTF-8 bytes, the form the receiver reads here.
        Intent command = new Intent("com.igexin.sdk.action.solronix").setPackage(app.getPackageName())
                .putExtra("action", 10001).putExtra("payload", "{\"type\":\"2\",\"uid\":\"13800000001\"}".getBytes("UTF-8"));
        app.sendBroadcast(command);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Running the command and posting its result both happen in the background, so the test
        // waits for a result to appear in the backend state.
        TestSupport.waitUntil(() -> backend("GET", "/test/msg/state", null).contains("\"result\""));
        String state = backend("GET", "/test/msg/state", null);
        // The first command handed to this member is C2, its oldest. The empty target shows
        // LOG_WORK was answered without one.
        assertTrue(state, state.contains("\"result\":{\"op\":\"LOG_WORK\",\"target\":\"\",\"msgId\":\"C2\""));
        assertTrue(state, state.contains("\"msgId\":\"C1\"}"));   // the other member's, not handed out
        // The same broadcast sent again must yield C3, so commands come out one per request in the
        // order they were queued.
        app.sendBroadcast(command);   // the next one, with no other call between
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TestSupport.waitUntil(() -> backend("GET", "/test/msg/state", null).contains("\"result\":{\"op\":\"DATA_LOCK\""));

        // A message payload starts the pull.
        app.sendBroadcast(new Intent(command).putExtra("payload", "{\"type\":\"1\",\"uid\":\"13800000001\",\"id\":\"0\"}".getBytes("UTF-8")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only the recording of the started pull is checked here; running the pull itself is
        // covered by the next test.
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> "com.solronix.business.action.PullMessage".equals(i.getAction())));
    }

    /** Job 2: the pull service (as the tab starts it) pulls and fetches the member's messages once. */
    @Test
    public void pullServiceFetchesNewMessagesIntoTheStore() throws Exception {
        // The same extras the app puts on its pull intents: start from message id "0" with message
        // type "1". pullIntoStore uses them too.
        Intent pull = new Intent("com.solronix.business.action.PullMessage").setPackage(app.getPackageName())
                .putExtra("MSG_ID", "0").putExtra("MSG_TYPE", "1");
        Robolectric.buildService(PullMessageService.class, pull).create().startCommand(0, 1);
        // The pull stores messages in the background; two summary types means both seeded kinds
        // have arrived.
        TestSupport.waitUntil(() -> unreadByType().size() == 2);
        // The seed gives this member one message of type "100" and two of type "200", so the
        // unread counts read 1 and 2.
        assertEquals(Integer.valueOf(1), unreadByType().get("100"));
        assertEquals(Integer.valueOf(2), unreadByType().get("200"));
        // The pull announces it has finished through this broadcast, which Robolectric keeps in
        // its list of sent broadcasts.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.solronix.yuanmeng.action.refreshComplete".equals(i.getAction())));
        // A second pull finds nothing new: delivered messages are not handed out again.
        Robolectric.buildService(PullMessageService.class, pull).create().startCommand(0, 2);
        Thread.sleep(500);
        // The count must still be 2 after the second pull has had time to run.
        assertEquals(Integer.valueOf(2), unreadByType().get("200"));
    }

    /**
     * Set by openTab and read by later lines that check which activities the main screen started.
     */
    private MainTabFragmentActivity main;

    /** The main screen the login opens, with the tab clicked; the tab's page. */
    private <T extends Fragment> T openTab(int tabId, Class<T> page) {
        // Each call builds a new main screen and overwrites main, so started-activity checks must
        // use the screen of the latest openTab.
        main = Robolectric.buildActivity(MainTabFragmentActivity.class).setup().get();
        main.findViewById(tabId).performClick();
        settle();
        // Only the activity's top-level fragments are searched; a page nested inside a tab has to
        // be found through that tab's child fragment manager, as the group test does.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) return page.cast(f);
        }
        // Fails the test at once with the page type's name when the click did not show the
        // expected page.
        throw new AssertionError("no " + page.getSimpleName());
    }

    /** Runs the pull services the app started (Robolectric only records them). */
    private void runStartedPulls() {
        Intent started;
        // getNextStartedService removes each intent it returns, so the loop empties the queue, and
        // a later call only sees services started after this one. Intents with other actions are
        // dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if ("com.solronix.business.action.PullMessage".equals(started.getAction())) {
                // Each recorded pull gets its own service instance, started with start id 1.
                Robolectric.buildService(PullMessageService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /**
     * The type argument only says what to wait for; the pull itself always uses the same extras,
     * so one pull can bring in several types.
     */
    private void pullIntoStore(String type) throws Exception {
        Intent pull = new Intent("com.solronix.business.action.PullMessage").setPackage(app.getPackageName())
                .putExtra("MSG_ID", "0").putExtra("MSG_TYPE", "1");
        Robolectric.buildService(PullMessageService.class, pull).create().startCommand(0, 1);
        // Returns once the awaited type has a summary entry; a type the backend never sends would
        // keep waitUntil polling.
        TestSupport.waitUntil(() -> unreadByType().containsKey(type));
    }

    private static void settle() {
        // Runs the main-looper tasks that fall due within the next 300 ms of Robolectric's clock
        // and moves that clock on, so short delayed posts run too, not only tasks that are already
        // due.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** A finger pulling the list down from its top. */
    private static void pullDown(android.view.View view) {
        // Event times start at the current uptime, so the gesture looks recent to the view.
        long t = android.os.SystemClock.uptimeMillis();
        // Twelve events: a DOWN at y=20, ten MOVEs, and an UP at y=20+11*60=680, 20 ms apart. The
        // finger drags 660 px straight down at x=50, far enough to start a refresh.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 50, 20 + i * 60, 0));
        }
    }

    private static Dialog longPress(ListView list, int position, int id) {
        // A fresh row is built from the adapter with no recycled view, and the long click goes to
        // the child with the given id, so a row need not be laid out on screen. The dialog the
        // long click opens is then returned.
        list.getAdapter().getView(position, null, list).findViewById(id).performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Job 1: the summary list by type with unread counts; a tap opens the type's list; swipe delete. */
    @Test
    public void messagesTabListsSummariesOpensListsAndSwipeDeletes() throws Exception {
        // Opening the tab starts pulls that Robolectric only records; the next line runs them so
        // the summary list can fill.
        MsgFragment tab = openTab(R.id.tab_msg, MsgFragment.class);
        runStartedPulls();
        ListView list = ((PullToRefreshSwipeMenuListView) tab.getView().findViewById(R.id.ptr_fragment_msg)).getRefreshableView();
        // Each round settles the main looper first, so the adapter's update from the background
        // pull can be applied before the count is read.
        TestSupport.waitUntil(() -> {
            settle();
            return list.getAdapter() != null && list.getAdapter().getCount() == 2;
        });
        // The two summary rows come in no fixed order, so the row of type "100" is looked up and
        // the other index follows: with "100" at 0, system is 0 and business is 1.
        int system = "100".equals(((MsgSummaryItemDomain) list.getAdapter().getItem(0)).getMsgType()) ? 0 : 1;
        int business = 1 - system;
        assertEquals(2, ((MsgSummaryItemDomain) list.getAdapter().getItem(business)).getUnread());

        // Clearing the recorded activities makes the next getNextStartedActivity return what the
        // row click started.
        shadowOf(main).clearNextStartedActivities();
        list.performItemClick(list.getAdapter().getView(system, null, list), system, system);
        assertEquals(SystemMsgActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(list.getAdapter().getView(business, null, list), business, business);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BusinessMsgActivity.class.getName(), open.getComponent().getClassName());
        // The business list screen is told which type to show through the msgType extra.
        assertEquals("200", open.getStringExtra("msgType"));

        // The row's swipe menu: its one item deletes the type.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(business, null, list);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        // The delete takes the row out of the adapter at once and removes the type from the store,
        // so its unread entry reads null.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(null, unreadByType().get("200"));
    }

    /** Job 3: a message list: pin, copy, forward to a picked contact, delete. */
    @Test
    public void systemMessageListPinsCopiesForwardsAndDeletes() throws Exception {
        // Waiting for type "200" also brings in type "100", because a single pull fetches both.
        pullIntoStore("200");
        Activity business = Robolectric.buildActivity(BusinessMsgActivity.class,
                new Intent(app, BusinessMsgActivity.class).putExtra("msgType", "200")).setup().get();
        // Lists on these screens count one row beyond the messages, so the two business messages
        // give 1 + 2 and messages start at position 1.
        assertEquals(1 + 2, ((PullToRefreshListView) business.findViewById(R.id.lv_msg)).getRefreshableView().getAdapter().getCount());

        SystemMsgActivity screen = Robolectric.buildActivity(SystemMsgActivity.class,
                new Intent(app, SystemMsgActivity.class).putExtra("msgType", "100")).setup().get();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_msg)).getRefreshableView();
        // The system type holds one message, at position 1.
        assertEquals(1 + 1, list.getAdapter().getCount());
        // no link: the card shows (title, content), only the "check" link is hidden
        View card = list.getChildAt(1).findViewById(R.id.ll_item_sys_msg_content);
        assertTrue(card.isShown() && !card.findViewById(R.id.fl_msg_check_container).isShown());
        assertEquals("系统维护通知", ((TextView) card.findViewById(R.id.tv_item_sys_msg_title)).getText().toString());

        // Each action below opens a new long-press dialog, because a choice made in the dialog
        // closes it.
        longPress(list, 1, R.id.ll_item_sys_msg_content).findViewById(R.id.tv_dialog_msg_up).performClick();
        // The store keeps the pinned state, so it is read from the store rather than from the
        // screen.
        assertTrue(AppVersionStore.getInstance(app).getMsgList("100").get(0).isSticky());

        longPress(list, 1, R.id.ll_item_sys_msg_content).findViewById(R.id.tv_dialog_msg_copy).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getText().toString().contains("系统将于本周六凌晨2点维护"));

        shadowOf(screen).clearNextStartedActivities();
        longPress(list, 1, R.id.ll_item_sys_msg_content).findViewById(R.id.tv_dialog_msg_forward).performClick();
        // Forwarding starts the contact picker for a result, which Robolectric records together
        // with its request code.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PickWorkContactActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(256, pick.requestCode);

        longPress(list, 1, R.id.ll_item_sys_msg_content).findViewById(R.id.tv_dialog_msg_del).performClick();
        assertEquals(0, AppVersionStore.getInstance(app).getMsgList("100").size());
        // After the delete the store is empty and only the extra row is left in the list.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Job 3: pull to refresh brings a new message into the list; it goes out by SMS, its link and its annex open. */
    @Test
    public void messageListRefreshesSendsBySmsAndOpensLinkAndAnnex() throws Exception {
        SystemMsgActivity screen = Robolectric.buildActivity(SystemMsgActivity.class,
                new Intent(app, SystemMsgActivity.class).putExtra("msgType", "100")).setup().get();
        PullToRefreshListView pull = screen.findViewById(R.id.lv_msg);
        ListView list = pull.getRefreshableView();
        // setUp emptied the store and nothing was pulled, so only the extra row is there.
        assertEquals(1, list.getAdapter().getCount());
        String link = TestSupport.BACKEND + "/omc/info/help.html";
        // Queues a new type "100" message for the member with a link and one text annex whose
        // content is checked after the download.
        backend("POST", "/test/msg/send", "{\"to\":\"13800000001\",\"msgType\":\"100\",\"title\":\"新版上线\",\"content\":\"今晚上线。\","
                + "\"redirectUrl\":\"" + link + "\",\"annex\":[{\"fileName\":\"升级说明.txt\",\"text\":\"先备份数据。\"}]}");
        pullDown(pull);
        // The drag alone must put the list into its refreshing state before any pull runs.
        assertTrue(pull.isRefreshing());
        // The refresh started pulls that Robolectric only recorded; they run here, and the wait
        // below lasts until they have landed and the refresh has ended.
        runStartedPulls();
        TestSupport.waitUntil(() -> {
            settle();
            return list.getAdapter().getCount() == 1 + 2 && !pull.isRefreshing();   // with the seed's message
        });
        // The seeded message and the new one come in no fixed order, so the row is found by title:
        // the new message at position 1 gives row 1, otherwise row 2.
        int row = "新版上线".equals(((HttpGetMsgRespParamDomain) list.getAdapter().getItem(1)).getBody().getTitle()) ? 1 : 2;

        shadowOf(screen).clearNextStartedActivities();
        longPress(list, row, R.id.ll_item_sys_msg_content).findViewById(R.id.tv_dialog_msg_sms).performClick();
        Intent sms = shadowOf(screen).getNextStartedActivity();
        // The SMS goes to an empty recipient and its body is the title, a newline, then the
        // content.
        assertEquals(Intent.ACTION_SENDTO + " smsto: 新版上线\n今晚上线。", sms.getAction() + " " + sms.getDataString() + " " + sms.getStringExtra("sms_body"));

        // The row view built here serves both clicks below, the link and the annex.
        android.view.View item = list.getAdapter().getView(row, null, list);
        item.findViewById(R.id.fl_msg_check_container).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName() + " " + link, web.getComponent().getClassName() + " " + web.getStringExtra("url"));

        item.findViewById(R.id.rl_notice_attachment).performClick();
        // The annex is saved under its own file name in the helper's files directory. The file is
        // deleted first, so the exists() wait can only pass through this run's download.
        File file = new File(FileHelper.getFilesDir(), "升级说明.txt");
        file.delete();   // kept from an earlier run
        // The annex screen is built from the intent the attachment click recorded.
        AnnexDownloadActivity annex = Robolectric.buildActivity(AnnexDownloadActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        annex.findViewById(R.id.btn_annex_action).performClick();
        TestSupport.waitUntil(() -> {
            settle();
            return file.exists();
        });
        // The downloaded file must match the annex text byte for byte, decoded as UTF-8.
        assertEquals("先备份数据。", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /**
     * Kept so the forward tests can stop the service when they finish.
     */
    private MessagerService chatService;
    /**
     * The test's own handle on the running service, used to poll its login state.
     */
    private MessagerService2 chatBinder;

    /** The chat service as the app starts it at login (PullMessageService); the chat screens bind to it. */
    private void startChatService() {
        Intent start = new Intent(app, MessagerService.class).setAction("com.solronix.business.action.EIM_START_IM_SERVICE");
        // Robolectric does not run started services, so the service is built, created and given a
        // start command here, and the instance is kept.
        chatService = Robolectric.buildService(MessagerService.class, start).create().startCommand(0, 1).get();
        // Registers this instance's binder, so when a screen binds to MessagerService it connects
        // to the running service instead of to nothing.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessagerService.class), chatService.onBind(start));
        // The same binder wrapped as the service's interface, which lets the test call isLoggedIn
        // directly.
        chatBinder = MessagerService2.MessagerServiceStub.asInterface(chatService.onBind(start));
    }

    /** The business messages pulled, the chat service logging in; the other member 13800000002's own XMPP connection. */
    private XMPPConnection chatWithOtherMember() throws Exception {
        // The other member's chat password is this login's result with a fixed suffix appended. It
        // is only used for that member's own connection below.
        String password = MessagerServiceTest.login("13800000002", "Agent5678") + "|2;1;1;1;1;";
        // The tab's member logs in last, after the other member.
        MessagerServiceTest.login("13800000001", "Pass1234");
        // Business messages must be in the store before forwarding, since forwardBusinessMessage
        // reads the list's first message.
        pullIntoStore("200");
        startChatService();
        // The connectivity broadcast goes out only after startChatService, while the service is
        // running.
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        return MessagerServiceTest.connect("13800000002", password);
    }

    /**
     * Set by forwardBusinessMessage and read by the checks that follow, so they compare against
     * the exact message that was forwarded.
     */
    private HttpGetMsgRespParamDomain forwarded;

    /** The business list's first message forwarded to whom the picker's page picks; the chat screen the list opens. */
    private Intent forwardBusinessMessage(java.util.function.Consumer<PickWorkContactActivity> pickOnPage) {
        // Requires business messages already pulled into the store; with an empty list, getItem(1)
        // would fail.
        BusinessMsgActivity screen = Robolectric.buildActivity(BusinessMsgActivity.class,
                new Intent(app, BusinessMsgActivity.class).putExtra("msgType", "200")).setup().get();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_msg)).getRefreshableView();
        forwarded = (HttpGetMsgRespParamDomain) list.getAdapter().getItem(1);
        shadowOf(screen).clearNextStartedActivities();
        longPress(list, 1, R.id.ll_item_bus_msg).findViewById(R.id.tv_dialog_msg_forward).performClick();
        // The forward recorded the picker launch for a result, and the picker is built from that
        // exact intent on the next line.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        PickWorkContactActivity picker = Robolectric.buildActivity(PickWorkContactActivity.class, pick.intent).setup().get();
        // The caller drives the picker's page here and leaves a result on it by pressing OK or
        // picking a row.
        pickOnPage.accept(picker);
        // The picker's result is handed back to the list screen with RESULT_OK, the way the system
        // would after the picker finishes.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The screen reacts to the result by starting a chat screen, and that intent is returned.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The forwarded message reaches the other member's collector (15 s at most) as a business message (subject 17); both ends then stop. */
    private void assertForwardedArrives(PacketCollector collector, XMPPConnection other) {
        Message sent = null;
        // Polls for up to 15 s and stops at the first message with a body, so body-less packets
        // are skipped. Each round settles the main looper and then waits at most 50 ms on the
        // collector.
        for (long end = System.currentTimeMillis() + 15000; (sent == null || sent.getBody() == null) && System.currentTimeMillis() < end; ) {
            settle();
            sent = (Message) collector.nextResult(50);
        }
        // Both ends are stopped before the asserts, so they are shut down whether or not the
        // checks pass.
        other.disconnect();
        chatService.onDestroy();
        assertTrue("nothing arrived", sent != null && sent.getBody() != null);
        assertEquals("17", sent.getSubject());
        // The forwarded content has to appear inside the chat body, which may carry more than the
        // content alone.
        assertTrue(sent.getBody(), sent.getBody().contains(forwarded.getBody().getContent()));
    }

    /** Job 3: a business message forwarded to a subordinate picked in the contact picker reaches him in a chat. */
    @Test
    public void businessMessageForwardedToAPickedContactReachesHim() throws Exception {
        XMPPConnection other = chatWithOtherMember();
        // The collector is created before the forward, so a chat message that arrives early is
        // still caught.
        PacketCollector chats = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));

        // the picker: the subordinates' page, 李娜 of the first department, then OK
        Intent chat = forwardBusinessMessage(picker -> {
            // Opens the subordinates' page; the settle lets it load before the list is read.
            picker.findViewById(R.id.ll_work_content_subordinate).performClick();
            settle();
            ExpandableListView deps = ((PullToRefreshExpandableListView) picker.findViewById(R.id.elv_work_content_subordinate)).getRefreshableView();
            // The group must be expanded first, or its child has no flat position to click.
            deps.expandGroup(0);
            // Clicks child 0 of group 0 at its flat position. The child view is built fresh from
            // the adapter.
            deps.performItemClick(deps.getExpandableListAdapter().getChildView(0, 0, false, null, deps),
                    deps.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
            picker.findViewById(R.id.tv_ok).performClick();
        });
        assertEquals(ChatDemoActivity.class.getName() + " 13800000002", chat.getComponent().getClassName() + " " + chat.getStringExtra("userId"));
        // The chat screen is created from the returned intent before the test waits for the
        // message to arrive.
        Robolectric.buildActivity(ChatDemoActivity.class, chat).setup();
        assertForwardedArrives(chats, other);
    }

    /** Job 3: a business message forwarded to a group picked on the picker's group page reaches the group's room. */
    @Test
    public void businessMessageForwardedToAPickedGroupReachesItsRoom() throws Exception {
        XMPPConnection other = chatWithOtherMember();
        // a group made on the conversations page, as the app makes one with two contacts picked
        MainChatFragment tab = openTab(R.id.tab_chat, MainChatFragment.class);
        // Groups can only be made once the chat service has logged in, so the test polls the
        // service through the binder.
        TestSupport.waitUntil(() -> chatBinder.isLoggedIn());
        settle();
        // The conversations page is nested inside the chat tab, so it is found among the tab's
        // child fragments; get() throws if it is not there.
        ConversationListFragment conversations = (ConversationListFragment) tab.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ConversationListFragment).findFirst().get();
        shadowOf(main).clearNextStartedActivities();
        // Hands the page two picked contacts in the json extra, as a picker result would, which
        // makes it create a group and open its chat.
        conversations.handleIncomingIntent(new Intent().putExtra("json", new ArrayList<>(List.of(
                ChatScreensTest.contact("13800000002", "李娜"), ChatScreensTest.contact("13800000005", "陈晨")))));
        // Group creation is asynchronous, so the test polls until the group chat screen's launch
        // has been recorded.
        TestSupport.waitUntil(() -> {
            settle();
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        String groupId = shadowOf(main).getNextStartedActivity().getStringExtra("userId");
        // The room address comes from the group id through JidUtils, with true as its second
        // argument. The other member joins before the forward so he is in the room when it is
        // sent.
        MultiUserChat room = new MultiUserChat(other, JidUtils.toJid(groupId, true));
        room.join("13800000002");
        // The collector is created after the join, so it only sees room messages from then on.
        PacketCollector said = other.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));

        // the picker: its group entry, then the group
        Intent chat = forwardBusinessMessage(picker -> {
            picker.findViewById(R.id.ll_pick_group_content).performClick();
            settle();
            ListView groups = ((PullToRefreshListView) picker.findViewById(R.id.lv_group)).getRefreshableView();
            // Position 1 is the only stored group: setUp removed the others, and position 0 is the
            // list's extra row, as in the other pull-to-refresh lists here.
            groups.performItemClick(null, 1, 1);
        });
        assertEquals(GroupChatActivity.class.getName() + " " + groupId, chat.getComponent().getClassName() + " " + chat.getStringExtra("userId"));
        // The screen is kept so its message list can be read after delivery.
        GroupChatActivity screen = Robolectric.buildActivity(GroupChatActivity.class, chat).setup().get();
        assertForwardedArrives(said, other);
        // the group chat shows it as a forwarded business message
        ListView messages = screen.findViewById(R.id.lv_chat);
        // The forwarded message is the last row of the chat list, built fresh from the adapter.
        View row = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages);
        assertEquals(forwarded.getBody().getTitle(), ((TextView) row.findViewById(R.id.tv_item_bus_msg_title)).getText().toString());
    }

    /** Job 4: the department notice page: an annex picked and uploaded, the notice published and pulled. */
    @Test
    public void departmentNoticeUploadsAnAnnexAndReachesTheDepartment() throws Exception {
        MsgFragment tab = openTab(R.id.tab_msg, MsgFragment.class);
        TextView publish = tab.getView().findViewById(R.id.tv_main_common_title_right_text);
        assertEquals("发布公告", publish.getText().toString());
        shadowOf(main).clearNextStartedActivities();
        // The publish button records the notice screen's launch, and the screen is built from that
        // intent on the next line.
        publish.performClick();
        DepartmentNoticeWebActivity notice = Robolectric.buildActivity(DepartmentNoticeWebActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = notice.findViewById(R.id.wv_department_notice);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/eas/ann_index.html"));
        // The page's script calls the app through the object registered as "Android"; the test
        // calls the same methods directly.
        JSInterface page = (JSInterface) shadowOf(web).getJavascriptInterface("Android");

        // The annex picker first shows a dialog, and the settle lets it appear before its picture
        // entry is clicked.
        page.pickAnnex();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_pick_pic).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(notice).getNextStartedActivityForResult();
        File picture = new File(app.getCacheDir(), "notice.png");
        // Any small file will do; its bytes are only uploaded, never checked.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture.getAbsolutePath());
        // Returns the picked path in a "data" list, as the picture picker would. The screen
        // answers by calling the page's pickAnnexCallback.
        shadowOf(notice).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("data", picked));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:pickAnnexCallback("));
        // Each pass uploads the picked annex once, so after two passes the notice carries two
        // annexes, as checked at the end. Calling resetToken at the end of each pass changes the
        // last loaded URL, so the next pass's wait cannot be met by the previous upload's
        // callback.
        for (int i = 0; i < 2; i++) {   // two annexes in a row
            page.uploadAnnex();
            TestSupport.waitUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:uploadAnnexCallback("));
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("\"code\":200,\"msg\":\"上传成功\""));
            page.resetToken();   // the page's form posts the notice with the token the app hands it
            settle();
        }
        // Cuts the three quoted arguments out of the last resetToken call and splits them on
        // "','". For example, resetToken('t','9','u') gives token t, timestamp 9 and usid u, which
        // are posted in that order.
        String[] auth = shadowOf(web).getLastLoadedUrl().replaceAll(".*resetToken\\('(.*)'\\)", "$1").split("','");
        // Publishes the notice the way the page's form would, using the credentials the app handed
        // to the page.
        String answer = backend("POST", "/eas/c/ann/publish", "{\"token\":\"" + auth[0] + "\",\"timestamp\":\"" + auth[1]
                + "\",\"usid\":\"" + auth[2] + "\",\"title\":\"周会通知\",\"content\":\"周一上午九点开会\"}");
        assertTrue(answer, answer.contains("\"code\":200"));

        // The published notice comes back to the member as a type "400" message through the normal
        // pull.
        pullIntoStore("400");
        HttpGetMsgRespParamDomain received = AppVersionStore.getInstance(app).getMsgList("400").get(0);
        assertEquals("周会通知", received.getBody().getTitle());
        assertEquals(2, received.getBody().getAnnex().size());
    }

    /** The chat tab's first page, the contacts (ContactsFragment); its list of usual contacts. */
    private PullToRefreshListView openContacts() {
        // The chat service has to be running and registered for binding before the tab opens, so
        // the contacts page can bind to it.
        startChatService();
        openTab(R.id.tab_chat, MainChatFragment.class);
        shadowOf(main).clearNextStartedActivities();
        // The usual-contacts list lives inside the tab's fragment and is found through the main
        // screen's view tree.
        return main.findViewById(R.id.lv_contents_usual);
    }

    /** The card of the usual contact 13800000002, opened from the chat tab's usual contacts, with his number fetched. */
    private WorkContactParticularsActivity openUsualContactCard() throws Exception {
        PullToRefreshListView usual = openContacts();
        ListView list = usual.getRefreshableView();
        // A pull-down refreshes the usual contacts; the wait lasts until two contacts plus the
        // extra row are shown.
        pullDown(usual);
        TestSupport.waitUntil(() -> {
            settle();
            return list.getAdapter().getCount() == 2 + 1;
        });
        shadowOf(main).clearNextStartedActivities();
        // Row 2 is the second contact, the other member.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals("13800000002", ((StaffContact) card.getSerializableExtra("info")).getStaffNo());

        WorkContactParticularsActivity particulars = Robolectric.buildActivity(WorkContactParticularsActivity.class, card).setup().get();
        // The card fetches the contact's number after it opens, so the test polls until the number
        // view shows it.
        TestSupport.waitUntil(() -> "13800000002".equals(((TextView) particulars.findViewById(R.id.tv_work_contact_particulars_number)).getText().toString()));
        return particulars;
    }

    /** Job 5: usual contacts on the chat tab, a member's card removing him, and search by pinyin. */
    @Test
    public void contactsListUsualContactsOpenACardRemoveAndSearch() throws Exception {
        WorkContactParticularsActivity particulars = openUsualContactCard();
        particulars.findViewById(R.id.tv_work_contact_particulars_del).performClick();
        // Removing the contact is asynchronous; it must empty the member's usual contacts both in
        // the store and on the backend.
        TestSupport.waitUntil(() -> AppVersionStore.getInstance(app).getUsualContacts("13800000001").isEmpty());
        assertTrue(backend("GET", "/test/msg/state", null).contains("\"usualContacts\":{\"13800000001\":[]"));

        ContactsSearchActivity search = Robolectric.buildActivity(ContactsSearchActivity.class,
                ContactsSearchActivity.createIntent(app, "ChatFragment.class")).setup().get();
        ((EditText) search.findViewById(R.id.et_search_desc)).setText("wangq");
        ListView results = search.findViewById(R.id.lv_common_search);
        // Results arrive after the text changes, so each round settles the looper before checking
        // for exactly one row.
        TestSupport.waitUntil(() -> {
            settle();
            return results.getAdapter() != null && results.getAdapter().getCount() == 1;
        });
        assertEquals("王强", ((TextView) results.getAdapter().getView(0, null, results)
                .findViewById(R.id.tv_item_work_content_name)).getText().toString());
    }

    /** Job 5: a member's card calls him, texts him, shares the card as text and starts a chat with him. */
    @Test
    public void memberCardCallsTextsSharesAndStartsAChat() throws Exception {
        WorkContactParticularsActivity card = openUsualContactCard();
        shadowOf(card).clearNextStartedActivities();
        // Each action below records one started activity, read back at once with
        // getNextStartedActivity.
        card.findViewById(R.id.rl_work_contact_particulars_phone).performClick();
        Intent call = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13800000002", call.getAction() + " " + call.getDataString());
        card.findViewById(R.id.rl_work_contact_particulars_msg).performClick();
        Intent sms = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:13800000002", sms.getAction() + " " + sms.getDataString());

        // shared as text: the vCard by SMS, or to WeChat through ShareSDK, whose client isn't here
        card.findViewById(R.id.tv_work_contact_particulars_share).performClick();
        Intent share = shadowOf(card).getNextStartedActivity();
        // A fresh share screen is built from the same intent for each button, so each click runs
        // on an untouched instance.
        Robolectric.buildActivity(ShareContactsActivity.class, share).setup().get().findViewById(R.id.btn_share_contacts_sms).performClick();
        // The SMS body carries the card as a vCard, including the contact's mobile number line.
        assertTrue(shadowOf(card).getNextStartedActivity().getStringExtra("sms_body").contains("TEL;TYPE=CELL:13800000002"));
        Robolectric.buildActivity(ShareContactsActivity.class, share).setup().get().findViewById(R.id.btn_share_contacts_wechat).performClick();
        settle();
        // The share client is not installed here, so the screen shows a toast instead of sharing.
        assertEquals("未安装微信客户端", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        card.findViewById(R.id.btn_work_contact_particulars_send).performClick();
        Intent chat = shadowOf(card).getNextStartedActivity();
        assertEquals(ChatDemoActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("13800000002", chat.getStringExtra("userId"));
        // Starting the chat also finishes the card.
        assertTrue(card.isFinishing());
    }

    /** Job 5: the work structure: a member moved into this department shows after a pull (relation) and opens his card; the pages above and below. */
    @Test
    public void workStructureShowsTheRelationAndOpensCards() throws Exception {
        openContacts();
        main.findViewById(R.id.rl_contacts_work_contacts).performClick();
        WorkContactActivity work = Robolectric.buildActivity(WorkContactActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PullToRefreshListView current = work.findViewById(R.id.lv_work_content_current);
        ListView rows = current.getRefreshableView();
        assertEquals(2, rows.getAdapter().getCount()); // the headers: 张伟 is alone in 华东分公司
        // Moves another member into the current department on the backend; only the pull-down
        // below lets the list show the change.
        backend("POST", "/test/msg/move", "{\"phone\":\"13800000004\",\"departmentId\":\"D100\"}");
        pullDown(current);
        TestSupport.waitUntil(() -> {
            settle();
            return rows.getAdapter().getCount() == 2 + 1;
        });
        // Row 2 is the member who was just moved in, behind the two header rows.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        assertEquals("赵敏", ((StaffContact) shadowOf(work).getNextStartedActivity().getSerializableExtra("info")).getStaffName());

        work.findViewById(R.id.ll_work_content_superior).performClick();
        Activity superiors = Robolectric.buildActivity(WorkContactSuperPartnerActivity.class, shadowOf(work).getNextStartedActivity()).setup().get();
        // The "no data" view being visible shows the page found nobody above.
        assertEquals(View.VISIBLE, superiors.findViewById(R.id.work_contact_super_nodata).getVisibility()); // none above the top
        work.findViewById(R.id.ll_work_content_subordinate).performClick();
        Activity partners = Robolectric.buildActivity(WorkContactPartnerActivity.class, shadowOf(work).getNextStartedActivity()).setup().get();
        ExpandableListView departments = ((PullToRefreshExpandableListView) partners.findViewById(R.id.el_work_contact_partner)).getRefreshableView();
        ExpandableListAdapter below = departments.getExpandableListAdapter();
        assertEquals(1, below.getGroupCount()); // 宁波营业部 has no one left
        TextView department = below.getGroupView(0, false, null, departments).findViewById(R.id.tv_item_contact_partner_father);
        assertEquals("杭州营业部 2", department.getText() + " " + below.getChildrenCount(0));
        departments.expandGroup(0);
        // Clicks the second member of the only department at its flat position; the group was
        // expanded just before so that position exists.
        departments.performItemClick(null, departments.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 1);
        Intent card = shadowOf(partners).getNextStartedActivity();
        assertEquals(WorkContactParticularsActivity.class.getName() + " 王强", card.getComponent().getClassName() + " "
                + ((StaffContact) card.getSerializableExtra("info")).getStaffName());
    }

    /** Job 5: discussion groups: the chat groups in the store (as the conversations page keeps one it created); a tap opens the group chat. */
    @Test
    public void discussionGroupsListTheStoredGroupsAndOpenTheChat() throws Exception {
        GroupMember member = new GroupMember();
        member.uid = "13800000005";
        member.contactName = "陈晨";
        // Builds the group the way the conversations page stores one, with one member, so the list
        // shows a count of 1.
        GroupItem group = new GroupItem("g7_abcd", "周会", "13800000001", System.currentTimeMillis());
        group.setGroupMembers(List.of(member));
        AppVersionStore.getInstance(app).saveGroup(group);
        openContacts();
        main.findViewById(R.id.rl_contacts_group).performClick();
        Activity discuss = Robolectric.buildActivity(ContactsDiscussActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The discussion screen's list is the first child of its content view.
        ListView groups = (ListView) ((ViewGroup) discuss.findViewById(android.R.id.content)).getChildAt(0);
        // The row reads the group name followed by the member count in brackets.
        assertEquals("周会 (1)", ((TextView) groups.getAdapter().getView(0, null, groups)).getText().toString());
        // Here the group sits at position 0, since this list has no extra row.
        groups.performItemClick(null, 0, 0);
        Intent open = shadowOf(discuss).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName() + " g7_abcd 周会", open.getComponent().getClassName() + " "
                + open.getStringExtra("userId") + " " + open.getStringExtra("userName"));
    }

    /** Job 3: a [#text@url#] tag in a message's text shows as a link picture; a tap on it opens the page. */
    @Test
    public void messageTextLinkShowsAndOpensItsPage() throws Exception {
        // With invalid image data not allowed, an image that cannot be decoded yields no bitmap,
        // so the link picture follows the same path it would on a device.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);   // as on a device: no bitmap from an XML drawable
        pullIntoStore("100");
        SystemMsgActivity screen = Robolectric.buildActivity(SystemMsgActivity.class,
                new Intent(app, SystemMsgActivity.class).putExtra("msgType", "100")).setup().get();
        TextView content = ((PullToRefreshListView) screen.findViewById(R.id.lv_msg)).getRefreshableView().getChildAt(1)
                .findViewById(R.id.tv_item_sys_msg_content);
        android.text.Spanned text = (android.text.Spanned) content.getText();
        // The first ImageSpan in the text is the link picture, and its start offset locates the
        // tap.
        int at = text.getSpanStart(text.getSpans(0, text.length(), android.text.style.ImageSpan.class)[0]);
        // The touch lands 2 px inside the span's top-left corner, converted from layout to view
        // coordinates by adding the total padding. For example, a span at x=30 on a line whose top
        // is 0, with 8 px of left and top padding, is tapped at (40, 10).
        float x = content.getLayout().getPrimaryHorizontal(at) + content.getTotalPaddingLeft() + 2;
        float y = content.getLayout().getLineTop(content.getLayout().getLineForOffset(at)) + content.getTotalPaddingTop() + 2;
        shadowOf(screen).clearNextStartedActivities();
        // A DOWN and an UP at the same point form a tap on the span, which must start the link's
        // web page.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            content.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName() + " " + TestSupport.BACKEND + "/omc/info/help.html",
                web.getComponent().getClassName() + " " + web.getStringExtra("url"));
    }

    /** Job 5: before any pull, the chat tab's usual contacts are the member's own, as the login's structure answer gives them. */
    @Test
    public void usualContactsBeforeAPullAreTheMembersOwn() throws Exception {
        // No pull-down here: the list is checked as the contacts page first fills it.
        ListView list = openContacts().getRefreshableView();
        settle();
        assertEquals(2 + 1, list.getAdapter().getCount());
        // Row 2 is the second of the member's own two usual contacts.
        assertEquals("13800000002", ((StaffContact) list.getAdapter().getItem(2)).getStaffNo());
    }
}
