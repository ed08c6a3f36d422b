/*
 * Replacement for Smack 3.2.1's org.jivesoftware.smackx.packet.MessageEvent (message events,
 * XEP-0022, jabber:x:event), ahead of the smackx jar on the class path: the stock event types
 * (offline, delivered, displayed, composing, cancelled) plus the app's sent, revoking, revoked,
 * destructed and receipt, each an empty child element of <x xmlns="jabber:x:event">.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class MessageEvent implements PacketExtension {

    public static final String OFFLINE = "offline";
    public static final String COMPOSING = "composing";
    public static final String DISPLAYED = "displayed";
    public static final String DELIVERED = "delivered";
    public static final String CANCELLED = "cancelled";
    public static final String SENT = "sent";
    public static final String REVOKING = "revoking";
    public static final String REVOKED = "revoked";
    public static final String DESTRUCTED = "destructed";
    public static final String RECEIPT = "receipt";

    /** The element names a message may carry, in the order they are written. */
    public static final String[] TYPES = {OFFLINE, DELIVERED, DISPLAYED, COMPOSING, SENT, REVOKING, REVOKED,
            DESTRUCTED, RECEIPT};

    private final Set<String> types = new LinkedHashSet<String>();
    private String packetID = null;

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return "jabber:x:event";
    }

    public boolean is(String type) {
        return types.contains(type);
    }

    /** Sets or clears one event type. */
    public void set(String type, boolean on) {
        if (on) {
            types.add(type);
        } else {
            types.remove(type);
        }
    }

    public boolean isComposing() {
        return is(COMPOSING);
    }

    public boolean isDelivered() {
        return is(DELIVERED);
    }

    public boolean isDisplayed() {
        return is(DISPLAYED);
    }

    public boolean isOffline() {
        return is(OFFLINE);
    }

    /** A notification that names no event cancels the composing one. */
    public boolean isCancelled() {
        return types.isEmpty() || is(CANCELLED);
    }

    public void setComposing(boolean composing) {
        set(COMPOSING, composing);
    }

    public void setDelivered(boolean delivered) {
        set(DELIVERED, delivered);
    }

    public void setDisplayed(boolean displayed) {
        set(DISPLAYED, displayed);
    }

    public void setOffline(boolean offline) {
        set(OFFLINE, offline);
    }

    public void setCancelled(boolean cancelled) {
        // Here cancelled is not a flag of its own: it is derived from an empty set. So
        // setCancelled(false) does nothing and setCancelled(true) clears every type. Stock Smack
        // keeps a separate cancelled flag, which setCancelled stores and each stock setter clears.
        if (cancelled) {
            types.clear();
        }
    }

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    /** A request carries no id; a notification names the message it is about. */
    public boolean isMessageEventRequest() {
        return this.packetID == null;
    }

    public Iterator<String> getEventTypes() {
        Set<String> all = new LinkedHashSet<String>();
        for (String type : TYPES) {
            if (types.contains(type)) {
                all.add(type);
            }
        }
        if (!isMessageEventRequest() && isCancelled()) {
            all.add(CANCELLED);
        }
        return all.iterator();
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<x xmlns=\"jabber:x:event\">");
        for (String type : TYPES) {
            if (types.contains(type)) {
                buf.append("<").append(type).append("/>");
            }
        }
        if (packetID != null) {
            buf.append("<id>").append(packetID).append("</id>");
        }
        buf.append("</x>");
        return buf.toString();
    }
}
