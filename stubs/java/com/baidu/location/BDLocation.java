/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: one fix as
 * the obfuscated SDK hands it over. b() latitude, c() longitude, f() the fix type (61 satellite,
 * 161 network, 62 none), i() the address ("" when none is known).
 */
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private final double latitude;
    private final double longitude;
    private final int locType;
    private final String addrStr;

    BDLocation(double latitude, double longitude, int locType, String addrStr) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locType = locType;
        this.addrStr = addrStr;
    }

    public double b() {
        return latitude;
    }

    public double c() {
        return longitude;
    }

    public int f() {
        return locType;
    }

    public String i() {
        return addrStr;
    }
}
