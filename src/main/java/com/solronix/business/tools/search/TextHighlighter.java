/*
 * Colours the matched part of a result's text: one span over the first exact occurrence of the
 * key, or else one span for each character the key contains. A null text shows as empty and an
 * empty key shows the text plain.
 */
package com.solronix.business.tools.search;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * Shows a search result's text with what matched in the highlight colour: the key where the text
 * holds it, otherwise each of the key's characters the text holds.
 */
public class TextHighlighter {

    private static final int HIGHLIGHT_COLOR = 0xff4aa7db;

    public static void highlight(TextView view, String text, String key) {
        if (text == null) {
            text = "";
        }
        SpannableString spannable = new SpannableString(text);
        if (!TextUtils.isEmpty(key)) {
            // The search is case-sensitive, and only the first occurrence is marked.
            int start = text.indexOf(key);
            if (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), start, start + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                for (int i = 0; i < text.length(); i++) {
                    // E.g. text 小明王 with key 王明 marks 明 and 王, whatever their order or position.
                    if (key.indexOf(text.charAt(i)) >= 0) {
                        spannable.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        view.setText(spannable);
    }
}
