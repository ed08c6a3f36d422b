/*
 * Stand-in for MobTools (com.mob.tools, ShareSDK's helper library), which no registry serves: its
 * resource helper, here only the cache path and string lookup.
 */
package com.mob.tools.b;

import android.content.Context;

import java.io.File;

public class g {

    /**
     * The app's cache folder for the category (the folder itself for null), made if missing, as
     * a path ending with the separator.
     */
    public static String c(Context context, String category) {
        File dir = category == null ? context.getCacheDir() : new File(context.getCacheDir(), category);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * The id of the app's string resource of that name; 0 when there is none.
     */
    public static int a(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "string", context.getPackageName());
    }
}
