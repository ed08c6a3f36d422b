/*
 * Holds global notification switches that are read once from preferences.
 */
package com.solronix.business.app;

import android.content.Context;

import com.solronix.business.YMengApp;
import com.solronix.business.tools.DefaultFlags;

/**
 * 全局设置
 */
public class AppGlobals {

    /**
     * 新消息提醒: sound and vibration, 1 on and 0 off. They start from the choice stored under
     * "sys_msg_sound" / "sys_msg_vibrator" in the private "data" preferences (SettingsActivity
     * writes them), so a choice holds across starts; with none stored, from DefaultFlags.
     */
    public static class MsgSoundConfig {
        /**
         * Both fields are set when MsgSoundConfig is first used, so YMengApp's context must be
         * ready by then. A later preference write reaches them only if the field is assigned as
         * well.
         */
        public static int sound = stored("sys_msg_sound", DefaultFlags.primaryFlag);
        public static int vibrator = stored("sys_msg_vibrator", DefaultFlags.secondaryFlag);

        private static int stored(String key, int defaultValue) {
            return YMengApp.getAppContext().getSharedPreferences("data", Context.MODE_PRIVATE).getInt(key, defaultValue);
        }
    }
}
