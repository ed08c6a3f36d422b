package com.solronix.business.callback;

/**
 * 结果回调接口
 */
public interface ResultCallback {
	/**
	 * @param result    结果字符串
	 */
    void onResult(String result);
}
