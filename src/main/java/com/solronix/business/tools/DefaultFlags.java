package com.solronix.business.tools;

/**
 * 首要次要业务默认标记
 */
public class DefaultFlags {
    /****
     * 首要业务默认标记
     **/
    public static int primaryFlag = 1;
    /****
     * 次要业务默认标记
     **/
    public static int secondaryFlag = 1;
}
