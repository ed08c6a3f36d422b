/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk): the WeChat versions that support pay.
 */
package com.tencent.mm.sdk.constants;

public final class Build {
    public static final int PAY_SUPPORTED_SDK_INT = 0x22000001;

    private Build() {
    }
}
