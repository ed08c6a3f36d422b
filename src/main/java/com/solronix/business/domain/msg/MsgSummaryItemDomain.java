/*
 * Mutable summary row with plain setters and no checks. sticky and lastMsg can be set but not read
 * back through this class, and createTime and unread are primitives, so they read 0 until set
 * rather than null.
 */
package com.solronix.business.domain.msg;

import com.solronix.business.domain.http.HttpGetMsgRespParamDomain;

import java.io.Serializable;

/**
 * Summary row of one message type: its latest message, the body text and time of that message,
 * and how many messages of the type are unread.
 */
public class MsgSummaryItemDomain implements Serializable {
    private String msgType;
    private String body;
    /**
     * Milliseconds since the epoch.
     */
    private long createTime;
    private boolean sticky;
    /**
     * Any int is accepted, negatives included; no counting happens in this class.
     */
    private int unread;
    private HttpGetMsgRespParamDomain lastMsg;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public void setLastMsg(HttpGetMsgRespParamDomain lastMsg) {
        this.lastMsg = lastMsg;
    }
}
