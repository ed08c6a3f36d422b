/*
 * Shared timestamp patterns for the lists: HH:mm gives a 24-hour time such as 14:05, and MM-dd
 * gives a two-digit month and day joined by a dash.
 */
package com.solronix.business.base.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The times of the message lists: today's as the time of day, earlier ones as the date.
 */
public final class DateFormats {

    public static final SimpleDateFormat todayFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
    public static final SimpleDateFormat pastDayFormat = new SimpleDateFormat("MM-dd", Locale.CHINA);

    private DateFormats() {
    }
}
