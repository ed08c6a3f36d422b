/*
 * Maps numeric status codes to message text for display: standard HTTP codes, codes defined by the
 * server and negative codes defined by the client share one table. Callers take the lazily created
 * singleton and call getMessage. getMessage prefers a message the caller already has, then the
 * table entry for the code, then a generic fallback text, so the result is never empty.
 */
package com.solronix.business.config;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 系统可能出现的异常错误码信息.
 */

public class ErrorMessages
{
    /**
     * Declared volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile ErrorMessages instance;

    /**
     * Static, yet only the private constructor fills it, so the table stays empty until
     * getInstance has run once.
     */
    private static Map<Integer, String> messages = new HashMap<Integer, String>();

    public static ErrorMessages getInstance()
    {
        if (instance == null)
        {
            synchronized (ErrorMessages.class)
            {
                if (instance == null)
                {
                    instance = new ErrorMessages();
                }
            }
        }

        return instance;
    }

    /**
     * Each code is its own key, so putting a code a second time would replace its earlier text.
     */
    private ErrorMessages()
    {
        messages.put(HttpURLConnection.HTTP_OK, "成功");
        messages.put(HttpURLConnection.HTTP_NOT_MODIFIED, "数据无更改");
        messages.put(HttpURLConnection.HTTP_FORBIDDEN, "禁止");
        messages.put(HttpURLConnection.HTTP_NOT_FOUND, "错误请求");
        messages.put(HttpURLConnection.HTTP_NOT_ACCEPTABLE, "请求不接收");
        messages.put(HttpURLConnection.HTTP_PROXY_AUTH, "要求授权");
        messages.put(HttpURLConnection.HTTP_CLIENT_TIMEOUT, "请求超时");
        messages.put(HttpURLConnection.HTTP_PRECON_FAILED, "未满足前提条件");
        messages.put(HttpURLConnection.HTTP_REQ_TOO_LONG, "请求的URL过长");
        messages.put(HttpURLConnection.HTTP_INTERNAL_ERROR, "服务器内部错误");
        messages.put(HttpURLConnection.HTTP_VERSION, "版本不支持");

        // 服务端定义的异常.
        messages.put(600, "服务器异常");
        messages.put(601, "版本错误");
        messages.put(607, "参数错误");
        messages.put(617, "授权失败");
        messages.put(670, "用户离线");
        messages.put(671, "您的帐号在别处登录，请重新登录！");
        messages.put(700, "文件不存在");
        messages.put(1001, "房间不存在");
        messages.put(1002, "房间已存在");
        messages.put(9999, "未知的异常");
        messages.put(612, "用户不存在");
        messages.put(-99, "未知错误");

        // 客户端定义的异常信息.
        messages.put(-1, "服务器响应超时");
        messages.put(-3, "服务器请求超时");
        messages.put(-4, "当前网络不可用，请检查你的网络连接！");
        messages.put(-2, "连接异常，请稍候再试！");
        messages.put(-6, "不支持编码异常");
        messages.put(-7, "服务通讯异常，请检查网络或稍后重试！");
        messages.put(-8, "转换出错");
    }

    public String getMessage(@Nullable Integer code, @Nullable String message)
    {
        // A null code always gives the fallback text, even when a message was passed.
        if (null == code)
        {
            message = "未知错误";
        }
        else
        {
            // A non-empty caller message wins: code 607 with message "x" returns "x", while code
            // 607 with null looks up the table text for 607.
            if (TextUtils.isEmpty(message))
            {
                message = messages.get(code);
            }
        }

        // Covers codes missing from the table: for example, 418 makes the lookup return null, so
        // the fallback is used.
        if (TextUtils.isEmpty(message))
        {
            message = "未知错误";
        }

        return message;
    }
}
