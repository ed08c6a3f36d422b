/*
 * An immutable event carrying a platform name and the text to share there, both returned unchanged
 * by their getters.
 */
package com.solronix.business.im.domain.event;

/**
 * A contact card to share on a platform (its name) as text.
 */
public class ShareEvent {
    private final String platformName;
    private final String content;

    public ShareEvent(String platformName, String content) {
        this.platformName = platformName;
        this.content = content;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getContent() {
        return content;
    }
}
