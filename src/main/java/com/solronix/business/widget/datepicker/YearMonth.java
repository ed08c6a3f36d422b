/*
 * An immutable year and month with two text forms and value equality.
 */
package com.solronix.business.widget.datepicker;

/**
 * 年月, month 1 to 12.
 */
public class YearMonth {
    private final int year;
    private final int month;

    public YearMonth(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    /**
     * 中文表示, e.g. 2016年5月
     */
    public String toChineseExpression() {
        return year + "年" + month + "月";
    }

    /**
     * 返回给网页的结果: year, separator, two-digit month, e.g. 2016-05
     */
    public String toResultExpression(String separator) {
        return year + separator + (month < 10 ? "0" : "") + month;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof YearMonth)) {
            return false;
        }
        YearMonth other = (YearMonth) o;
        return year == other.year && month == other.month;
    }

    @Override
    public int hashCode() {
        // Equal values give equal hashes: 2016-05 hashes to 2016 * 12 + 5 = 24197, and with months
        // 1 to 12 no two months share one.
        return year * 12 + month;
    }
}
