/*
 * Shows a launch page only while the stored launch state is 0, and otherwise goes straight to
 * LoginActivity. onCreate asks checkSessionValid, which first seeds the saved version code and
 * state if none is stored yet. The page's button saves state 1 for the current version code, so
 * later launches skip the page, and then opens login.
 */
package com.solronix.business.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solronix.business.R;
import com.solronix.business.YMengApp;
import com.solronix.business.cache.db.AppVersionStore;

/**
 *  启动页
 */
public class LaunchActivity extends Activity {

    private ImageView   launchImageView;

    private AppVersionStore launchPrefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this branch is taken, no layout is set and initViews never runs, so launchImageView
        // stays null; onDestroy checks for that.
        if (!checkSessionValid()) {
            startActivity(new Intent(getApplication(), LoginActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_launch);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 透明状态栏
                setTranslucentStatus(this, true);
            }
            initViews();
        }
    }

    /**
     * 是否显示启动页，返回false则直接进入登录页
     */
    private boolean checkSessionValid() {

        // 计算是否启动过
        launchPrefs = AppVersionStore.getInstance(getApplicationContext());
        // Seeding happens only when no version code is stored. An existing entry is kept, so the
        // returned state is whatever was last saved.
        if (TextUtils.isEmpty(launchPrefs.getLastVersionCode())) {
            if (!isFirstLaunchOrUpgrade()) {
                launchPrefs.saveVersionAndState(YMengApp.getDeviceInfo().appVersionCode, 1);
            } else {
                launchPrefs.saveVersionAndState(YMengApp.getDeviceInfo().appVersionCode, 0);
            }
        }
        // 状态为0（第一次安装或升级后）时显示启动页
        return launchPrefs.getLaunchState() == 0;
    }

    /**
     * 是否是第一次安装或升级
     */
    private boolean isFirstLaunchOrUpgrade() {
        String savedVersion = launchPrefs.getLastVersionCode();

        // True when nothing is saved, when the saved code differs from the current app version
        // code, or when the state is still 0. For example, saved "5" with current "6" gives true.
        if (TextUtils.isEmpty(savedVersion) || !TextUtils.equals(savedVersion, YMengApp.getDeviceInfo().appVersionCode)
                || launchPrefs.getLaunchState() == 0) {
            return true;
        } else {
            return false;
        }
    }

    @TargetApi(19)
    protected static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Sets or clears only the translucent-status bit and leaves the other window flags as
            // they are.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void initViews() {
        // 启动页图片
        launchImageView = (ImageView)findViewById(R.id.activity_launch_iv);
        launchImageView.setImageDrawable(getResources().getDrawable(R.drawable.ym_launch));

        // 底部按钮
        findViewById(R.id.activity_launch_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving state 1 here makes checkSessionValid return false on later launches.
                launchPrefs.saveVersionAndState(YMengApp.getDeviceInfo().appVersionCode, 1);
                Intent intent = new Intent();
                intent.setClass(getApplication(), LoginActivity.class);
                startActivity(intent);
                // Finishing removes this page, so Back from login does not return to it.
                finish();
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 回收背景图
        if (launchImageView != null) {
            // Only a BitmapDrawable background has its bitmap recycled. Other drawable types, or
            // no background, are left alone.
            Drawable drawable = launchImageView.getBackground();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) drawable;
                bd.getBitmap().recycle();
            }
        }
    }

}
