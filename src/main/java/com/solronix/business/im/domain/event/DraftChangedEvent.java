/*
 * An immutable event pairing a user id with that chat's draft text; both are stored as given, so
 * an empty draft means the draft was cleared.
 */
package com.solronix.business.im.domain.event;

/**
 * A chat's unsent text was kept (or cleared: empty) when its screen closed.
 */
public class DraftChangedEvent {
    private final String userId;
    private final String draft;

    public DraftChangedEvent(String userId, String draft) {
        this.userId = userId;
        this.draft = draft;
    }

    public String getUserId() {
        return userId;
    }

    public String getDraft() {
        return draft;
    }
}
