/*
 * Read-only response holder: with no setters or constructor, data and the flag text keep their
 * null default unless set reflectively.
 */
package com.solronix.business.domain.http;

import com.solronix.business.domain.ConcernConsumeData;

/**
 * 我的关注消费统计返回包; flag "1" 表示展示示例数据。
 */
public class HttpGetMyConcernConsumeDomain extends HttpBase {
    private ConcernConsumeData data;
    private String flag;

    public ConcernConsumeData getData() {
        return data;
    }

    public String getFlag() {
        return flag;
    }
}
