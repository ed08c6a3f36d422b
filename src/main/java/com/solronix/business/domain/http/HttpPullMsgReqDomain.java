/*
 * Pull request fixed at construction with no setters or getters; initSeq is text, so nothing here
 * checks that it is a valid sequence number.
 */
package com.solronix.business.domain.http;

/**
 * 拉取消息请求: 拉取 initSeq 之后的消息。
 */
public class HttpPullMsgReqDomain extends HttpReqBase {
    private String token;
    private String uid;
    private String initSeq;

    public HttpPullMsgReqDomain(String token, String uid, String initSeq) {
        this.token = token;
        this.uid = uid;
        this.initSeq = initSeq;
    }
}
