/*
 * Keeps the chat service's measured delay in its own preferences file and manages message
 * notifications. Each message type gets a single notification slot, tagged with the type, which a
 * new message replaces and which the type's screen or a reset clears. Tapping a notification opens
 * MainTabFragmentActivity with the message's type and id as extras.
 */
package com.solronix.business.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solronix.business.R;
import com.solronix.business.ui.MainTabFragmentActivity;

/**
 * Small app-wide settings of the chat service.
 */
public class AppUtil {
    private static final String PREFS_NAME = "app_util";

    /**
     * Keeps the delay the chat service measured (MessagerService.sendDelay).
     */
    public static void saveDelay(Context context, int delay) {
        // Stored under "delay" in the app_util file; nothing in this class reads it back.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("delay", delay).apply();
    }

    private static final String MSG_CHANNEL = "messages";

    /**
     * Announces a new message of the messages tab (one notification for each message type, the
     * newest replacing the older); tapping it opens the main screen.
     */
    public static void showMessageNotification(Context context, String sender, String title, String content,
                                               String msgType, String msgId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a notification must belong to a channel; creating a channel that already
        // exists does not duplicate it, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(MSG_CHANNEL, "消息", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, MSG_CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // FLAG_ACTIVITY_NEW_TASK lets the activity start when the context is a service rather than
        // an activity.
        Intent intent = new Intent(context, MainTabFragmentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("msgType", msgType);
        intent.putExtra("msgId", msgId);
        // The request code is the type's hash, so each type gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras with the newest message id; String.valueOf
        // turns a null type into "null" instead of throwing.
        builder.setSmallIcon(R.drawable.notification_bar_icon).setContentTitle(title).setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, String.valueOf(msgType).hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The tag msgType together with id 0 is the slot key: a second message of the same type
        // replaces the first, and refreshMsgNotice cancels by the same pair.
        manager.notify(msgType, 0, builder.build());
    }

    /**
     * Takes away the notification of this message type (its screen shows the messages now).
     */
    public static void refreshMsgNotice(Context context, String msgType) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(msgType, 0);
    }

    /**
     * Takes away every message notification.
     */
    public static void resetState(Context context, String clientId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
