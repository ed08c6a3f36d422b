/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: the options
 * of a LocationClient. b(boolean) whether satellites may be used, a(String) the coordinate type,
 * b(String) the address type ("all" asks for the address), a(int) the scan span in ms.
 */
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    String coorType = "gcj02";
    String addrType = "";
    int scanSpan;

    public void b(boolean openGps) {
        this.openGps = openGps;
    }

    public void a(String coorType) {
        this.coorType = coorType;
    }

    public void b(String addrType) {
        this.addrType = addrType;
    }

    /**
     * The scan span is only stored: here each b() gives a single fix, while Baidu's SDK repeats
     * fixes at this span.
     */
    public void a(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
