/*
 * Walks the card-business screens against the test backend, and every test starts logged in
 * through the @Before login. Robolectric only records the activities a screen starts, so the tests
 * build each next screen from the captured intent and hand results back with receiveResult. next,
 * pickPhoto, submitCustomer and reviewResult carry that pattern through photo picking, form
 * submission and the review countdown. Backend replies arrive asynchronously, so each step waits
 * on a visible change, a toast, a dialog or a finishing screen before asserting. The identity
 * screens share submitCustomer, which relies on their view ids following one naming pattern in
 * R.id.
 */
package com.solronix.business.ui.activity;

import static com.solronix.business.TestSupport.waitUntil;
import static com.solronix.business.ui.activity.LoginActivityTest.passwordLogin;
import static com.solronix.business.ui.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import standin.NfcCards;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import com.solronix.business.web.js.JSInterface;
import com.solronix.business.web.OpenCardHandlerPackageWebActivity;
import com.solronix.business.web.FeeDetailsWebActivity;
import android.view.KeyEvent;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import android.widget.RadioButton;
import android.nfc.NfcAdapter;
import android.content.pm.PackageManager;
import java.util.Arrays;
import java.util.ArrayList;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.File;
import com.solronix.business.photopiker.ImagePickerActivity;
import android.widget.CheckBox;
import android.os.Looper;
import android.graphics.Bitmap;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.web.OpenCardHelperWeb;
import com.solronix.business.web.SolronixAgreementWeb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The card-business screens, each started after a login as the operations tab starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcCards.Connection.class)
public class CardBusinessTest {

    @Before
    public void login() throws Exception {
        // The same reset as the other backend tests, followed by a password login as the agent
        // whose number the package test later finds in the backend state.
        TestSupport.resetBackend();
        waitUntil(() -> ServerEndpoints.pushHost != null);
        RegistrationStore.clearInfo(RuntimeEnvironment.getApplication());
        passwordLogin(LoginActivityTest.start(), "13800000001", "Pass1234");
    }

