/*
 * Re-spaces an edited phone number into groups of 3, 4 and 4 digits and puts the cursor back after
 * the digits the user just typed.
 */
package com.solronix.business.tools.text;

import android.widget.EditText;

/**
 * 手机号输入格式化: shows the digits typed as "138 0000 0000" while keeping the cursor after
 * the text that was typed.
 */
public class PhoneNumberFormatter {

    /**
     * Called from onTextChanged with its text, start and count.
     */
    public static void format(EditText edit, CharSequence text, int start, int count) {
        String digits = text.toString().replaceAll(" ", "");
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i == 3 || i == 7) {
                formatted.append(' ');
            }
            formatted.append(digits.charAt(i));
        }
        // Cursor: after as many digits as stood before the end of the change.
        int end = Math.min(start + count, text.length());
        int digitsBefore = text.subSequence(0, end).toString().replaceAll(" ", "").length();
        // One space follows the 3rd digit and one the 7th, e.g. 8 digits before the cursor give
        // position 10 in "138 0000 0".
        int cursor = digitsBefore + (digitsBefore > 7 ? 2 : digitsBefore > 3 ? 1 : 0);
        // setText fires onTextChanged again; that second call finds the text already formatted and
        // skips setText, which ends the loop.
        if (!formatted.toString().equals(text.toString())) {
            edit.setText(formatted);
        }
        edit.setSelection(Math.min(cursor, edit.getText().length()));
    }
}
