/*
 * A WebView subclass that applies the same setup in each of its three constructors: hidden scroll
 * bars, saved form data, overview layout and cache-first loading. Cache-first means any cached
 * copy, even an expired one, is used before the network. A client keeps every link inside this
 * view and shows a bundled error page when a load fails. JavaScript stays at the WebView default,
 * which is off.
 */
package com.solronix.business.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CustomWebView extends WebView {
	private WebSettings mWebSettings;

	public CustomWebView(Context context) {
		super(context);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// 垂直方向上的滚动条是否显示
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		// 拦截连接
		setWebviewClient();
		// webView支持
		mWebSettings = getSettings();
		mWebSettings.setSaveFormData(true);// 设置webview保存表单数据
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 支持内容重新布局,打开网页时不放大内容,用户可自己按比例放大缩小网页到适合的大小
		// WebView的Cache模式
		mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);// 优先使用缓存
	}

	/**
	 * Used when inflated with a style; the body repeats the other constructors' setup, so any
	 * change to that setup has to be made in all three.
	 */
	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// 垂直方向上的滚动条是否显示
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		// 拦截连接
		setWebviewClient();
		// webView支持
		mWebSettings = getSettings();
		mWebSettings.setSaveFormData(true);// 设置webview保存表单数据
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 支持内容重新布局,打开网页时不放大内容,用户可自己按比例放大缩小网页到适合的大小
		// WebView的Cache模式
		mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);// 优先使用缓存
	}

	/**
	 * Constructor used when the view is inflated from layout XML.
	 */
	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// 垂直方向上的滚动条是否显示
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		// 拦截连接
		setWebviewClient();
		// webView支持
		mWebSettings = getSettings();
		mWebSettings.setSaveFormData(true);// 设置webview保存表单数据
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 支持内容重新布局,打开网页时不放大内容,用户可自己按比例放大缩小网页到适合的大小
		// WebView的Cache模式
		mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);// 优先使用缓存
	}

	/**
	 * Only forwards to WebView.loadUrl.
	 */
	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}

	private void setWebviewClient(){
		// WebView加载web资源
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view1, String url) {
				super.onPageFinished(view1, url);

			}

			// 拦截链接
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every requested URL in this same view and returns true, so links never
				// open in another app.
				view.loadUrl(url);
				return true;
			}

			// 加载时调用
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// A failed load is replaced with the bundled error asset.
				view.loadUrl("file:///android_asset/error.html");
			}
		});
	}
}
