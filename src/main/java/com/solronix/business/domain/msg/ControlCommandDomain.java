/*
 * Command message with public text fields; data is a single string, so any structure inside it is
 * left to the reader.
 */
package com.solronix.business.domain.msg;

import com.solronix.business.domain.http.HttpBase;

/**
 * 分配给本终端的控制指令: 操作、目标、参数、消息标识与下发人。
 */
public class ControlCommandDomain extends HttpBase {
    public String op;
    public String target;
    public String data;
    public String msgId;
    public String operator;
}
