/*
 * Shared static format objects for amounts and dates sit in Formats, and a static slot for the
 * push client id sits in pushConfig. Neither nested class can be instantiated, so callers use the
 * static fields directly.
 */
package com.solronix.business.common;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * 金额与日期的显示格式. Amounts reach the screens in yuan (the server's fen divided by 100).
 */
public final class AmountFormats {

    /**
     * Only holds nested classes, so it is never instantiated.
     */
    private AmountFormats() {
    }

    public static final class Formats {
        /** Balances, read back as numbers where they are passed on: 12345.60. */
        public static final DecimalFormat MONEY_FORMAT = new DecimalFormat("0.00");
        /** Amounts that are read back as numbers: 12345.60. */
        public static final DecimalFormat amountFormat = new DecimalFormat("0.00");
        /**
         * Same pattern as the two above, with no grouping and always two decimals. So 12345.6
         * prints 12345.60, 0.5 prints 0.50, and 0.125 prints 0.12 under DecimalFormat's default
         * half-even rounding.
         */
        public static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
        /** The day, 2024-05-01. */
        public static final SimpleDateFormat DateFormats = new SimpleDateFormat("yyyy-MM-dd");
        /** Day and time to the second, 2024-05-01 09:30:00. */
        public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        /** Day and time to the minute, 2024-05-01 09:30. */
        public static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        private Formats() {
        }
    }

    /**
     * The push service's settings: the client id it gave this device (null until it reports one).
     */
    public static final class pushConfig {
        public static String clientId;

        private pushConfig() {
        }
    }
}
