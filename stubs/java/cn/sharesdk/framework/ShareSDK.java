/*
 * Stand-in for ShareSDK's entry (cn.sharesdk.framework), which no registry serves: the platforms
 * by name (Wechat and QQ).
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

    /**
     * This body is empty, unlike ShareSDK's initSDK, which sets the SDK up.
     */
    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(String name) {
        if (Wechat.NAME.equals(name)) {
            return new Wechat();
        }
        return QQ.NAME.equals(name) ? new QQ() : null;
    }
}
