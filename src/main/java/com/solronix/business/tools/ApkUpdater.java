/*
 * Downloads an APK update on a background thread into ApkStorage's download directory as
 * solronix_meng_<versionName>.apk. Unless the download is silent, it shows progress in
 * notification 1. On success it marks the download done and saves the version in AppUpdatePrefs.
 * The static downloading flag is set before the thread starts and cleared on every exit path. The
 * cancelled flag is checked after each chunk so setCancelled can stop a running download.
 */
package com.solronix.business.tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.solronix.business.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkUpdater {
    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private static ApkUpdater instance;
    public static boolean downloading = false;
    public static boolean silent = false;

    /**
     * Used only as the connect timeout. No read timeout is set here.
     */
    private final int timeoutMillis = 8000;

    private boolean cancelled = false;

    private ApkUpdater(Context context) {
        this.context = context;
    }

    /**
     * The first Context passed is kept for good. Later calls return that same instance whatever
     * Context they pass.
     */
    public static ApkUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new ApkUpdater(context);
        }

        return instance;
    }

    public void startDownload(final boolean silent, final long version, final String versionName, final String url) {
        // Set on the caller's thread before the worker starts, so a check made right after this
        // call already sees true.
        downloading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clearing this first keeps a previously finished APK from still reading as
                // downloaded while this one is in progress or after it fails.
                AppUpdatePrefs.setDownloaded(context, false);
                // Writes the static silent field through the instance, so every caller sees the
                // latest mode.
                ApkUpdater.this.silent = silent;
                if (!silent) {
                    notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationBuilder = new NotificationCompat.Builder(context);
                    notificationBuilder.setSmallIcon(R.drawable.notification_bar_icon);
                    notificationBuilder.setTicker("示例应用，更新包正在下载中...");
                    notificationBuilder.setContentTitle("示例应用");
                    notificationBuilder.setContentText("正在下载");
                    // An indeterminate bar is shown until the first chunk gives a real percentage.
                    notificationBuilder.setProgress(0, 0, true);
                    notificationBuilder.setAutoCancel(false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
                try {

                    String downloadUrl = url;
                    // Each failure branch follows the same pattern: it clears downloading,
                    // switches a visible notification to the failure text and ends the thread.
                    if (TextUtils.isEmpty(downloadUrl)) {
                        downloading = false;
                        if (!silent) {
                            notificationBuilder.setProgress(0, 0, false);
                            notificationBuilder.setContentText("下载失败");
                            notificationManager.notify(1, notificationBuilder.build());
                        }
                        return;
                    }
                    File fileDir = ApkStorage.getDownloadDir();
                    if (fileDir == null) {
                        downloading = false;
                        if (!silent) {
                            notificationBuilder.setProgress(0, 0, false);
                            notificationBuilder.setContentText("下载失败");
                            notificationManager.notify(1, notificationBuilder.build());
                        }
                        return;
                    }
                    String fileName = "solronix_meng_" + versionName + ".apk";
                    File localFile = new File(fileDir, fileName);

                    URL uri = null;
                    uri = new URL(downloadUrl);
                    HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
                    connection.setConnectTimeout(timeoutMillis);
                    connection.connect();
                    // HttpURLConnection follows same-protocol redirects by itself, so only a final
                    // status other than 200 counts as failure here.
                    if (connection.getResponseCode() != 200) {
                        downloading = false;
                        if (!silent) {
                            notificationBuilder.setProgress(0, 0, false);
                            notificationBuilder.setContentText("下载失败");
                            notificationManager.notify(1, notificationBuilder.build());
                        }
                        return;
                    }
                    // This is -1 when the server sends no length.
                    int contentLength = connection.getContentLength();

                    InputStream inputStream = connection.getInputStream();
                    FileOutputStream fileOutputStream = new FileOutputStream(localFile);
                    byte[] buffer = new byte[16384];
                    int length = 0;
                    int percent = -1;
                    long downloaded = 0;
                    while ((length = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, length);

                        downloaded += length;
                        // The percentage is taken from the bytes written so far: 4,915,200 of
                        // 9,830,400 gives 50. A zero content length divides by zero, and the catch
                        // below reports that as a failed download.
                        int newPercent = (int) (downloaded * 100 / contentLength);
                        // The notification is posted again only when the integer percentage
                        // changes, which caps progress updates at about 101.
                        if (!silent && percent != newPercent) {
                            percent = newPercent;
                            notificationBuilder.setProgress(100, newPercent, false);
                            notificationBuilder.setContentText("正在下载：" + newPercent + "%");
                            notificationManager.notify(1, notificationBuilder.build());
                        }
                        // A cancelled download stops after the current chunk and leaves the partly
                        // written file on disk.
                        if (cancelled) {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            inputStream.close();
                            downloading = false;
                            if (!silent) {
                                notificationBuilder.setProgress(0, 0, false);
                                notificationBuilder.setContentText("下载失败");
                                notificationManager.notify(1, notificationBuilder.build());
                            }
                            return;
                        }
                    }
                    fileOutputStream.flush();
                    fileOutputStream. close();
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    downloading = false;
                    if (!silent) {
                        notificationBuilder.setProgress(0, 0, false);
                        notificationBuilder.setContentText("下载失败");
                        notificationManager.notify(1, notificationBuilder.build());
                    }
                    return;
                }

                if (!silent) {
                    notificationBuilder.setContentText("下载完成，点击安装");
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    File fileDir = ApkStorage.getDownloadDir();
                    String fileName = "solronix_meng_" + versionName + ".apk";
                    intent.setDataAndType(Uri.parse("file://" + fileDir + "/" + fileName), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 0 with no flags means a later call for the same intent shape
                    // matches and reuses the existing PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                    notificationBuilder.setContentIntent(pendingIntent);

                    // 记录已下载完成的版本
                    AppUpdatePrefs.setDownloaded(context, true);
                    AppUpdatePrefs.saveVersion(context, version, versionName);

                    notificationBuilder.setProgress(0, 0, false);
                    // Auto-cancel lets a tap on the install prompt dismiss the notification.
                    notificationBuilder.setAutoCancel(true);
                    notificationManager.notify(1, notificationBuilder.build());
                } else {
                    // 记录已下载完成的版本
                    AppUpdatePrefs.setDownloaded(context, true);
                    AppUpdatePrefs.saveVersion(context, version, versionName);
                }
                // Cleared only after the version has been saved, so a caller that sees false after
                // a success will find that version recorded.
                downloading = false;
            }
        }).start();
    }



    public void setCancelled(boolean value) {
        this.cancelled = value;
    }

}
