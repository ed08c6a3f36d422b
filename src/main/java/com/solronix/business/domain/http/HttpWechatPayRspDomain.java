/*
 * Read-only holder of the values a WeChat app payment call needs, all kept as text and null unless
 * set reflectively.
 */
package com.solronix.business.domain.http;

import com.google.gson.annotations.SerializedName;

/**
 * 微信支付下单返回包。
 */
public class HttpWechatPayRspDomain extends HttpBase {
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    /**
     * Gson maps the JSON key "package" to this field, because package is a reserved word and
     * cannot name a Java field.
     */
    @SerializedName("package")
    private String packageValue;
    private String sign;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public String getSign() {
        return sign;
    }
}
