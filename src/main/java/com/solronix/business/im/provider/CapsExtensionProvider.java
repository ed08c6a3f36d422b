/*
 * Smack calls parseExtension at the caps element's start tag. The three attributes are read there,
 * and the parser is then advanced to the matching end tag so the enclosing packet parse can
 * continue after it.
 */
package com.solronix.business.im.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the entity capabilities (XEP-0115) that presences carry: &lt;c xmlns=
 * "http://jabber.org/protocol/caps" hash node ver/&gt;.
 */
public class CapsExtensionProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        final String hash = parser.getAttributeValue(null, "hash");
        final String node = parser.getAttributeValue(null, "node");
        final String ver = parser.getAttributeValue(null, "ver");
        // Skips any child content; the loop stops on the first end tag named c.
        while (!(parser.getEventType() == XmlPullParser.END_TAG && "c".equals(parser.getName()))) {
            parser.next();
        }
        return new PacketExtension() {
            @Override
            public String getElementName() {
                return "c";
            }

            @Override
            public String getNamespace() {
                return "http://jabber.org/protocol/caps";
            }

            @Override
            public String toXML() {
                // XmlPullParser returns null for a missing attribute, so an attribute that was
                // absent is written back as the text null.
                return "<c xmlns=\"http://jabber.org/protocol/caps\" hash=\"" + hash + "\" node=\"" + node
                        + "\" ver=\"" + ver + "\"/>";
            }
        };
    }
}
