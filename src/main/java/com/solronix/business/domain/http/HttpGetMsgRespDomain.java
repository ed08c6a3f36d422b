/*
 * Carries both a count and a list. Nothing here ties count to the size of data, and data stays
 * null until set.
 */
package com.solronix.business.domain.http;

import java.util.List;

/**
 * 查询消息返回包: 消息条数与消息列表。
 */
public class HttpGetMsgRespDomain extends HttpBase {
    private int count;
    private List<HttpGetMsgRespParamDomain> data;

    public int getCount() {
        return count;
    }

    public List<HttpGetMsgRespParamDomain> getData() {
        return data;
    }
}
