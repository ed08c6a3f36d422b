/*
 * Query request fixed at construction. msgId is text, so the query-from-the-start value is the
 * string "-1", not a number.
 */
package com.solronix.business.domain.http;

/**
 * 查询消息请求: 查 msgId 之后的消息, "-1" 表示从头查询。
 */
public class HttpGetMsgReqDomain extends HttpReqBase {
    private String token;
    private String uid;
    private String cid;
    private String msgId;

    public HttpGetMsgReqDomain(String token, String uid, String cid, String msgId) {
        this.token = token;
        this.uid = uid;
        this.cid = cid;
        this.msgId = msgId;
    }
}
