/*
 * Stand-in for ShareSDK's WeChat callback screen (cn.sharesdk.wechat.utils.WechatHandlerActivity),
 * which no registry serves. The real one hands what the WeChat app sends to these two methods; no
 * WeChat app is here, so nothing calls them and the screen closes once it has started.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

	/** WeChat asks this app for a message (e.g. from its app list). */
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	/** WeChat shows a message this app shared. */
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
