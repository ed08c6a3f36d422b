/*
 * Holds a message together with a count. The constructor sets both fields, and the setters can
 * replace either one, with no checks on either value.
 */
package com.solronix.business.cache.msg;

import com.solronix.business.domain.http.HttpGetMsgRespParamDomain;

/**
 * The latest message of one message type in a saved batch, with the number of messages of that
 * type the batch saved.
 */
public class MsgGroup {
    private HttpGetMsgRespParamDomain lastMsg;
    /**
     * Stored exactly as given, so zero or a negative count is kept unchanged.
     */
    private int count;

    public MsgGroup(HttpGetMsgRespParamDomain lastMsg, int count) {
        this.lastMsg = lastMsg;
        this.count = count;
    }

    public HttpGetMsgRespParamDomain getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(HttpGetMsgRespParamDomain lastMsg) {
        this.lastMsg = lastMsg;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
