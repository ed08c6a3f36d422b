/*
 * Stand-in for ShareSDK's WeChat app-extension object (cn.sharesdk.wechat.utils.WXAppExtendObject),
 * which no registry serves: the extra information an app message carries.
 */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
	public String extInfo;
}
