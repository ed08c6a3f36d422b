/*
 * Immutable carrier of the four fields an android.os.Handler message takes, plus a delay in
 * milliseconds. The getters return exactly what the constructor received, and nothing here checks
 * that delay is non-negative.
 */
package com.solronix.business.im.domain.event;

/**
 * A handler message for the chat screen (what, arg1, arg2, obj), posted by its message views, run
 * after delay milliseconds (0: at once).
 */
public class MessageEvent {
    private final int what;
    private final int arg1;
    private final int arg2;
    private final Object obj;
    private final long delay;

    public MessageEvent(int what, int arg1, int arg2, Object obj, long delay) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.obj = obj;
        this.delay = delay;
    }

    public int getWhat() {
        return what;
    }

    public int getArg1() {
        return arg1;
    }

    public int getArg2() {
        return arg2;
    }

    public Object getObj() {
        return obj;
    }

    public long getDelay() {
        return delay;
    }
}
