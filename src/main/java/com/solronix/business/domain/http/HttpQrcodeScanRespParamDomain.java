/*
 * Read-only holder of one uuid string, null unless set reflectively; no setter exists.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * 扫码结果的数据部分: 待登录PC端的uuid。
 */
public class HttpQrcodeScanRespParamDomain implements Serializable {
    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
