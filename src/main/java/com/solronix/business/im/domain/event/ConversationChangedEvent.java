/*
 * An immutable event whose only payload is the from string given at construction, returned
 * unchanged by getFrom.
 */
package com.solronix.business.im.domain.event;

/**
 * The conversations changed (a group was left, renamed, dissolved...); from names the screen
 * that changed them.
 */
public class ConversationChangedEvent {
    private final String from;

    public ConversationChangedEvent(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }
}
