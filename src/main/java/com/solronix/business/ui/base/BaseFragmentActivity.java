/*
 * Sets up every screen's shared state in onCreate and registers a receiver for the session-end
 * broadcast there, which onDestroy unregisters. isResumed, kept by onResume and onPause, lets only
 * the screen in front answer; it shows one dialog whose button clears the stored login and
 * restarts at login in a fresh task. startActivityForResult sends request codes with upper bits
 * set around the support library's check. setContentLayout and setBaseLayout put the base layout
 * in place once and swap what its content area holds.
 */
package com.solronix.business.ui.base;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.LoginActivity;

/**
 * 界面基类: the screen's content layout, the app's context and store, and the answer to the
 * broadcast "com.solronix.business.broadcast.alarm" (extras msg, model) that screens send when the
 * server ends the session: a dialog, then the stored login is cleared and login opens.
 */
public class BaseFragmentActivity extends FragmentActivity {
    public static final String ACTION_ALARM = "com.solronix.business.broadcast.alarm";

    /**
     * The application context, used where the action can outlive this screen, such as the dialog
     * button's.
     */
    protected Context appContext;
    protected Context context;
    protected AppVersionStore commDBDAO;
    private ViewGroup contentLayout;
    private BroadcastReceiver alarmReceiver;
    protected Dialog alarmDialog;
    /**
     * True only between onResume and onPause.
     */
    private boolean isResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        context = this;
        commDBDAO = AppVersionStore.getInstance(appContext);
        alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the screen in the foreground answers; without "msg" the default text shows.
                String msg = intent.getStringExtra("msg");
                if (isResumed && !isFinishing()) {
                    showAlarmDialog(msg != null ? msg : "您的帐号在别处登录，请重新登录！");
                }
            }
        };
        // From API 33 the receiver is registered as not exported, so only broadcasts from within
        // the app reach it; earlier versions take no flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(alarmReceiver, new IntentFilter(ACTION_ALARM), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(alarmReceiver, new IntentFilter(ACTION_ALARM));
        }
    }

    private void showAlarmDialog(String msg) {
        // A dialog already showing is kept, so repeated broadcasts never stack dialogs.
        if (alarmDialog != null && alarmDialog.isShowing()) {
            return;
        }
        alarmDialog = DialogUtils.createIosDialog(this, msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistrationStore.clearInfo(appContext);
                Intent intent = new Intent(appContext, LoginActivity.class);
                // Starting login in a new task with the old task cleared leaves no screen of the
                // ended session to go back to.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }, "确定");
        alarmDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate; every screen holds its own receiver.
        unregisterReceiver(alarmReceiver);
    }

    /**
     * The card screens ask for results with codes past 16 bits (0x10010 and up), which this
     * support library's FragmentActivity refuses (it keeps the upper bits for fragments); those
     * go out as a plain Activity start, and the result comes back to onActivityResult as before.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The two-argument form goes through the three-argument one, so both pass the same check.
        startActivityForResult(intent, requestCode, null);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Any bit above the lower 16 sends the plain start: 0x10010 & 0xffff0000 is 0x10000, so it
        // goes around the support check, while 0x10 goes to super.
        if ((requestCode & 0xffff0000) != 0) {
            startActivityFromChild(this, intent, requestCode, options);
        } else {
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    /**
     * Sets the base layout, whose content area then holds the given layout.
     */
    public void setContentLayout(int layoutId) {
        setBaseLayout();
        // Each call replaces whatever the content area held.
        contentLayout.removeAllViews();
        LayoutInflater.from(this).inflate(layoutId, contentLayout, true);
    }

    /**
     * Sets the base layout (head area above content area) once.
     */
    protected void setBaseLayout() {
        // contentLayout doubles as the marker that the base layout is set; it stays null until
        // then, as does getContentLayout's result.
        if (contentLayout == null) {
            setContentView(R.layout.activity_base);
            contentLayout = (ViewGroup) findViewById(R.id.base_content);
        }
    }

    /**
     * Shows the default head (layout_default_head, read by TitleBarHelper) above the content.
     */
    public void initBaseViews() {
        setBaseLayout();
        ViewGroup head = (ViewGroup) findViewById(R.id.base_head);
        head.removeAllViews();
        LayoutInflater.from(this).inflate(R.layout.layout_default_head, head, true);
        head.setVisibility(View.VISIBLE);
    }

    public ViewGroup getContentLayout() {
        return contentLayout;
    }
}
