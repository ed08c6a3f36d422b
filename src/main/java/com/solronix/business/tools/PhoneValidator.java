/*
 * Validates mobile numbers with one anchored pattern: a 1, then a digit from 3 to 9, then nine
 * more digits; isPhoneNumber applies the same rule.
 */
package com.solronix.business.tools;

import java.util.regex.Pattern;

/**
 * 手机号码校验
 */
public class PhoneValidator {
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 11 digits starting with 13 to 19.
     */
    public static boolean isMobileNumber(String number) {
        // null is rejected rather than throwing.
        return number != null && MOBILE.matcher(number).matches();
    }

    public static boolean isPhoneNumber(String number) {
        return isMobileNumber(number);
    }
}
