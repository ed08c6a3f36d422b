/*
 * Decides where a followed link opens: isSameHost compares hosts, and follow either loads the link
 * in the given WebView or hands it to the system.
 */
package com.solronix.business.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

/**
 * Links followed in a page that has the JavaScript bridge, which hands out the user's token and id:
 * only pages on the start page's host are loaded in its WebView.
 */
public final class WebLinks {

    private WebLinks() {
    }

    /** True when url is on baseUrl's host, ignoring case; false when either is null or has no host. */
    public static boolean isSameHost(String url, String baseUrl) {
        if (url == null || baseUrl == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        // A url without a host, such as a relative path, never matches, so follow sends it out of
        // the app.
        return host != null && host.equalsIgnoreCase(Uri.parse(baseUrl).getHost());
    }

    /** Loads url in view when it is on baseUrl's host; a link to any other host opens outside the app. */
    public static void follow(Activity activity, WebView view, String url, String baseUrl) {
        if (isSameHost(url, baseUrl)) {
            view.loadUrl(url);
            return;
        }
        // 外部链接交给系统浏览器打开
        try {
            // When no app takes the link, or starting it fails in any other way, the failure is
            // logged and the page stays as it was.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.w("tag", "cannot open url=" + url);
        }
    }
}
