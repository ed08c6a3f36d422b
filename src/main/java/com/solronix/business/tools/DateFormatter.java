/*
 * Formats an epoch-millisecond time with the given SimpleDateFormat pattern and logs each result.
 * Zero gets a fixed placeholder instead.
 */
package com.solronix.business.tools;

import com.solronix.business.tools.log.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

    public static String formatDate(String pattern, Long time) {
        String formatedTime = "";
        // Comparing against 0 unboxes the Long, so a null time throws NullPointerException.
        if (time == 0) {
            formatedTime = "0000-00-00 00:00:00";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Date date = new Date(time);
            formatedTime = sdf.format(date);
            LogHelper.log(formatedTime);
        }
        return formatedTime;
    }


}
