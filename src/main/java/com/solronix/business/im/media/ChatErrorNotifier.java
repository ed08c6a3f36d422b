/*
 * Turns a presence request into an explicit intent that setPackage limits to this app's own
 * package, and starts that service with it.
 */
package com.solronix.business.im.media;

import android.content.Context;
import android.content.Intent;

/**
 * 聊天连接状态通知: tells the IM service (its action EIM_START_IM_SERVICE) to set the presence;
 * presence 0 leaves the chat server, any other (re)connects.
 */
public class ChatErrorNotifier {

    /**
     * @param presenceSet 1 when the presence is to be set
     * @param presence    0 offline, 1 online
     * @param status      the presence status text
     */
    public static void notifyError(Context context, byte presenceSet, byte presence, String status) {
        Intent intent = new Intent("com.solronix.business.action.EIM_START_IM_SERVICE");
        intent.setPackage(context.getPackageName());
        // The byte flag becomes a boolean extra: only 1 counts as true, and every other value
        // counts as false.
        intent.putExtra("presence_set", presenceSet == 1);
        intent.putExtra("presence", presence);
        intent.putExtra("presence_status", status);
        context.startService(intent);
    }
}
