/*
 * Covers the main screen's more tab end to end against the backend: profile, session renewal,
 * help, settings, password changes, update download, version notes, feedback, PC login by QR scan,
 * share, points paging and logout. setUp puts the app in the state a user reaches after the launch
 * page, so every password login lands on MainTabFragmentActivity. moreTab and moreTabAfter build
 * that screen from the login's intent and switch to the more tab. Each screen under test is built
 * from the intent that the previous screen started, captured by opened, so extras pass through as
 * they do in the running app. get and post talk to the backend directly, either to check what a
 * screen loaded or to act as a page script.
 */
package com.solronix.business.ui.activity;

import static com.solronix.business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solronix.business.R;
import com.solronix.business.TestSupport;
import com.solronix.business.YMengApp;
import com.solronix.business.api.HttpApi;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.http.HttpQrcodeReqDomain;
import com.solronix.business.domain.http.HttpQrcodeRespDomain;
import com.solronix.business.tools.ApkStorage;
import com.solronix.business.tools.AppUpdatePrefs;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.MainTabFragmentActivity;
import com.solronix.business.web.CommingSoonWebActivity;
import com.solronix.business.web.HistoryVersionWebActivity;
import com.solronix.business.web.NewVersionWebActivity;
import com.solronix.business.web.js.JSInterface;
import com.solronix.business.widget.pulltorefresh.PullToRefreshListView;
import com.solronix.business.widget.switchbutton.SwitchButton;
import com.solronix.business.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen's "more" tab and the screens it opens, from the app's start: login, main screen,
 * "more".
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    /**
     * Application context used both for setup and for assertions on stored state.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBackend();
        waitUntil(() -> ServerEndpoints.pushHost != null);
        RegistrationStore.clearInfo(app);
        // Blanks the stored version before the launch page runs, so its click is what stores the
        // version, as after a fresh install.
        AppVersionStore.getInstance(app).saveVersionAndState("", 0);
        // the launch page stores this version, so login opens the main screen
        Robolectric.buildActivity(LaunchActivity.class).setup().get().findViewById(R.id.activity_launch_btn).performClick();
    }

    /**
     * Logs in with the password and opens the main screen's "more" tab.
     */
    private MainTabFragmentActivity moreTab(String phone, String password) throws Exception {
        // These are the same steps as LoginActivityTest.passwordLogin, but the login's intent is
        // kept instead of only its class name, so MainTabFragmentActivity can be built from it.
        LoginActivity login = LoginActivityTest.start();
        LoginActivityTest.type(login, R.id.et_password_username, phone);
        LoginActivityTest.type(login, R.id.et_passwd, password);
        return moreTabAfter(login, R.id.btn_login);
    }

    private MainTabFragmentActivity moreTabAfter(LoginActivity login, int loginButton) throws Exception {
        // The main screen is built from the intent login started, then the more tab is clicked;
        // ll_me appearing shows that the tab's views are in place.
        MainTabFragmentActivity main = Robolectric.buildActivity(MainTabFragmentActivity.class, opened(login, loginButton)).setup().get();
        main.findViewById(R.id.tab_more).performClick();
        waitUntil(() -> main.findViewById(R.id.ll_me) != null);
        return main;
    }

    /**
     * Clicks the view and returns the intent of the screen the click opens.
     */
    private static Intent opened(Activity activity, int id) throws Exception {
        // Clears earlier starts so the wait below ends only on the start this click causes.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(id).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Clicks the view of the dialog and returns the screen that the activity under it opens.
     */
    private static String opened(Dialog dialog, Activity activity, int id) throws Exception {
        // Works like the activity overload, but the click is on a view inside the dialog while the
        // start is recorded on the activity beneath it.
        shadowOf(activity).clearNextStartedActivities();
        dialog.findViewById(id).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheMemberAndMeShowsTheirDetails() throws Exception {
        MainTabFragmentActivity main = moreTab("13800000001", "Pass1234");
        // Profile fields arrive from the backend after login, so the name is waited for before the
        // points total is read.
        waitUntil(() -> text(main, R.id.me_textView2).equals("张伟"));
        assertEquals("1200", text(main, R.id.integral_textView3));
        // A password login shows the modify-password row and hides the set-password row; the SMS
        // login test expects the opposite.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_modify_login_pwd).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_set_login_pwd).getVisibility());

        Intent toMe = opened(main, R.id.ll_me);
        assertEquals(MeActivity.class.getName(), toMe.getComponent().getClassName());
        MeActivity me = Robolectric.buildActivity(MeActivity.class, toMe).setup().get();
        assertEquals("张伟", text(me, R.id.tv_me_name));
        assertEquals("13800000001", text(me, R.id.tv_me_phone));
        assertEquals("华东分公司", text(me, R.id.tv_me_department));
    }

    @Test
    public void anExpiredSessionLogsInAgain() throws Exception {
        LoginActivity login = LoginActivityTest.start();
        LoginActivityTest.type(login, R.id.et_password_username, "13800000001");
        LoginActivityTest.type(login, R.id.et_passwd, "Pass1234");
        Intent toMain = opened(login, R.id.btn_login);
        // The session value is read before the session is expired so that a change can be seen
        // afterwards.
        long tmsi = RegistrationStore.getInfo(app).getTmsi();
        TestSupport.expireSession("13800000001");
        MainTabFragmentActivity main = Robolectric.buildActivity(MainTabFragmentActivity.class, toMain).setup().get();
        main.findViewById(R.id.tab_more).performClick();
        // Opening the tab with an expired session must log in again on its own, which shows up as
        // a new tmsi in the stored registration.
        waitUntil(() -> RegistrationStore.getInfo(app).getTmsi() != tmsi);
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        MainTabFragmentActivity main = moreTab("13800000001", "Pass1234");
        assertEquals(HelpActivity.class.getName(), opened(main, R.id.rl_help).getComponent().getClassName());
    }

    @Test
    public void settingsKeepTheSoundChoice() throws Exception {
        Intent toSettings = opened(moreTab("13800000001", "Pass1234"), R.id.rl_shezhi);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        SwitchButton sound = settings.findViewById(R.id.cb_msg_sound);
        // Sound starts on; one click turns it off and writes 0 to sys_msg_sound in the data
        // preferences, where -1 would mean nothing was written.
        assertTrue(sound.isChecked());
        sound.performClick();
        assertEquals(0, app.getSharedPreferences("data", 0).getInt("sys_msg_sound", -1));

        // A second SettingsActivity built from the same intent reads the stored choice: sound off,
        // and vibrate untouched and still on.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        assertFalse(((SwitchButton) again.findViewById(R.id.cb_msg_sound)).isChecked());
        assertTrue(((SwitchButton) again.findViewById(R.id.cb_msg_vibrate)).isChecked());
    }

    /**
     * Types the three entries of the change-password screen and taps done.
     */
    private static void changePassword(ChangeLocalPwd screen, String old, String password, String again) {
        LoginActivityTest.type(screen, R.id.change_local_old_passwd, old);
        LoginActivityTest.type(screen, R.id.change_local_new_passwd1, password);
        LoginActivityTest.type(screen, R.id.change_local_new_passwd2, again);
        screen.findViewById(R.id.change_local_done).performClick();
        // Idles the main looper so the screen's validation toasts are shown before the caller
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Confirms the "log in again" dialog that a password change ends with, and logs in with the
     * password; returns the screen login opens.
     */
    private String reloginWith(Activity screen, String phone, String password) throws Exception {
        // Waits until the latest dialog is one that has btn_ok before clicking it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
        assertEquals(LoginActivity.class.getName(), opened(ShadowDialog.getLatestDialog(), screen, R.id.btn_ok));
        // Confirming logs out, so the stored registration is gone before the new login.
        assertNull(RegistrationStore.getInfo(app));
        return LoginActivityTest.passwordLogin(LoginActivityTest.start(), phone, password);
    }

    @Test
    public void changedPasswordsWork() throws Exception {
        MainTabFragmentActivity main = moreTab("13800000001", "Pass1234");
        ChangeLocalPwd settlement = Robolectric.buildActivity(ChangeLocalPwd.class, opened(main, R.id.rl_modify_jiesuan_pwd)).setup().get();
        // The settlement password is changed first; its screen finishes and shows a success toast.
        changePassword(settlement, "123456", "246810", "246810");
        waitUntil(settlement::isFinishing);
        assertEquals("结算密码修改成功！", ShadowToast.getTextOfLatestToast());

        ChangeLocalPwd login = Robolectric.buildActivity(ChangeLocalPwd.class, opened(main, R.id.rl_modify_login_pwd)).setup().get();
        // Each of the next three attempts fails a different check and leaves the screen open. Five
        // digits is the wrong length, then the two new entries differ, then the old password is
        // wrong, which the backend answers, hence the wait.
        changePassword(login, "Pass1234", "12345", "12345");
        assertEquals("输入的新登录密码位数不对，请检查重新输入！", ShadowToast.getTextOfLatestToast());
        changePassword(login, "Pass1234", "654321", "654322");
        assertEquals("两次输入的登录密码不一致！", ShadowToast.getTextOfLatestToast());
        changePassword(login, "wrong-one", "654321", "654321");
        waitUntil(() -> "原登录密码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        // The valid change ends in the relogin dialog, after which the new password is the one
        // that logs in.
        changePassword(login, "Pass1234", "654321", "654321");
        assertEquals(MainTabFragmentActivity.class.getName(), reloginWith(login, "13800000001", "654321"));
    }

    @Test
    public void smsLoginSetsAPasswordThatLogsIn() throws Exception {
        LoginActivity login = LoginActivityTest.start();
        login.findViewById(R.id.btn_login_sms).performClick();
        LoginActivityTest.type(login, R.id.et_sms_username, "13800000005");
        login.findViewById(R.id.btn_getcode).performClick();
        waitUntil(() -> ((TextView) login.findViewById(R.id.btn_getcode)).getText().toString().endsWith("秒"));
        LoginActivityTest.type(login, R.id.et_code, TestSupport.smsCode("13800000005"));
        MainTabFragmentActivity main = moreTabAfter(login, R.id.btn_login);
        // An account logged in by SMS has no modify-password row; set-password is used instead.
        assertEquals(View.GONE, main.findViewById(R.id.rl_modify_login_pwd).getVisibility());

        // Setting a password ends the same way as changing one: the relogin dialog, then a
        // password login with the new value.
        SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class, opened(main, R.id.rl_set_login_pwd)).setup().get();
        LoginActivityTest.type(set, R.id.et_passwd1, "135790");
        LoginActivityTest.type(set, R.id.et_passwd2, "135790");
        set.findViewById(R.id.btn_done).performClick();
        assertEquals(MainTabFragmentActivity.class.getName(), reloginWith(set, "13800000005", "135790"));
    }

    /**
     * Waits for a dialog with an OK button (the app's own dialogs) to show and returns it.
     */
    private static Dialog okDialog() throws Exception {
        // Also requires the dialog to be showing, so a dismissed dialog still held as the latest
        // one is not returned.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String get(String url) throws Exception {
        // Reads the whole response body and decodes it as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static AboutActivity about(MainTabFragmentActivity main) throws Exception {
        return Robolectric.buildActivity(AboutActivity.class, opened(main, R.id.rl_guanyu)).setup().get();
    }

    @Test
    public void updateCheckDownloadsTheNewerPackageAndTheSameVersionIsCurrent() throws Exception {
        // External storage is reported as mounted so the download can be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AboutActivity about = about(moreTab("13800000001", "Pass1234"));
        // the channel's brand came with the login
        assertEquals("V1.0", text(about, R.id.tv_version_name));
        assertEquals("示例渠道 版权所有", text(about, R.id.tv_copyright_cn));
        about.findViewById(R.id.rl_gengxin).performClick();
        Dialog offer = okDialog();
        // The offer dialog names the newer version, 1.1.
        assertTrue(((TextView) offer.findViewById(R.id.tv_info)).getText().toString().contains("1.1"));
        offer.findViewById(R.id.btn_ok).performClick();
        // the download's notification offers to install the package once it is saved
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for notification 1 to get its content intent, which appears once the package is
        // saved.
        waitUntil(() -> shadowOf(notifications).getNotification(1) != null && shadowOf(notifications).getNotification(1).contentIntent != null);
        assertTrue(AppUpdatePrefs.isDownloaded(app));
        // The saved file must be complete: 65536 bytes in the download directory, named after the
        // version.
        assertEquals(65536, new File(ApkStorage.getDownloadDir(), "solronix_meng_1.1.apk").length());
        Intent install = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getData().toString().endsWith("/solronix_meng_1.1.apk"));

        // Raising the installed versionCode to 2 makes the same check report the app as current.
        YMengApp.getPackageInfo2().versionCode = 2;
        about.findViewById(R.id.rl_gengxin).performClick();
        waitUntil(() -> "已经是最新版本了！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void versionPagesShowTheBackendsNotes() throws Exception {
        MainTabFragmentActivity main = moreTab("13800000001", "Pass1234");
        NewVersionWebActivity news = Robolectric.buildActivity(NewVersionWebActivity.class, opened(main, R.id.rl_new_version)).setup().get();
        String url = shadowOf((WebView) news.findViewById(R.id.webView1)).getLastLoadedUrl();
        // Only the part up to time= is fixed; the value after it varies.
        assertTrue(url.startsWith(TestSupport.BACKEND + "/omc/versionDoc/android-v1.0.html?time="));
        // The page is fetched again over HTTP to check its content, since the Robolectric WebView
        // does not render pages.
        assertTrue(get(url).contains("扫码登录网页版"));

        HistoryVersionWebActivity history = Robolectric.buildActivity(HistoryVersionWebActivity.class,
                opened(about(main), R.id.rl_history_version)).setup().get();
        // History lists the newest first: V1.1 appears before V1.0 in the page.
        String all = get(shadowOf((WebView) history.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertTrue(all.indexOf("V1.1") < all.indexOf("V1.0"));
    }

    @Test
    public void feedbackReachesTheBackend() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, opened(about(moreTab("13800000001", "Pass1234")), R.id.rl_yijian)).setup().get();
        WebView web = feedback.findViewById(R.id.feedback_web);
        assertEquals(TestSupport.BACKEND + "/eas/advice.html", shadowOf(web).getLastLoadedUrl());
        // The served page itself must call Android.resetToken(), which the test then calls by
        // hand.
        assertTrue(get(TestSupport.BACKEND + "/eas/advice.html").contains("Android.resetToken()"));

        // what the page's script does on submit: ask the app for a token, post, show the answer
        JSInterface android = (JSInterface) shadowOf(web).getJavascriptInterface("Android");
        android.resetToken();
        // resetToken answers by loading a javascript: URL into the WebView.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:resetToken("));
        // Splitting on single quotes puts the quoted arguments at odd indexes. For
        // resetToken('a','b','c') the parts are resetToken(, a, a comma, b, a comma, c and ), so
        // token, timestamp and uid sit at 1, 3 and 5.
        String[] token = shadowOf(web).getLastLoadedUrl().split("'");
        JsonObject advice = new JsonObject();
        advice.addProperty("token", token[1]);
        advice.addProperty("timestamp", token[3]);
        advice.addProperty("uid", token[5]);
        advice.addProperty("content", "希望增加夜间模式");
        JsonObject answer = JsonParser.parseString(post("/eas/c/advice/add", advice.toString())).getAsJsonObject();
        assertEquals(200, answer.get("code").getAsInt());
        // Hands the answer to the app as the page would, which shows the app's dialog; its OK
        // button finishes the screen.
        android.showMsg(200, answer.get("msg").getAsString());
        okDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(feedback.isFinishing());
    }

    private static String post(String path, String body) throws Exception {
        // Sends the body as UTF-8 to the backend path and returns the reply as text; setting
        // doOutput and writing a body makes HttpURLConnection send a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(TestSupport.BACKEND + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void comingSoonShowsItsPicture() {
        // as the tab's change-password entry opens it
        Intent intent = new Intent(app, CommingSoonWebActivity.class);
        // The url extra carries a drawable id rather than an address, and the screen shows that
        // picture.
        intent.putExtra("url", R.drawable.more_ic_change_password);
        intent.putExtra("titleContent", "修改密码");
        CommingSoonWebActivity soon = Robolectric.buildActivity(CommingSoonWebActivity.class, intent).setup().get();
        // The image's drawable must have been created from that very resource id.
        assertEquals(R.drawable.more_ic_change_password,
                shadowOf(((ImageView) soon.findViewById(R.id.iv_content)).getDrawable()).getCreatedFromResId());
        assertEquals("修改密码", text(soon, R.id.tv_title));
    }

    /**
     * A camera preview frame (NV21, the camera's landscape size): white, with the QR code of the
     * text in the middle where there is one.
     */
    private static byte[] frame(Point size, String text) throws Exception {
        // NV21 holds a full-size luma plane followed by half as many chroma bytes, so a 640×480
        // frame needs 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[size.x * size.y * 3 / 2];
        // Filling with 0xFF makes every luma byte white; the chroma half is filled too, but the
        // code is drawn only in luma.
        Arrays.fill(nv21, (byte) 0xFF);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
            // Centres the 160×160 code; for a 640×480 frame, left is 240 and top is 160.
            int left = (size.x - 160) / 2, top = (size.y - 160) / 2;
            for (int y = 0; y < 160; y++) {
                for (int x = 0; x < 160; x++) {
                    if (code.get(x, y)) {
                        // Each dark module is written as 0 into the luma plane at row top+y and
                        // column left+x, with a row stride of size.x.
                        nv21[(top + y) * size.x + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    private static HttpQrcodeRespDomain pcStatus() {
        long time = System.currentTimeMillis();
        HttpQrcodeReqDomain query = new HttpQrcodeReqDomain();
        // The token is generated from the stored registration for the same time that goes into
        // reqTimestamp.
        query.setToken(RegistrationStore.getInfo(RuntimeEnvironment.getApplication()).generateToken(time));
        // The uuid comes from CaptureActivity.getPcLoginUuid, so the status returned is that of
        // the scanned code.
        query.setUuid(CaptureActivity.getPcLoginUuid());
        query.reqTimestamp = String.valueOf(time);
        return HttpApi.queryQrcodeStatus(query);
    }

    @Test
    public void scanningThePcCodeLogsThePcInAndOut() throws Exception {
        MainTabFragmentActivity main = moreTab("13800000001", "Pass1234");
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, opened(main, R.id.rl_scan)).setup().get();
        // the device makes the preview surface
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) capture.findViewById(R.id.capture_preview)).getFakeSurfaceHolder();
        // Iterates over a copy, so the loop is unaffected if a callback changes the list during
        // surfaceCreated.
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceCreated(surface);
        }
        // The screen's camera is read from the camera manager's private field to reach its shadow.
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(capture.getCameraManager(), "camera"));
        // Frames are made at the camera manager's preview size, which frame also uses to centre
        // the code.
        Point size = capture.getCameraManager().getPreviewSize();
        // The code the backend issues for a PC login, read from qrcodeData.
        String pcCode = JsonParser.parseString(get(TestSupport.BACKEND + "/ems/pc/qrcode")).getAsJsonObject().get("qrcodeData").getAsString();

        // a frame without a code: the next frame is asked for
        Object askedFor = ReflectionHelpers.getField(camera, "previewCallback");
        camera.invokePreviewCallback(frame(size, null));
        // The previewCallback field being replaced by a new object shows that the screen asked for
        // a frame again.
        waitUntil(() -> ReflectionHelpers.getField(camera, "previewCallback") != askedFor);
        // a code the server didn't hand out: refused, and scanning goes on a second later
        Object askedAgain = ReflectionHelpers.getField(camera, "previewCallback");
        camera.invokePreviewCallback(frame(size, "solronix-pc-login:not-issued"));
        waitUntil(() -> "错误的二维码".equals(ShadowToast.getTextOfLatestToast()));
        // Advancing the main looper by one second lets the delayed restart run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ReflectionHelpers.getField(camera, "previewCallback") != askedAgain);
        // Clears earlier starts so the wait below ends only on the start caused by the issued
        // code.
        shadowOf(capture).clearNextStartedActivities();
        camera.invokePreviewCallback(frame(size, pcCode));
        waitUntil(() -> shadowOf(capture).peekNextStartedActivity() != null);
        Intent toConfirm = shadowOf(capture).getNextStartedActivity();

        PCLoginManagerActivity confirm = Robolectric.buildActivity(PCLoginManagerActivity.class, toConfirm).setup().get();
        // Confirming on PCLoginManagerActivity returns to the main screen and marks the login
        // successful; the backend then reports status 30 for the uuid.
        assertEquals(MainTabFragmentActivity.class.getName(), opened(confirm, R.id.btn_pclogin).getComponent().getClassName());
        assertTrue(PCLoginManagerActivity.getLoginSuccess());
        assertEquals("30", pcStatus().getData().getStatus());

        // the PC's login as the work tab shows it; its exit logs the PC out
        Intent manage = new Intent(app, PCLoginManagerActivity.class).putExtra("IS_SCAN_OR_QUERY", false);
        // Built with IS_SCAN_OR_QUERY set to false, the same button logs the PC out once its
        // dialog is confirmed.
        PCLoginManagerActivity logoutPc = Robolectric.buildActivity(PCLoginManagerActivity.class, manage).setup().get();
        logoutPc.findViewById(R.id.btn_pclogin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The backend status reaches 40 only after the logout request is answered, hence the
        // polling.
        waitUntil(() -> "40".equals(pcStatus().getData().getStatus()));
        assertFalse(PCLoginManagerActivity.getLoginSuccess());
    }

    @Test
    public void shareHandsSmsAndCopyToTheAppsEntries() throws Exception {
        MainTabFragmentActivity main = moreTab("13800000001", "Pass1234");
        // shareChoice opens the share dialog anew each time, so each choice starts from a fresh
        // dialog.
        shareChoice(main, "短信").performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS text must end with the share link; whatever comes before it is not checked.
        assertTrue(sms.getStringExtra("sms_body").endsWith("http://share.example/share/app.html"));

        shareChoice(main, "复制链接").performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getText().toString().endsWith("http://share.example/share/app.html"));
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the tab's share choices and returns the one with the label.
     */
    private static View shareChoice(Activity main, String label) {
        // Clears earlier starts so that a start after clicking the choice is the one the caller
        // reads.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.rl_share).performClick();
        ArrayList<View> found = new ArrayList<>();
        // Searches the latest dialog's window for views whose text matches the label; the first
        // match is returned, and a missing label throws from get(0).
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Drags a finger on the view from one height to another.
     */
    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // One gesture: down at x 50, then ten moves in 20 ms steps, then up at 300 ms, all sharing
        // downTime t.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Move i is at fromY plus i tenths of the distance; going from 780 to 20, each step
            // moves 76 pixels up.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    /**
     * Scrolls the list to its last row and pulls it up there, which loads the next page.
     */
    private static void pullUpAtTheEnd(PullToRefreshListView list) {
        ListView rows = list.getRefreshableView();
        // Selecting the last row scrolls it into view, and idling lets the list lay out before the
        // drag.
        rows.setSelection(rows.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Dragging from 20 above the bottom to 20 from the top is a pull up at the end of the
        // list.
        drag(list, list.getHeight() - 20, 20);
    }

    @Test
    public void pointsShowTheTotalsAndTheirRecordsPageByPageAndFiltered() throws Exception {
        UserIntegralActivity points = Robolectric.buildActivity(UserIntegralActivity.class,
                opened(moreTab("13800000001", "Pass1234"), R.id.rl_integral)).setup().get();
        // The totals arrive from the backend, so the total is waited for before the other fields
        // are read.
        waitUntil(() -> text(points, R.id.tv_user_integral_activity_total_integral).equals("1200"));
        assertEquals("800", text(points, R.id.tv_user_integral_activity_convertible_integral));
        assertEquals("300", text(points, R.id.tv_user_integral_activity_converted_integral));
        assertEquals("100", text(points, R.id.tv_user_integral_activity_original_integral));
        assertEquals("2026-11-30", text(points, R.id.tv_user_integral_activity_statistical_deadline));

        UserIntegralDetailActivity detail = Robolectric.buildActivity(UserIntegralDetailActivity.class,
                opened(points, R.id.ll_user_integral_activity_total_integral_container)).setup().get();
        PullToRefreshListView list = detail.findViewById(R.id.ptrlv_user_integral_detail_activity_list);
        ListView rows = list.getRefreshableView();
        // The first page holds 10 records.
        waitUntil(() -> rows.getCount() == 1 + 10);   // the refresh header, then the records
        pullUpAtTheEnd(list);
        // The second pull adds 3 more, 13 in all, and refreshing must have stopped before the next
        // pull.
        waitUntil(() -> rows.getCount() == 1 + 13 && !list.isRefreshing());
        pullUpAtTheEnd(list);
        // A third page has no records, so the pull shows a toast and leaves 13 rows.
        waitUntil(() -> ShadowToast.getLatestToast() != null
                && "没有更多数据了".equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));
        assertEquals(1 + 13, rows.getCount());

        detail.findViewById(R.id.btn_title_info).performClick();
        // The filter menu is a popup window; picking gift reloads the list with 5 records, the
        // first of which shows +80.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_user_integral_detail_activity_menu_gift).performClick();
        waitUntil(() -> rows.getCount() == 1 + 5);
        assertEquals("+80", ((TextView) rows.getAdapter().getView(1, null, rows)
                .findViewById(R.id.tv_user_integral_detail_activity_gift)).getText().toString());
    }

    @Test
    public void logoutEndsTheSessionAndTheNextStartAsksForLogin() throws Exception {
        MainTabFragmentActivity main = moreTab("13800000001", "Pass1234");
        main.findViewById(R.id.more_exit).performClick();
        // Logout is confirmed through the app's OK dialog; it opens login, clears the registration
        // and finishes the main screen.
        assertEquals(LoginActivity.class.getName(), opened(okDialog(), main, R.id.btn_ok));
        assertNull(RegistrationStore.getInfo(app));
        assertTrue(main.isFinishing());

        LoginActivity next = LoginActivityTest.start();
        // A later start of login stays on that screen: with no stored session nothing is started,
        // and the login button is visible.
        assertNull(shadowOf(next).getNextStartedActivity());
        assertEquals(View.VISIBLE, next.findViewById(R.id.btn_login).getVisibility());
    }
}
