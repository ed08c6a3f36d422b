/*
 * Maps the app's integer presence codes to Smack Presence.Mode values, one case per code.
 */
package com.solronix.business.im.media;

import org.jivesoftware.smack.packet.Presence;

public final class PresenceModeMapper {
	
	/**
	 * Codes 500, 600, 400, 300 and 200 map to available, chat, dnd, away and xa. Any other code
	 * returns null.
	 */
	public static Presence.Mode toPresenceMode(int presence) {
		Presence.Mode presenceMode = null;
        switch (presence) {
            case 500:
            	presenceMode = Presence.Mode.available;
                break;
            case 600:
            	presenceMode = Presence.Mode.chat;
                break;
            case 400:
            	presenceMode = Presence.Mode.dnd;
                break;
            case 300:
            	presenceMode = Presence.Mode.away;
                break;
            case 200:
            	presenceMode = Presence.Mode.xa;
                break;
        }
		return presenceMode;
	}

}
