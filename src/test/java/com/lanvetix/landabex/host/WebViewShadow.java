/*
 * Replaces three WebView methods in tests and leaves everything else to Robolectric's shadow,
 * which restoreState and loadUrl still call.
 */
package com.lanvetix.landabex.host;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * Robolectric's WebView, with restoreState(null) answering null as a device's WebView does, the
 * web contents debugging switch kept, and each page that loadUrl loads kept in the history as a
 * device's WebView keeps it (a javascript: URL runs in the page and is no page of its own).
 */
@Implements(WebView.class)
public class WebViewShadow extends ShadowWebView {

    /** What the app last set: whether a debugger may read the contents of its web views. */
    public static Boolean webContentsDebuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        // The field stays null until the app calls this, so a test can tell that the app never set
        // it apart from the app setting it to false.
        webContentsDebuggingEnabled = enabled;
    }

    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        // A null bundle answers null without reaching Robolectric's code.
        return inState == null ? null : super.restoreState(inState);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        // The entry is pushed only after the superclass has loaded the URL, and a URL such as
        // javascript:init() leaves the history unchanged.
        if (!url.startsWith("javascript:")) {
            pushEntryToHistory(url);
        }
    }
}
