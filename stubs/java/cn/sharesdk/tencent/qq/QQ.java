/*
 * Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq), which no registry serves; its client
 * is not installed here (see Platform.share).
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    @Override
    public String getName() {
        return NAME;
    }

    public static class ShareParams extends Platform.ShareParams {
    }

    @Override
    protected ClientNotExistException clientNotExist() {
        return new QQClientNotExistException();
    }

    /** The SDK's exception when the QQ client isn't installed. */
    public static class QQClientNotExistException extends ClientNotExistException {
    }
}