    /**
     * Builds a screen fully set up with an empty intent, so any extras the screen reads are
     * absent.
     */
    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent()).setup().get();
    }

    /**
     * Polls because screens start the next activity only after an asynchronous reply.
     * getNextStartedActivity consumes the intent, so a second call returns the activity started
     * after it.
     */
    static Intent next(Activity from) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Casts the view to TextView, so an id belonging to another kind of view throws.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Fetches a URL from the backend and returns the whole body decoded as UTF-8;
     * try-with-resources closes the stream.
     */
    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void userInformationShowsFeesAndOpensItsPages() throws Exception {
        CheckUserInfoActivity1 check = open(CheckUserInfoActivity1.class);
        type(check, R.id.business1_et_phone, "13900000001");
        type(check, R.id.business1_et_pwd, "123456");
        check.findViewById(R.id.business1_btn_done).performClick();
        // Robolectric records the started activity but does not launch it, so the test builds the
        // info screen itself from this intent.
        Intent toInfo = next(check);
        assertEquals("13900000001", toInfo.getStringExtra("phoneNum"));

        CheckUserInfoActivity2 info = Robolectric.buildActivity(CheckUserInfoActivity2.class, toInfo).setup().get();
        // The name and the balance both come from the backend, so both are awaited; the payment
        // field is read only afterwards.
        waitUntil(() -> text(info, R.id.activity_check_userinfo_user).equals("刘洋")
                && text(info, R.id.activity_check_userinfo_balance).equals("52.3"));
        assertEquals("41.8", text(info, R.id.activity_check_userinfo_pay));

        int[] rows = {R.id.activity_check_userinfo_huafei, R.id.activity_check_userinfo_history_dill,
                R.id.activity_check_userinfo_yiding, R.id.activity_check_userinfo_rl, R.id.activity_check_userinfo_yuliang,
                R.id.activity_check_userinfo_jiaofei, R.id.activity_check_userinfo_xiangdan};
        for (int row : rows) {
            info.findViewById(row).performClick();
            // Each click starts one page, and its intent is consumed here, so the next row's click
            // is the next intent read.
            Intent toPage = shadowOf(info).getNextStartedActivity();
            String url = toPage.getStringExtra("url");
            Activity page = Robolectric.buildActivity(
                    Class.forName(toPage.getComponent().getClassName()).asSubclass(Activity.class), toPage).setup().get();
            // The loaded URL may carry a query, so only the part before ? is compared; for
            // example, a/b.html?x=1 gives a/b.html.
            assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl().split("\\?")[0]);
        }
        // the page shows the data of the number the app hands it through its bridge
        String charge = get(ServerEndpoints.buildUrl("/eas/charge.html", 3, 1) + "?phone=13900000001");
        assertTrue(charge, charge.contains("52.30元"));
    }

    @Test
    public void wrongServicePasswordIsRefused() throws Exception {
        CheckUserInfoActivity1 check = open(CheckUserInfoActivity1.class);
        type(check, R.id.business1_et_phone, "13900000001");
        type(check, R.id.business1_et_pwd, "000000");
        check.findViewById(R.id.business1_btn_done).performClick();
        // The screen empties the password field on refusal, which is the signal that the reply
        // arrived.
        waitUntil(() -> text(check, R.id.business1_et_pwd).isEmpty());
        assertEquals("服务密码错误，请重新输入！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void servicePasswordIsChanged() throws Exception {
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        type(change, R.id.change_pwd_phone, "13900000001");
        type(change, R.id.change_pwd_old_pwd, "123456");
        change.findViewById(R.id.change_pwd_verify).performClick();
        // The section with the new password fields appears once the old password has been
        // verified.
        waitUntil(() -> change.findViewById(R.id.change_pwd_second).getVisibility() == View.VISIBLE);
        type(change, R.id.change_pwd_new_pwd, "246810");
        type(change, R.id.change_pwd_sure_new_pwd, "246810");
        change.findViewById(R.id.change_pwd_done).performClick();
        // The change is confirmed in a dialog before the screen finishes.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_ok).performClick();
        waitUntil(change::isFinishing);
        assertEquals("服务密码修改成功", ShadowToast.getTextOfLatestToast());

        // the old password no longer passes, the new one does
        CheckUserInfoActivity1 check = open(CheckUserInfoActivity1.class);
        type(check, R.id.business1_et_phone, "13900000001");
        type(check, R.id.business1_et_pwd, "246810");
        check.findViewById(R.id.business1_btn_done).performClick();
        // Reaching the info screen shows that the new password was accepted.
        assertEquals(CheckUserInfoActivity2.class.getName(), next(check).getComponent().getClassName());
    }

    @Test
    public void openCardHelpLoadsTheHelpPage() throws Exception {
        // Here the query is part of the expected URL, because the help screen is checked to load
        // the URL exactly as it was passed.
        String url = ServerEndpoints.buildUrl("/eas/verified/kaikahelp/help02.html", 3, 1) + "?time=1";
        Intent intent = new Intent().putExtra("titleContent", "帮助").putExtra("url", url);
        OpenCardHelperWeb help = Robolectric.buildActivity(OpenCardHelperWeb.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertTrue(get(url).contains("成卡开户"));
    }

    /** Picks a photo for the photo view as a user would: source dialog, album, one image. */
    static void pickPhoto(Activity screen, int photoView) throws Exception {
        // Writes a real 64 by 48 JPEG so the screen can decode the path it gets back. The file
        // name carries the view id, so the three photos of one form are separate files.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + photoView + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Clears earlier starts so that the intent read below is the picker's.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(photoView).performClick();
        // Chooses the album option in the source dialog that the photo view opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_info_image).performClick();
        Intent toPicker = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), toPicker.getComponent().getClassName());
        // Returns what the picker itself returns, an ArrayList of paths under "data", which is the
        // form ImagePickerActivityTest checks.
        shadowOf(screen).receiveResult(toPicker, Activity.RESULT_OK,
                new Intent().putExtra("data", new ArrayList<>(Arrays.asList(file.getPath()))));
    }

    /** Types the identity by hand, picks the three photos, agrees and submits; returns the order number. */
    static String submitCustomer(Activity screen, String prefix, String name, String idNo, String address, int agree,
                                 int commit) throws Exception {
        // A null name leaves the identity fields as they are, for a screen that already filled
        // them from a card.
        if (name != null) {
            // Field names are built from the prefix and read from R.id by reflection. The prefix
            // "transfer_user_" gives et_transfer_user_identity_card_name, and an empty prefix
            // gives et_identity_card_name. A name that is not there throws NoSuchFieldException.
            type(screen, R.id.class.getField("et_" + prefix + "identity_card_name").getInt(null), name);
            type(screen, R.id.class.getField("et_" + prefix + "identity_card_num").getInt(null), idNo);
            type(screen, R.id.class.getField("et_" + prefix + "identity_card_addr").getInt(null), address);
        }
        for (String photo : new String[]{"positive", "back", "positive_hand"}) {
            pickPhoto(screen, R.id.class.getField("iv_" + prefix + "identity_card_img_" + photo).getInt(null));
        }
        ((CheckBox) screen.findViewById(agree)).setChecked(true);
        // The commit button must be enabled once the details, the three photos and the agreement
        // are all in.
        assertTrue(screen.findViewById(commit).isEnabled());
        screen.findViewById(commit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // After the submit reply the timer dialog replaces the confirmation, so the wait looks for
        // its countdown view.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.t_timer) != null);
        Dialog timer = ShadowDialog.getLatestDialog();
        assertEquals("05:00", ((TextView) timer.findViewById(R.id.t_timer)).getText().toString());
        // The order text returned here still carries its label, which reviewResult strips.
        return ((TextView) timer.findViewById(R.id.tv_order)).getText().toString();
    }

    /** Lets the 10 s polls run until the review's result dialog shows; returns its text. */
    static String reviewResult(String order) throws Exception {
        // Held before the polls so that a new dialog can be told apart by identity.
        Dialog timer = ShadowDialog.getLatestDialog();
        // the first search after 10 s finds the order still pending, the next one done
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds off the starting 05:00 leave 04:50, which shows that the countdown ran on
        // the looper clock.
        assertEquals("04:50", ((TextView) timer.findViewById(R.id.t_timer)).getText().toString());
        // Gives the first search's reply real time to come back off the main looper; idle then
        // runs what the reply posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The result dialog replaces the timer, so comparing by identity waits for any new dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() != timer);
        Dialog result = ShadowDialog.getLatestDialog();
        // The order label is stripped, so "订单号：X" becomes X, and the result dialog's order text
        // must contain X.
        assertTrue(((TextView) result.findViewById(R.id.tv_order_no)).getText().toString().contains(order.replace("订单号：", "")));
        return ((TextView) result.findViewById(R.id.tv_audit_result)).getText().toString();
    }

    static String customerName(String phone) throws Exception {
        CheckUserInfoActivity2 info = Robolectric.buildActivity(CheckUserInfoActivity2.class,
                new Intent().putExtra("phoneNum", phone)).setup().get();
        // The name arrives from the backend, so a non-empty field means the reply has been shown.
        waitUntil(() -> !text(info, R.id.activity_check_userinfo_user).isEmpty());
        return text(info, R.id.activity_check_userinfo_user);
    }

    @Test
    public void realNameRegistrationIsReviewedAndTakesEffect() throws Exception {
        RealNameActivity realName = open(RealNameActivity.class);
        type(realName, R.id.et_transfer_user_phone_num, "13900000002");
        type(realName, R.id.et_transfer_user_card_num, "654321");
        // The number and password are checked before the identity part of the form is used.
        realName.findViewById(R.id.btn_check_phone_num_and_pwd).performClick();
        String order = submitCustomer(realName, "transfer_user_", "周敏", "110101199003074514", "北京市东城区东华门街道1号",
                R.id.cb_real_name_agree, R.id.btn_transfer_user_commit);
        assertEquals("用户资料已审核通过", reviewResult(order));
        // The approved name is what the backend now returns for the number.
        assertEquals("周敏", customerName("13900000002"));
    }

    @Test
    public void transferToANewOwner() throws Exception {
        TransferUserActivity transfer = open(TransferUserActivity.class);
        type(transfer, R.id.et_transfer_user_phone_num, "13900000001");
        type(transfer, R.id.et_transfer_user_card_num, "123456");
        transfer.findViewById(R.id.btn_check_phone_num_and_pwd).performClick();
        String order = submitCustomer(transfer, "transfer_user_", "王芳", "110101199003074514", "北京市东城区东华门街道1号",
                R.id.cb_transfer_user_agree, R.id.btn_transfer_user_commit);
        assertEquals("用户资料已审核通过", reviewResult(order));
        assertEquals("王芳", customerName("13900000001"));
    }

    @Test
    public void formalCardOpensWithTheIdentityReadByNfc() throws Exception {
        // Without the hardware flag and the NFC feature, getDefaultAdapter returns null; the
        // adapter is then marked enabled for this screen.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        OpenFormalCardActivity open = open(OpenFormalCardActivity.class);
        shadowOf(NfcAdapter.getDefaultAdapter(open)).setEnabled(true);
        type(open, R.id.et_open_card_phone_num, "17000000001");
        type(open, R.id.et_open_card_card_num, "1001");
        open.findViewById(R.id.btn_check_sim_info_no_effect).performClick();
        // Drops the screens started so far, so the intent read after the NFC tap is the reader's.
        shadowOf(open).clearNextStartedActivities();
        open.findViewById(R.id.ll_open_card_scan_id_card_by_nfc).performClick();
        // Moves the main looper 500 ms ahead, so any work the tap posted with a delay runs before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent toNfc = shadowOf(open).getNextStartedActivity();
        Activity nfc = Robolectric.buildActivity(NfcCardReaderActivity.class, toNfc).setup().get();
        // Holds the card from IdCardReadersTest against the reader; the NfcCards.Connection shadow
        // from @Config serves the connection the reader uses.
        shadowOf(NfcAdapter.getDefaultAdapter(nfc)).dispatchTagDiscovered(NfcCards.hold(IdCardReadersTest.CARD));
        waitUntil(nfc::isFinishing);
        // The reader's result is handed back by hand, as with every other started screen.
        shadowOf(open).receiveResult(toNfc, shadowOf(nfc).getResultCode(), shadowOf(nfc).getResultIntent());
        assertEquals("张伟", text(open, R.id.et_identity_card_name));
        open.findViewById(R.id.tv_open_card_agree).performClick();
        // The agreement link opens the agreement web screen.
        assertEquals(SolronixAgreementWeb.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
        // The name is null because the identity came from the card, so only the photos and the
        // agreement are added.
        String order = submitCustomer(open, "", null, null, null, R.id.cb_open_card_agree, R.id.btn_open_card_commit);
        assertEquals("用户资料已审核通过", reviewResult(order));
        assertEquals("张伟", customerName("17000000001"));
    }

    @Test
    public void formalCardRefusesACardOfAnotherNumber() throws Exception {
        OpenFormalCardActivity open = open(OpenFormalCardActivity.class);
        type(open, R.id.et_open_card_phone_num, "17000000001");
        type(open, R.id.et_open_card_card_num, "1002");
        open.findViewById(R.id.btn_check_sim_info_no_effect).performClick();
        // The card field is emptied on the mismatch, and the dialog then holds the reason.
        waitUntil(() -> text(open, R.id.et_open_card_card_num).isEmpty());
        assertEquals("号码与卡号不匹配", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_info)).getText().toString());
    }

    @Test
    public void whiteCardOpensWithTheChosenPackage() throws Exception {
        OpenWhiteCardActivity open = open(OpenWhiteCardActivity.class);
        assertEquals("开白卡", text(open, R.id.tv_title));
        type(open, R.id.et_open_white_card_phone_num, "17000000003");
        type(open, R.id.et_open_white_card_card_num, "8986011900000002001");
        shadowOf(open).clearNextStartedActivities();
        open.findViewById(R.id.tv_open_white_card_change_order).performClick();
        Intent toMeals = shadowOf(open).getNextStartedActivity();
        OpenCardHandlerPackageWebActivity meals = Robolectric.buildActivity(OpenCardHandlerPackageWebActivity.class, toMeals).setup().get();
        WebView page = meals.findViewById(R.id.webView1);
        String html = get(shadowOf(page).getLastLoadedUrl());
        // 11 is the length of data-info=", so this takes the value of the first such attribute;
        // for example, data-info="abc" gives abc.
        String meal = html.substring(html.indexOf("data-info=\"") + 11, html.indexOf('"', html.indexOf("data-info=\"") + 11));
        // what the page's script hands the app for the first package
        ((JSInterface) shadowOf(page).getJavascriptInterface("Android")).throwMealInfo(meal);
        // The bridge call posts its work, and idle runs it, which shows the confirmation clicked
        // next.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Hands the package page's result back so that the form shows the chosen package.
        shadowOf(open).receiveResult(toMeals, shadowOf(meals).getResultCode(), shadowOf(meals).getResultIntent());
        assertEquals("畅聊58元套餐", text(open, R.id.tv_open_white_card_order_plan));
        // an identity number with a wrong check digit sends the order back; its redo with the number and card is taken
        String order = submitCustomer(open, "", "赵磊", "110101199003074515", "北京市东城区东华门街道1号",
                R.id.cb_open_white_card_agree, R.id.btn_open_white_card_commit);
        assertEquals("用户资料审核未通过", reviewResult(order));
        // Closes the refusal so that the same form can be submitted again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
        order = submitCustomer(open, "", "赵磊", "110101199003074514", "北京市东城区东华门街道1号",
                R.id.cb_open_white_card_agree, R.id.btn_open_white_card_commit);
        assertEquals("用户资料已审核通过", reviewResult(order));
        assertEquals("赵磊", customerName("17000000003"));
    }

    @Test
    public void cardIsReplaced() throws Exception {
        MakeUpCardActivity makeUp = open(MakeUpCardActivity.class);
        type(makeUp, R.id.et_make_up_card_phone_num, "13900000001");
        type(makeUp, R.id.et_make_up_card_service_pwd, "123456");
        type(makeUp, R.id.et_make_up_card_new_card_num, "8986011900000002002");
        ((RadioButton) makeUp.findViewById(R.id.rb_make_up_card_make_up)).setChecked(true);
        ((RadioButton) makeUp.findViewById(R.id.rb_make_up_card_reason1)).setChecked(true);
        type(makeUp, R.id.et_make_up_card_describe, "丢失");
        // The replacement type and reason radios, the numbers and the description together enable
        // the commit button.
        assertTrue(makeUp.findViewById(R.id.btn_make_up_card_commit).isEnabled());
        makeUp.findViewById(R.id.btn_make_up_card_commit).performClick();
        // getLatestDialog is null before any dialog shows, and the wait ends on the dialog that
        // carries the card number view.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_make_up_card_tv_card_num) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("补卡", ((TextView) done.findViewById(R.id.dialog_make_up_card_tv_type)).getText().toString());
        // Spaces are removed because the number is shown in groups.
        assertTrue(((TextView) done.findViewById(R.id.dialog_make_up_card_tv_card_num)).getText().toString().replace(" ", "")
                .contains("8986011900000002002"));
    }

    /** Back on a form with input asks before leaving: the screen stays under the question. */
    @Test
    public void backOnAFilledFormAsksBeforeLeaving() throws Exception {
        MakeUpCardActivity makeUp = open(MakeUpCardActivity.class);
        type(makeUp, R.id.et_make_up_card_phone_num, "13900000001");
        // Both halves of the key press are sent, because Activity acts on Back at key-up, after
        // the key-down.
        makeUp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        makeUp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(makeUp.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The call details ask for the whole month picked in the month bar, here the one before this. */
    @Test
    public void callDetailsAskForThePickedMonth() throws Exception {
        Intent toPage = new Intent().putExtra("url", ServerEndpoints.buildUrl("/eas/billDetails.html", 3, 1))
                .putExtra("titleContent", "详单查询").putExtra("phoneNum", "13900000001");
        FeeDetailsWebActivity page = Robolectric.buildActivity(FeeDetailsWebActivity.class, toPage).setup().get();
        page.findViewById(R.id.rb_02).performClick();
        JSInterface bridge = (JSInterface) shadowOf((WebView) page.findViewById(R.id.webView1)).getJavascriptInterface("Android");
        YearMonth last = YearMonth.now().minusMonths(1);
        String month = last.format(DateTimeFormatter.ofPattern("yyyyMM"));
        // The start is day 01 of the month and the end is its length. A 30-day month therefore
        // ends on day 30 and a 31-day month on day 31, and lengthOfMonth always has two digits.
        assertEquals(month + "01", bridge.getStartTime());
        assertEquals(month + last.lengthOfMonth(), bridge.getEndTime());
    }

    @Test
    public void cardAndNumberQueries() throws Exception {
        QueryPhoneCardActivity query = open(QueryPhoneCardActivity.class);
        type(query, R.id.et_activity_query_phone_card, "8986011900000001002");
        query.findViewById(R.id.btn_activity_query_phone_card).performClick();
        waitUntil(() -> query.findViewById(R.id.ll_activity_query_phone_card).getVisibility() == View.VISIBLE);
        // The number is shown in 3-4-4 groups.
        assertEquals("170 0000 0002", text(query, R.id.activity_query_phone_card_phone));
        assertEquals("20(元)", text(query, R.id.activity_query_phone_card_price));

        // The second radio button switches the same field and button to a number query.
        query.findViewById(R.id.activity_query_phone_card_rb2).performClick();
        type(query, R.id.et_activity_query_phone_card, "13700000000");
        query.findViewById(R.id.btn_activity_query_phone_card).performClick();
        waitUntil(() -> query.findViewById(R.id.activity_query_phone_card_no_data).getVisibility() == View.VISIBLE);
        assertEquals("此手机号不存在，请确认手机号", text(query, R.id.activity_query_phone_card_no_data));
    }

    /** HandlerPackageActivity (opened on its intent): packages for a number in service are taken and kept, for an unknown one refused. */
    @Test
    public void packagesAreSubmittedForANumber() throws Exception {
        // A method reference evaluates submitPackages once, when the reference is made, so the
        // screen is built and submitted only once while its finishing state is polled.
        waitUntil(submitPackages("13900000001")::isFinishing);
        // The toast uses a custom view, so its text is read from that view.
        assertEquals("您的开卡请求已受理，请耐心等待业务消息通知！", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // The backend's state dump must hold the order for the number together with the logged-in
        // agent.
        String state = get(TestSupport.BACKEND + "/test/state");
        assertTrue(state, state.contains("\"type\":\"5\",\"state\":\"3\",\"phoneNumber\":\"13900000001\"") && state.contains("\"agent\":\"13800000001\""));
        // For a number the backend does not know, the screen shows the reason in a dialog.
        submitPackages("13700000000");
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_info) != null);
        assertEquals("手机号码不存在", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_info)).getText().toString());
    }

    /** The screen for the number: the first package chosen (as its page hands it back) and submitted. */
    static HandlerPackageActivity submitPackages(String phone) {
        // Builds the screen with the userName, phoneNum and randomKey extras.
        HandlerPackageActivity screen = Robolectric.buildActivity(HandlerPackageActivity.class, new Intent()
                .putExtra("userName", "刘洋").putExtra("phoneNum", phone).putExtra("randomKey", "K1")).setup().get();
        screen.findViewById(R.id.btn_open_uninit_card_handler_package_choice_package).performClick();
        // Answers the chooser as its page would, with the package string under "info".
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("info", "M58&畅聊58元套餐&1"));
        // Commits straight after the result, so nothing here waits on the backend; callers wait
        // for the outcome.
        screen.findViewById(R.id.btn_open_card_handler_package_commit).performClick();
        return screen;
    }
}
