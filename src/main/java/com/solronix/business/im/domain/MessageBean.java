/*
 * A mutable message model that sorts oldest first. The row id is set after construction and stays
 * 0 until then. The transient upload and download flags are lost when the bean is serialized.
 */
package com.solronix.business.im.domain;

import com.solronix.business.domain.msg.MsgBodyDomain;

import java.io.Serializable;

/**
 * One chat message as the chat screens show and store it: the peer (a member's user id, or the
 * group's id for a group message), who wrote it, its body (text, annexes) and subject (the kind
 * of message: text, picture, voice, secret, self-destructing...), its XMPP packet id and its
 * send state (sendFlag: 0 sending, 1 sent, -1 failed; currentState the delivery state). uploading
 * and downloading only live while the screen moves its annex.
 */
public class MessageBean implements Serializable, Comparable<MessageBean> {

    /**
     * Stays 0 until setId; compareTo uses it only to break ties in send time.
     */
    private long id;
    private String userId;
    private boolean fromMe;
    private boolean groupMsg;
    private MsgBodyDomain body;
    private long sendTime;
    private int sendFlag;
    private int subject;
    private String packetID;
    private String groupIdent;
    private byte currentState;
    /**
     * Transient, so a deserialized copy always reads false, as does downloading.
     */
    private transient boolean uploading;
    private transient boolean downloading;

    public MessageBean(String userId, boolean fromMe, boolean groupMsg, MsgBodyDomain body, long sendTime, int sendFlag) {
        this.userId = userId;
        this.fromMe = fromMe;
        this.groupMsg = groupMsg;
        this.body = body;
        this.sendTime = sendTime;
        this.sendFlag = sendFlag;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
    }

    public boolean isGroupMsg() {
        return groupMsg;
    }

    public MsgBodyDomain getBody() {
        return body;
    }

    public void setBody(MsgBodyDomain body) {
        this.body = body;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getSendFlag() {
        return sendFlag;
    }

    public void setSendFlag(int sendFlag) {
        this.sendFlag = sendFlag;
    }

    public int getSubject() {
        return subject;
    }

    public void setSubject(int subject) {
        this.subject = subject;
    }

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    /**
     * The group member that wrote a group message.
     */
    public String getGroupIdent() {
        return groupIdent;
    }

    public void setGroupIdent(String groupIdent) {
        this.groupIdent = groupIdent;
    }

    public byte getCurrentState() {
        return currentState;
    }

    public void setCurrentState(byte currentState) {
        this.currentState = currentState;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * Oldest first: by send time, then by row id.
     */
    @Override
    public int compareTo(MessageBean other) {
        // Long.compare avoids the overflow that subtracting longs could cause. For example, times
        // 1000 and 1000 with ids 5 and 7 give -1, so id 5 comes first; times 900 and 1000 are
        // decided by time alone.
        int byTime = Long.compare(sendTime, other.sendTime);
        return byTime != 0 ? byTime : Long.compare(id, other.id);
    }
}
