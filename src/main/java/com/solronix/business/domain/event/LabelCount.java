/*
 * Pairs a text with an int count. Both are set only by the constructor and cannot change
 * afterwards.
 */
package com.solronix.business.domain.event;

public class LabelCount {

    private String text;
    private int count;

    public LabelCount(String text, int count) {
        this.text = text;
        this.count = count;
    }

    public String getText() {
        return text;
    }

    public int getCount() {
        return count;
    }
}
