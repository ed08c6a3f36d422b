/*
 * Keeps the months it was given beside their Chinese texts, which the wheel shows, and the index
 * last set through setCurrentPickIndex.
 */
package com.solronix.business.widget.datepicker;

import android.content.Context;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.core.AbstractWheelPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * 年月选择器: a wheel of the given months, shown in Chinese.
 */
public class YearMonthPicker extends AbstractWheelPicker {
    /**
     * Empty until initDates, so getCurrentYearMonth gives null before then.
     */
    private List<YearMonth> yearMonths = new ArrayList<>();
    private int currentPickIndex;

    public YearMonthPicker(Context context) {
        super(context);
    }

    public YearMonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置可选年月列表; the given month is picked first, or the first item when it is not in the
     * list.
     */
    public void initDates(YearMonth pick, List<YearMonth> items) {
        // The caller's list itself is kept, not a copy, so later changes to it change what
        // getCurrentYearMonth returns.
        yearMonths = items;
        List<String> texts = new ArrayList<>();
        for (YearMonth item : items) {
            texts.add(item.toChineseExpression());
        }
        setData(texts);
        // indexOf uses YearMonth.equals, so any object with the same year and month matches; -1
        // becomes 0.
        setCurrentPickIndex(Math.max(0, items.indexOf(pick)));
    }

    public void setCurrentPickIndex(int index) {
        currentPickIndex = index;
        setItemIndex(index);
    }

    /**
     * 当前选中的年月, null when the list is empty.
     */
    public YearMonth getCurrentYearMonth() {
        return yearMonths.isEmpty() ? null : yearMonths.get(currentPickIndex);
    }
}
