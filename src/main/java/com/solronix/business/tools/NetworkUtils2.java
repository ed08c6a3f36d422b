/*
 * Two static network helpers. One reports whether the active network is connected. The other
 * returns the first non-loopback IPv4 address found while walking the device's interfaces, or an
 * empty string.
 */
package com.solronix.business.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 网络工具类
 */
public class NetworkUtils2 {

    /**
     * 判断网络是否可用
     * @param context
     * @return false 网络不可用 true 可用
     */
    public static boolean isNetworkConnected(Context context) {
        // Any exception is logged under the tag "error" and reported as not connected.
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if(networkInfo != null){
                    // Both isConnected and the CONNECTED state must hold; with no active network
                    // the result is false.
                    if (networkInfo.isConnected()) {
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.v("error", e.toString());
        }
        return false;
    }


    /**
     * 获取本机IP地址
     * @return  IP地址字符串
     */
    public static String getLocalIpAddress(){
        try {
            // The first match in enumeration order wins, so with several interfaces up the result
            // depends on that order; IPv6 addresses are skipped.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString().replaceAll("/", "");
                    }
                }
            }
        } catch (SocketException ex) {
            // An interface listing failure returns the same empty string as finding no address, so
            // callers cannot tell the two apart.
            return "";
        }
        return "";
    }

}
