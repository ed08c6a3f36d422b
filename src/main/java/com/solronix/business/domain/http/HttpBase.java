/*
 * Base of the response classes. code, msg, model and responeTime are public fields, so subclasses
 * and parsers can set them directly. responeTime has no getter.
 */
package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * 接口返回包的公共部分: result code, message, the model that goes with the code, server time.
 */
public class HttpBase implements Serializable {
    public int code;
    public String msg;
    public int model;
    public String responeTime;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public int getModel() {
        return model;
    }
}
