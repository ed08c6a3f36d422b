/*
 * Read-only holder of one status string, null unless set reflectively.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * 扫码登录状态查询的数据部分; status "30" 表示PC端已登录。
 */
public class HttpQrcodeRespParamDomain implements Serializable {
    private String status;

    public String getStatus() {
        return status;
    }
}
