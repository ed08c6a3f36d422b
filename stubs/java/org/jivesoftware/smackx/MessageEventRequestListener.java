/*
 * Replacement for Smack 3.2.1's org.jivesoftware.smackx.MessageEventRequestListener, ahead of the
 * smackx jar on the class path: told when a received message asks for one of the event types of
 * the replacement MessageEvent (the method name is the type + "NotificationRequested").
 */
package org.jivesoftware.smackx;

public interface MessageEventRequestListener {

    void deliveredNotificationRequested(String from, String packetID, MessageEventManager messageEventManager);

    void displayedNotificationRequested(String from, String packetID, MessageEventManager messageEventManager);

    void composingNotificationRequested(String from, String packetID, MessageEventManager messageEventManager);

    void offlineNotificationRequested(String from, String packetID, MessageEventManager messageEventManager);

    /**
     * The methods from here on are not in stock Smack, so a class written for the stock interface
     * must add them before it compiles here.
     */
    void sentNotificationRequested(String from, String packetID, MessageEventManager messageEventManager);

    void revokingNotificationRequested(String from, String packetID, MessageEventManager messageEventManager);

    void revokedNotificationRequested(String from, String packetID, MessageEventManager messageEventManager);

    void destructedNotificationRequested(String from, String packetID, MessageEventManager messageEventManager);

    void receiptNotificationRequested(String from, String packetID, MessageEventManager messageEventManager);
}
