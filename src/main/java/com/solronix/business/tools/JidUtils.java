/*
 * Converts between the app's user or group ids and XMPP JIDs on one fixed domain. Two chat helpers
 * sit alongside: one deletes stored messages for the signed-in user, the other asks the backend
 * for offline messages.
 */
package com.solronix.business.tools;

import android.content.Context;

import com.solronix.business.api.HttpClient;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The app's XMPP addresses: a member is yuanmeng_&lt;user id&gt;@chat.example, a group
 * &lt;group id&gt;@conference.chat.example (im.media.ConferenceUtils).
 */
public class JidUtils {
    public static final String DOMAIN = "chat.example";
    private static final String PREFIX = "yuanmeng_";

    /**
     * The JID of a member's user id, or of a group id when group is set.
     */
    public static String toJid(String userName, boolean group) {
        // Example: user id 42 becomes yuanmeng_42@ plus the domain, while group id 42 becomes
        // 42@conference. plus the domain; members carry the prefix and groups do not.
        return group ? userName + "@conference." + DOMAIN : PREFIX + userName + "@" + DOMAIN;
    }

    /**
     * The user id (or group id) of a JID: its local part without the member prefix.
     */
    public static String parseUserName(String jid) {
        // Smack's parseName keeps the part before the @, so a member JID with a resource still
        // yields 42 and a group JID yields its bare id; the prefix is stripped only when present.
        String name = StringUtils.parseName(jid);
        return name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name;
    }

    /**
     * Removes the stored chat messages with these row ids.
     */
    public static void deleteMessages(Context context, long[] ids) {
        // Messages are stored per user, so without saved registration info there is no store to
        // open and the call does nothing.
        RegistrationInfo info = RegistrationStore.getInfo(context);
        if (info != null) {
            AppVersionStore.getInstance(context, info.getUserId()).deleteChatMessages(ids);
        }
    }

    /**
     * Asks the backend to hand over the first batch of the messages that waited while offline.
     */
    public static void requestOfflineMessages(Context context, String authToken, String privateKey, String timestamp) {
        // Fires the request through HttpClient with the given token, key and timestamp and returns
        // nothing to the caller.
        HttpClient.getOfflineMessages(authToken, privateKey, timestamp);
    }
}
