/*
 * Resolves the public Download folder where update packages are kept, returning null so callers
 * can skip storage when external storage is absent or the folder cannot be created.
 */
package com.solronix.business.tools;

import android.os.Environment;

import java.io.File;

/**
 * 更新包的存放位置
 */
public class ApkStorage {

    /**
     * The shared Download folder, made if missing; null when external storage is not mounted or
     * the folder cannot be made.
     */
    public static File getDownloadDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs runs only when the folder is missing; an existing folder is returned as it is.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }
}
