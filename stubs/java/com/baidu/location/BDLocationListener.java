/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: the
 * listener a LocationClient hands its fixes to.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
