/*
 * Fetches the shared chat store in onCreate and exposes it under two field names that point to the
 * same object, so subclasses may use either. Subclasses must call super.onCreate before they touch
 * either field.
 */
package com.solronix.business.im.ui.base;

import android.os.Build;
import android.os.Bundle;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.ui.base.BaseActivity;

/**
 * 聊天界面基类: the chat store of the logged-in user (messageStore, the one-to-one screen's name,
 * and messageDb, the group screen's) and the chat screens' status bar.
 */
public class BaseChatActivity extends BaseActivity {

    protected AppVersionStore messageStore;
    protected AppVersionStore messageDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageStore = AppVersionStore.getInstance(this);
        messageDb = messageStore;
    }

    /**
     * Tints the status bar as the chat's title bar, once the screen's layout is set.
     */
    public void initBaseViews() {
        // The tint is applied only on KitKat and later; earlier versions keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setStatusBarTint(this, getResources().getColor(R.color.bussiness_common_title_bg_color));
        }
    }
}
