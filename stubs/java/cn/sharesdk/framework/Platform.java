/*
 * Stand-in for ShareSDK's framework (cn.sharesdk.framework), which no registry serves: a share
 * platform, named, and the parameters of one share. Only the members the app uses.
 */
package cn.sharesdk.framework;

public abstract class Platform {

    public abstract String getName();

    public static class ShareParams {
        private String text;
        private String imagePath;

        public void setText(String text) {
            this.text = text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }
}
