/*
 * One read-only entry per message type; hasCount is text, so a caller parses it and handles null.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * 拉取消息返回的一项: 消息类型与该类型待取消息数(文本)。
 */
public class HttpPullMsgRespParamDomain implements Serializable {
    private String type;
    private String hasCount;

    public String getType() {
        return type;
    }

    public String getHasCount() {
        return hasCount;
    }
}
