/*
 * Holds global mutable statics: the current login status, which starts as unlogin, and names and
 * topic strings for two subscriptions, notify and control.
 */
package com.solronix.business.config;

public class ConfigurationUtil {

    //用户登录状态
    public enum LOGIN_STATUS {
        login,//已登录
        offline,//离线
        unlogin//未登录
    }

    public static LOGIN_STATUS loginStatus = LOGIN_STATUS.unlogin;

    //订阅主题名称
    public static String notifyName = "notify";//推送
    //主题
    public static String notifyTopic = "com:borya:notify";

    public static String controlName = "control";//控制
    //主题
    public static String controlTopic = "com:borya:control";


}
