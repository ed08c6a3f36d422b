/*
 * Static helpers holding no state of their own: lookups go through Resources.getIdentifier, the
 * soft keyboard through InputMethodManager, and the import flag through a private
 * SharedPreferences file.
 */
package com.solronix.business.im.widget.keyboard.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The emoji keyboard's helpers: resource ids by name, the soft keyboard, and whether the emoji
 * database has been imported (kept in the app's preferences).
 */
public class KeyboardUtils {

    private static final String PREFS = "emoji_keyboard";
    private static final String KEY_INIT_DB = "isInitDb";

    /**
     * Returns 0 when no resource of that name and type exists in the app's package, which
     * EmojisToolBarView checks before using the id.
     */
    public static int getResouceID(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static void openSoftKeyboard(EditText editText) {
        // Focus comes first because showSoftInput acts on the view that holds input focus.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void closeSoftKeyboard(Context context) {
        // Only an Activity has a current focus to take the window token from; any other Context is
        // ignored.
        if (!(context instanceof Activity)) {
            return;
        }
        View focus = ((Activity) context).getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static boolean isInitDb(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_INIT_DB, false);
    }

    public static void setIsInitDb(Context context, boolean initDb) {
        // apply() writes asynchronously: the new value is readable at once but reaches disk later.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_INIT_DB, initDb).apply();
    }
}
