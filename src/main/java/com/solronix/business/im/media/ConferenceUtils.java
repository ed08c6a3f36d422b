package com.solronix.business.im.media;

import org.jivesoftware.smack.util.StringUtils;

public class ConferenceUtils {

	/**
	 * Comparing against the literal first means a null domain yields false.
	 */
	public static boolean isConferenceJid(String jid) {
		boolean isConferenceJid = false;
		String domain = StringUtils.parseServer(jid);
		if ("conference.chat.example".equals(domain)) {
			isConferenceJid = true;
		}
		return isConferenceJid;
	}
}
