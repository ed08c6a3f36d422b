/*
 * Stand-in for ShareSDK's framework (cn.sharesdk.framework), which no registry serves: a share
 * platform, named, and the parameters of one share. Only the members the app uses. No share
 * client is installed here, so a share reports "<name>ClientNotExistException" to its listener.
 */
package cn.sharesdk.framework;

public abstract class Platform {

    public static final int SHARE_TEXT = 1;

    private PlatformActionListener listener;

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * The platform's client is missing: the listener hears of it (action 9, share).
     */
    public void share(ShareParams params) {
        if (listener != null) {
            listener.onError(this, 9, clientNotExist());
        }
    }

    /**
     * The platform's own exception for its missing client (WechatClientNotExistException, ...).
     */
    protected abstract ClientNotExistException clientNotExist();

    /**
     * The base of the platforms' exceptions for a missing client.
     */
    public static class ClientNotExistException extends Throwable {
    }

    public static class ShareParams {
        private String text;
        private String imagePath;
        private String title;
        private int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }
}
