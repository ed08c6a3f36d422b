package com.solronix.business.ui.activity;

import static com.solronix.business.TestSupport.waitUntil;
import static com.solronix.business.ui.activity.LoginActivityTest.passwordLogin;
import static com.solronix.business.ui.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
public class CardBusinessTest {

    @Before
    public void login() throws Exception {
        TestSupport.resetBackend();
        waitUntil(() -> ServerEndpoints.pushHost != null);
        RegistrationStore.clearInfo(RuntimeEnvironment.getApplication());
        passwordLogin(LoginActivityTest.start(), "13800000001", "Pass1234");
    }

    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent()).setup().get();
    }

    static Intent next(Activity from) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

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
        Intent toInfo = next(check);
        assertEquals("13900000001", toInfo.getStringExtra("phoneNum"));

        CheckUserInfoActivity2 info = Robolectric.buildActivity(CheckUserInfoActivity2.class, toInfo).setup().get();
        waitUntil(() -> text(info, R.id.activity_check_userinfo_user).equals("刘洋")
                && text(info, R.id.activity_check_userinfo_balance).equals("52.3"));
        assertEquals("41.8", text(info, R.id.activity_check_userinfo_pay));

        int[] rows = {R.id.activity_check_userinfo_huafei, R.id.activity_check_userinfo_history_dill,
                R.id.activity_check_userinfo_yiding, R.id.activity_check_userinfo_rl, R.id.activity_check_userinfo_yuliang,
                R.id.activity_check_userinfo_jiaofei, R.id.activity_check_userinfo_xiangdan};
        for (int row : rows) {
            info.findViewById(row).performClick();
            Intent toPage = shadowOf(info).getNextStartedActivity();
            String url = toPage.getStringExtra("url");
            Activity page = Robolectric.buildActivity(
                    Class.forName(toPage.getComponent().getClassName()).asSubclass(Activity.class), toPage).setup().get();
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
        waitUntil(() -> text(check, R.id.business1_et_pwd).isEmpty());
        assertEquals("服务密码错误，请重新输入！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void servicePasswordIsChanged() throws Exception {
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        type(change, R.id.change_pwd_phone, "13900000001");
        type(change, R.id.change_pwd_old_pwd, "123456");
        change.findViewById(R.id.change_pwd_verify).performClick();
        waitUntil(() -> change.findViewById(R.id.change_pwd_second).getVisibility() == View.VISIBLE);
        type(change, R.id.change_pwd_new_pwd, "246810");
        type(change, R.id.change_pwd_sure_new_pwd, "246810");
        change.findViewById(R.id.change_pwd_done).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_ok).performClick();
        waitUntil(change::isFinishing);
        assertEquals("服务密码修改成功", ShadowToast.getTextOfLatestToast());

        // the old password no longer passes, the new one does
        CheckUserInfoActivity1 check = open(CheckUserInfoActivity1.class);
        type(check, R.id.business1_et_phone, "13900000001");
        type(check, R.id.business1_et_pwd, "246810");
        check.findViewById(R.id.business1_btn_done).performClick();
        assertEquals(CheckUserInfoActivity2.class.getName(), next(check).getComponent().getClassName());
    }

    @Test
    public void openCardHelpLoadsTheHelpPage() throws Exception {
        String url = ServerEndpoints.buildUrl("/eas/verified/kaikahelp/help02.html", 3, 1) + "?time=1";
        Intent intent = new Intent().putExtra("titleContent", "帮助").putExtra("url", url);
        OpenCardHelperWeb help = Robolectric.buildActivity(OpenCardHelperWeb.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertTrue(get(url).contains("成卡开户"));
    }
}
