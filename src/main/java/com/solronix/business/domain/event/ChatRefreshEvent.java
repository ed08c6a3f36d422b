/*
 * Immutable event: what and delay are fixed at construction and only read back. Any waiting on
 * delay happens in whoever receives the event.
 */
package com.solronix.business.domain.event;

/**
 * Asks the screens that show chats or contacts to run their handler message what, after delay
 * milliseconds (0: at once).
 */
public class ChatRefreshEvent {
    private final int what;
    private final long delay;

    public ChatRefreshEvent(int what, long delay) {
        this.what = what;
        this.delay = delay;
    }

    public int getWhat() {
        return what;
    }

    public long getDelay() {
        return delay;
    }
}
