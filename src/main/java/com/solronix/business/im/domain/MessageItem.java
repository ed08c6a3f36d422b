/*
 * Carries a message between the screens and the chat service. The outgoing constructor fills to,
 * chat type, type and the current date; body, id and packet id come through setters, while from
 * and thread stay null. The received constructor copies everything from a Smack Message.
 */
package com.solronix.business.im.domain;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInformation;

import java.util.Date;

/**
 * A chat message between the screens and the chat service: to be sent (to, chat type, type = the
 * message's subject number, body, the local row id) or received (from, packet id, date).
 */
public class MessageItem {
    private long id;
    private String from;
    private String to;
    /**
     * 1 for a groupchat message and 0 for any other type, as the received constructor sets it.
     */
    private int chatType;
    private int type;
    private String body;
    private String packetId;
    private String thread;
    private Date date;

    public MessageItem(String to, int chatType, int type) {
        this.to = to;
        this.chatType = chatType;
        this.type = type;
        // An outgoing item is dated when it is created.
        this.date = new Date();
    }

    /**
     * A received message: its subject is the type, its delay stamp (if it waited) the date.
     */
    public MessageItem(Message message) {
        this.from = message.getFrom();
        this.to = message.getTo();
        this.chatType = message.getType() == Message.Type.groupchat ? 1 : 0;
        // The subject must be a decimal integer: a missing or non-numeric subject throws
        // NumberFormatException, and the item is then not built.
        this.type = Integer.parseInt(message.getSubject());
        this.body = message.getBody();
        this.packetId = message.getPacketID();
        this.thread = message.getThread();
        // Looks only for the urn:xmpp:delay element, which carries the time a message was first
        // sent when the server held it before delivery.
        DelayInformation delay = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
        // Without that element the item is dated at the moment it is received.
        this.date = delay != null ? delay.getStamp() : new Date();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getChatType() {
        return chatType;
    }

    public int getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public String getThread() {
        return thread;
    }

    public Date getDate() {
        return date;
    }
}
