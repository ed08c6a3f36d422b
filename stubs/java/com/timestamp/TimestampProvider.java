/*
 * Stand-in for com.timestamp.TimestampProvider, the chat server's Smack extension provider for
 * <timestamp xmlns="urn:borya:timestamp">millis</timestamp> (the server's time of a message),
 * which no registry serves.
 */
package com.timestamp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class TimestampProvider implements PacketExtensionProvider {

    /** The parsed extension: the server time in milliseconds, 0 when the text is no number. */
    public static class Timestamp implements PacketExtension {
        private final long time;

        public Timestamp(long time) {
            this.time = time;
        }

        public long getTime() {
            return time;
        }

        public String getElementName() {
            return "timestamp";
        }

        public String getNamespace() {
            return "urn:borya:timestamp";
        }

        public String toXML() {
            return "<timestamp xmlns=\"urn:borya:timestamp\">" + time + "</timestamp>";
        }
    }

    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        String text = parser.nextText();
        long time;
        try {
            time = Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            time = 0;
        }
        return new Timestamp(time);
    }
}
