/*
 * Replacement for Smack 3.2.1's org.jivesoftware.smackx.MessageEventNotificationListener, ahead of
 * the smackx jar on the class path: told of the events the receiver of a sent message reports
 * (the method name is the type + "Notification"; cancelled when a notification names none).
 */
package org.jivesoftware.smackx;

public interface MessageEventNotificationListener {

    void deliveredNotification(String from, String packetID);

    void displayedNotification(String from, String packetID);

    void composingNotification(String from, String packetID);

    void offlineNotification(String from, String packetID);

    void cancelledNotification(String from, String packetID);

    /**
     * The methods from here on are not in stock Smack, so a class written for the stock interface
     * must add them.
     */
    void sentNotification(String from, String packetID);

    void revokingNotification(String from, String packetID);

    void revokedNotification(String from, String packetID);

    void destructedNotification(String from, String packetID);

    void receiptNotification(String from, String packetID);
}
