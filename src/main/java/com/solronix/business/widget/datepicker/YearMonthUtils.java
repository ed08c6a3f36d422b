/*
 * One shared instance parses year-month text and keeps a range. initData must succeed before
 * generateItems, which lists every month of that range; both work on a count of months from year
 * 0.
 */
package com.solronix.business.widget.datepicker;

import java.util.ArrayList;
import java.util.List;

/**
 * 年月工具: reads "2016-05"-style text and lists the months of a range for the picker.
 */
public class YearMonthUtils {
    private static YearMonthUtils instance;

    /**
     * Shared by every caller of the single instance; the last successful initData wins.
     */
    private YearMonth min;
    private YearMonth max;

    private YearMonthUtils() {
    }

    public static synchronized YearMonthUtils getInstance() {
        if (instance == null) {
            instance = new YearMonthUtils();
        }
        return instance;
    }

    /**
     * The year and month of text like "2016-05" (year, separator, month 1 to 12); null when the
     * text is not of that form.
     */
    public YearMonth parseYearMonthFromString(String text, String separator) {
        if (text == null || separator == null) {
            return null;
        }
        // The separator is quoted, so a dot matches only a dot; text with more parts, such as
        // 2016-05-01, still parses from its first two.
        String[] parts = text.trim().split(java.util.regex.Pattern.quote(separator));
        if (parts.length < 2) {
            return null;
        }
        try {
            int year = Integer.parseInt(parts[0].trim());
            int month = Integer.parseInt(parts[1].trim());
            return month >= 1 && month <= 12 ? new YearMonth(year, month) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Keeps the range from min to max; false (and nothing kept) unless min &lt;= pick &lt;= max.
     */
    public boolean initData(YearMonth min, YearMonth max, YearMonth pick) {
        // All three arguments must be non-null, since index reads each.
        if (index(min) > index(pick) || index(pick) > index(max)) {
            return false;
        }
        this.min = min;
        this.max = max;
        return true;
    }

    /**
     * Every month from min to max of the last initData, in order.
     */
    public List<YearMonth> generateItems() {
        List<YearMonth> items = new ArrayList<>();
        for (int i = index(min); i <= index(max); i++) {
            // Inverts index: 24196 / 12 is 2016 and 24196 % 12 + 1 is 5.
            items.add(new YearMonth(i / 12, i % 12 + 1));
        }
        return items;
    }

    private static int index(YearMonth yearMonth) {
        // Counts months from year 0 with January as 0: 2016-05 is 2016 * 12 + 4 = 24196, so
        // neighbouring months differ by one.
        return yearMonth.getYear() * 12 + yearMonth.getMonth() - 1;
    }
}
