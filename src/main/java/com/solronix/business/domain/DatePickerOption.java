/*
 * Getter-only holder for the picker settings. The class sets none of these fields itself, so each
 * one is null until filled.
 */
package com.solronix.business.domain;

import java.io.Serializable;

/**
 * 网页请求的日期选择器参数: the date format ("yyyy-MM" for a month picker), the earliest, latest and
 * preselected dates in that format, and the page object whose appDone receives the choice.
 */
public class DatePickerOption implements Serializable {
    private String dateFmt;
    private String minDate;
    private String maxDate;
    private String pickDate;
    /**
     * The page object is held as its name in text, not as a reference to any object.
     */
    private String executor;

    public String getDateFmt() {
        return dateFmt;
    }

    public String getMinDate() {
        return minDate;
    }

    public String getMaxDate() {
        return maxDate;
    }

    public String getPickDate() {
        return pickDate;
    }

    public String getExecutor() {
        return executor;
    }
}
