/*
 * Stand-in for ShareSDK's WeChat platform (cn.sharesdk.wechat.friends), which no registry serves; its client
 * is not installed here (see Platform.share).
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    @Override
    public String getName() {
        return NAME;
    }

    public static class ShareParams extends Platform.ShareParams {
    }

    @Override
    protected ClientNotExistException clientNotExist() {
        return new WechatClientNotExistException();
    }

    /** The SDK's exception when the Wechat client isn't installed. */
    public static class WechatClientNotExistException extends ClientNotExistException {
    }
}
