/*
 * Each call starts a new thread that fetches the URL over HttpURLConnection into a ".part" file
 * beside the target in the app's files folder. The file is then renamed into place, so the target
 * name appears only after the whole body is written. Calls are independent, and nothing reports
 * completion or failure to the caller.
 */
package com.solronix.business.tools;

import com.solronix.business.YMengApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a file from the app's servers into the app's files folder, under the URL's last path
 * segment, on a background thread. A failed download leaves nothing behind.
 */
public class FileDownloader {

    public static void download(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file name is everything after the last slash: a URL ending in /a/b.png saves
                // as b.png.
                String name = url.substring(url.lastIndexOf('/') + 1);
                File target = new File(YMengApp.getAppContext().getFilesDir(), name);
                File part = new File(target.getPath() + ".part");
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting and each read give up after 40 seconds, which surfaces as an
                    // exception and reaches the cleanup below.
                    connection.setConnectTimeout(40000);
                    connection.setReadTimeout(40000);
                    // Any status other than 200 ends the download before a .part file is created.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    // try-with-resources closes both streams before the rename, so the file is
                    // flushed and closed when it moves.
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    part.renameTo(target);
                } catch (Exception e) {
                    // Any failure, including a timeout mid-body, deletes the partial file; a
                    // target left by an earlier download is not touched.
                    part.delete();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
