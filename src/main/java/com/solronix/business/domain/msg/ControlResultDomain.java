/*
 * Result message with public fields; data is a typed detail object rather than text and is null
 * until assigned.
 */
package com.solronix.business.domain.msg;

import com.solronix.business.domain.http.HttpBase;

/**
 * 上报的控制指令执行结果, 回带指令的操作、目标、消息标识与下发人。
 */
public class ControlResultDomain extends HttpBase {
    public String op;
    public String target;
    public String msgId;
    public String operator;
    public ControlResultDetailDomain data;
}
