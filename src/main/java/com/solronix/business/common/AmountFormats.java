package com.solronix.business.common;

/**
 * App-wide settings kept in memory.
 */
public final class AmountFormats {

    private AmountFormats() {
    }

    /**
     * The push service's settings: the client id it gave this device (0 until it reports one).
     */
    public static final class pushConfig {
        public static String clientId;

        private pushConfig() {
        }
    }
}
