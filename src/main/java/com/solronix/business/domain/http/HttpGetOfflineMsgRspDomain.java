/*
 * Read-only response whose count sits as text in a nested Data object, so a caller parses it and
 * must allow data itself to be null.
 */
package com.solronix.business.domain.http;

/**
 * Answer of the offline-message call: data.num is how many messages still wait on the server.
 */
public class HttpGetOfflineMsgRspDomain extends HttpBase {
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * Static, so it can be created without an enclosing response instance.
     */
    public static class Data {
        private String num;

        public String getNum() {
            return num;
        }
    }
}
