/*
 * Mutable message record with a getter and a setter per field. createTime is held as a long but
 * its setter takes text and parses it, so a stored text value becomes a number. The other setters
 * store what they are given unchanged, including unread, which is text rather than a boolean.
 */
package com.solronix.business.domain.http;

import com.solronix.business.domain.msg.MsgBodyDomain;

import java.io.Serializable;

/**
 * One pushed message as the server sends it in the message list. sticky, forwardable and unread
 * are kept locally. unread is the text "0" for a message not read yet.
 */
public class HttpGetMsgRespParamDomain implements Serializable {
    private String msgId;
    private String msgType;
    private String sender;
    private String recipient;
    /**
     * Milliseconds since the epoch.
     */
    private long createTime;
    private String expTime;
    /**
     * May be null; no setter here checks it.
     */
    private MsgBodyDomain body;
    /**
     * sticky and forwardable default to false until set.
     */
    private boolean sticky;
    private boolean forwardable;
    /**
     * Only the exact text "0" carries the not-read meaning; null is stored as given.
     */
    private String unread;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    /**
     * No setter takes a long, so createTime can only be set from text.
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * Takes the time as stored text. Null or text that is not a number gives 0.
     */
    public void setCreateTime(String createTime) {
        // Example: " 1500 " trims and parses to 1500. "abc", "12.5", or digits beyond
        // Long.MAX_VALUE throw NumberFormatException and give 0. null skips parsing and also gives
        // 0.
        long time = 0;
        if (createTime != null) {
            try {
                time = Long.parseLong(createTime.trim());
            } catch (NumberFormatException e) {
                time = 0;
            }
        }
        this.createTime = time;
    }

    public String getExpTime() {
        return expTime;
    }

    public void setExpTime(String expTime) {
        this.expTime = expTime;
    }

    public MsgBodyDomain getBody() {
        return body;
    }

    public void setBody(MsgBodyDomain body) {
        this.body = body;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public boolean isForwardable() {
        return forwardable;
    }

    public void setForwardable(boolean forwardable) {
        this.forwardable = forwardable;
    }

    public String getUnread() {
        return unread;
    }

    public void setUnread(String unread) {
        this.unread = unread;
    }
}
