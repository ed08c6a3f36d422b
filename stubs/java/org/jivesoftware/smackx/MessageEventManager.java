/*
 * Replacement for Smack 3.2.1's org.jivesoftware.smackx.MessageEventManager, ahead of the smackx
 * jar on the class path. As the stock class it asks for message events (XEP-0022) on outgoing
 * messages, sends event notifications over the connection and tells its listeners of the requests
 * and notifications that arrive; beyond it, the app's event types (see packet.MessageEvent): the
 * nine-flag addNotificationsRequests and sendRevokedNotification / sendDestructedNotification.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.MessageEvent;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageEventManager {

    private final List<MessageEventNotificationListener> notificationListeners = new CopyOnWriteArrayList<MessageEventNotificationListener>();
    private final List<MessageEventRequestListener> requestListeners = new CopyOnWriteArrayList<MessageEventRequestListener>();
    private final Connection con;
    private final PacketListener packetListener = new PacketListener() {
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            MessageEvent event = (MessageEvent) message.getExtension("x", "jabber:x:event");
            boolean request = event.isMessageEventRequest();
            for (Iterator<String> it = event.getEventTypes(); it.hasNext(); ) {
                String type = it.next();
                if (request) {
                    fire(requestListeners, MessageEventRequestListener.class, type + "NotificationRequested",
                            message.getFrom(), message.getPacketID(), MessageEventManager.this);
                } else {
                    fire(notificationListeners, MessageEventNotificationListener.class, type + "Notification",
                            message.getFrom(), event.getPacketID());
                }
            }
        }
    };

    public MessageEventManager(Connection con) {
        this.con = con;
        con.addPacketListener(packetListener, new PacketExtensionFilter("x", "jabber:x:event"));
    }

    /** The stock four requests: offline, delivered, displayed, composing. */
    public static void addNotificationsRequests(Message message, boolean offline, boolean delivered,
                                                boolean displayed, boolean composing) {
        addNotificationsRequests(message, offline, delivered, displayed, composing, false, false, false, false, false);
    }

    /** All nine requests, in the order of MessageEvent.TYPES. */
    public static void addNotificationsRequests(Message message, boolean offline, boolean delivered,
                                                boolean displayed, boolean composing, boolean sent, boolean revoking,
                                                boolean revoked, boolean destructed, boolean receipt) {
        boolean[] on = {offline, delivered, displayed, composing, sent, revoking, revoked, destructed, receipt};
        MessageEvent event = new MessageEvent();
        for (int i = 0; i < on.length; i++) {
            event.set(MessageEvent.TYPES[i], on[i]);
        }
        message.addExtension(event);
    }

    public void addMessageEventRequestListener(MessageEventRequestListener listener) {
        if (!requestListeners.contains(listener)) {
            requestListeners.add(listener);
        }
    }

    public void removeMessageEventRequestListener(MessageEventRequestListener listener) {
        requestListeners.remove(listener);
    }

    public void addMessageEventNotificationListener(MessageEventNotificationListener listener) {
        if (!notificationListeners.contains(listener)) {
            notificationListeners.add(listener);
        }
    }

    public void removeMessageEventNotificationListener(MessageEventNotificationListener listener) {
        notificationListeners.remove(listener);
    }

    public void sendDeliveredNotification(String to, String packetID) {
        sendNotification(to, packetID, MessageEvent.DELIVERED);
    }

    public void sendDisplayedNotification(String to, String packetID) {
        sendNotification(to, packetID, MessageEvent.DISPLAYED);
    }

    public void sendComposingNotification(String to, String packetID) {
        sendNotification(to, packetID, MessageEvent.COMPOSING);
    }

    public void sendCancelledNotification(String to, String packetID) {
        sendNotification(to, packetID, null);
    }

    public void sendRevokedNotification(String to, String packetID) {
        sendNotification(to, packetID, MessageEvent.REVOKED);
    }

    public void sendDestructedNotification(String to, String packetID) {
        sendNotification(to, packetID, MessageEvent.DESTRUCTED);
    }

    /**
     * Here only destroy removes the packet listener. Stock Smack also calls destroy from finalize
     * and skips a null connection; this stub does neither.
     */
    public void destroy() {
        con.removePacketListener(packetListener);
    }

    private void sendNotification(String to, String packetID, String type) {
        Message msg = new Message(to);
        MessageEvent event = new MessageEvent();
        if (type != null) {
            event.set(type, true);
        }
        event.setPacketID(packetID);
        msg.addExtension(event);
        con.sendPacket(msg);
    }

    private static <L> void fire(List<L> listeners, Class<L> type, String methodName, Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = i < 2 ? String.class : MessageEventManager.class;
        }
        try {
            Method method = type.getDeclaredMethod(methodName, types);
            for (L listener : listeners) {
                method.invoke(listener, args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
