/*
 * Binding request with four public fields assigned directly, with no constructor, checks or
 * accessors.
 */
package com.solronix.business.domain.msg;

import com.solronix.business.domain.http.HttpReqBase;

/**
 * 绑定用户与推送设备标识的请求。
 */
public class BindingRequestDataDomain extends HttpReqBase {
    public String uid;
    public String cid;
    public String token;
    public String osType;
}
