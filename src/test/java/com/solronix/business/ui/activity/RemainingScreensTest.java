/*
 * Opens screens directly on hand-built intents under Robolectric and checks what each one shows or
 * does: the shake screen's vibration and event, extras shown in views, card-number grouping with
 * the hand-off to the next payment step, the web page's JavaScript bridge and dialog, and settings
 * that persist across two launches. Every test builds its screen through open, which sets the
 * intent's target class, and reads labels through text. The shake test registers this test
 * instance on the default EventBus so onEvent can capture what is posted, and it must unregister
 * afterwards because the default bus is shared by the whole process.
 */
package com.solronix.business.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.domain.event.BusShakeEvent;
import com.solronix.business.web.ChangePasswordWebActivity;
import com.solronix.business.web.CheckUserInfoWeb;
import com.solronix.business.web.js.JSInterface;
import com.solronix.business.zxing.activity.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import dalbelia.idcard.android.DalbeliaIDCardMainActivity;
import dalbelia.idcard.android.IDCardCfg;
import de.greenrobot.event.EventBus;

/**
 * Screens that nothing in the app opens yet, each opened on its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class RemainingScreensTest {
    /**
     * Application context shared with the activities under test, so system services and shared
     * preferences seen here are the ones they use.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Last event delivered to onEvent; it stays null until something is posted while this instance
     * is registered.
     */
    private BusShakeEvent shaken;

    /**
     * EventBus finds this handler by its onEvent name once the instance is registered, and stores
     * the event for the shake test to inspect.
     */
    public void onEvent(BusShakeEvent event) {
        shaken = event;
    }

    /**
     * Points the caller's bare intent, which carries only extras, at the requested class, then
     * runs the activity through create, start and resume with setup and returns the live instance.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /**
     * Casts the found view to TextView, so an id that is missing from the layout or is not a text
     * view fails the test here.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void shakeVibratesAnimatesThenClosesAndTellsTheOpener() {
        EventBus.getDefault().register(this);
        // The From extra is expected to come back later as the posted event's source.
        ShakeActivity shake = open(ShakeActivity.class, new Intent().putExtra("From", "MainTab"));
        // The vibrator shadow records the duration of the last vibrate call, so 250 ms must
        // already have been requested during setup.
        assertEquals(250, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        // After 500 ms of fake time the screen must still be open, so closing waits for the back
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shake.isFinishing());
        shake.onBackPressed();
        // 900 ms of fake time lets delayed work after the back press run before the finishing
        // state and the posted event are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(shake.isFinishing());
        assertEquals("MainTab", shaken.source);
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void screensShowWhatTheirIntentsCarry() {
        // Here the url extra is a drawable resource id rather than a string, and the screen is
        // expected to show that drawable in iv_content.
        ChangePasswordWebActivity help = open(ChangePasswordWebActivity.class, new Intent()
                .putExtra("url", R.drawable.more_ic_change_password).putExtra("titleContent", "修改密码说明"));
        assertEquals("修改密码说明", text(help, R.id.tv_title));
        assertEquals(R.drawable.more_ic_change_password,
                shadowOf(((ImageView) help.findViewById(R.id.iv_content)).getDrawable()).getCreatedFromResId());

        // A 40 by 40 image sent as PNG bytes; although width and height extras of 200 are also
        // passed, the shown bitmap must still be 40 pixels wide.
        Bitmap code = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        code.compress(Bitmap.CompressFormat.PNG, 100, png);
        ResultActivity result = open(ResultActivity.class, new Intent().putExtra("result", "solronix-pc-login:1")
                .putExtra("width", 200).putExtra("height", 200).putExtra("barcode_bitmap", png.toByteArray()));
        assertEquals("solronix-pc-login:1", text(result, R.id.result_text));
        assertEquals(40, ((BitmapDrawable) ((ImageView) result.findViewById(R.id.result_image)).getDrawable()).getBitmap().getWidth());

        // With an empty intent the screen only has to inflate its layout for the done button to be
        // found.
        assertNotNull(open(DalbeliaIDCardMainActivity.class, new Intent()).findViewById(R.id.business1_btn_done));
    }

    @Test
    public void fastPayCardNumberIsGroupedAndLeadsToThePayment() {
        // Written before the activity is created so the stored card number is already filled in on
        // open.
        app.getSharedPreferences("19fuInfo", 0).edit().putString("bankCardNum", "6222020000001234").commit();
        FastPay1Activity card = open(FastPay1Activity.class, new Intent().putExtra("money", "50"));
        assertEquals("50", text(card, R.id.activity_fast_pay1_value));
        assertEquals("6222020000001234", text(card, R.id.activity_fast_pay1_et));
        ((EditText) card.findViewById(R.id.activity_fast_pay1_et)).setText("622202000000123456");
        assertEquals("6222 0200 0000 1234 56", text(card, R.id.activity_fast_pay1_et));
        assertTrue(card.findViewById(R.id.activity_fast_pay1_btn).isEnabled());
        // Clicking the enabled button starts FastPay2Activity, and the amount must pass through
        // unchanged.
        card.findViewById(R.id.activity_fast_pay1_btn).performClick();
        Intent next = shadowOf(card).getNextStartedActivity();
        assertEquals(FastPay2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("50", next.getStringExtra("money"));
    }

    @Test
    public void userInfoPageAnswersItsBridge() {
        CheckUserInfoWeb page = open(CheckUserInfoWeb.class, new Intent().putExtra("url", "http://127.0.0.1:18080/eas/charge.html")
                .putExtra("titleContent", "用户信息").putExtra("phoneNum", "13900000001"));
        WebView web = page.findViewById(R.id.webView1);
        assertEquals("http://127.0.0.1:18080/eas/charge.html", shadowOf(web).getLastLoadedUrl());
        // The page registers its bridge under the name Android, and getOperator must return the
        // phone number from the intent.
        JSInterface bridge = (JSInterface) shadowOf(web).getJavascriptInterface("Android");
        assertEquals("13900000001", bridge.getOperator());
        bridge.showMsg(200, "办理成功");
        // showMsg hands its work to the main thread, so the looper must run before the dialog can
        // be found.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("办理成功", ((TextView) dialog.findViewById(R.id.tv_content_info)).getText().toString());
        // Confirming the message dialog must also finish the page.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void recognitionSettingsAreSavedAndReadBack() {
        // Set before opening so the screen sees mounted external storage while it is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IDCardCfg cfg = open(IDCardCfg.class, new Intent());
        ((RadioButton) cfg.findViewById(R.style.list_view_style)).setChecked(true);
        cfg.findViewById(R.style.payeco_fullHeightDialog).performClick();
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        cfg.findViewById(R.style.payeco_keyboardDigitButton_hx).performClick();
        assertTrue(cfg.isFinishing());
        // A fresh second instance must read the saved choice back and show the same option
        // checked.
        assertTrue(((RadioButton) open(IDCardCfg.class, new Intent()).findViewById(R.style.list_view_style)).isChecked());
    }
}
