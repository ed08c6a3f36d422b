/*
 * Replacement for Smack 3.2.1's org.jivesoftware.smackx.provider.MessageEventProvider, ahead of the
 * smackx jar on the class path: reads every event type of the replacement MessageEvent.
 */
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.xmlpull.v1.XmlPullParser;

public class MessageEventProvider implements PacketExtensionProvider {

    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        MessageEvent messageEvent = new MessageEvent();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("id")) {
                    messageEvent.setPacketID(parser.nextText());
                } else {
                    // Any other child name is stored as a type. Stock Smack's provider sets only
                    // offline, delivered, displayed and composing and ignores other names. A name
                    // outside TYPES still never reaches getEventTypes or toXML, but is() reports
                    // it, so a received cancelled element makes isCancelled true.
                    messageEvent.set(parser.getName(), true);
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("x")) {
                done = true;
            }
        }
        return messageEvent;
    }
}
