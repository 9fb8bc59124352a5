/*
 * Loads web content on a tab change, or into a given WebView from a URL.
 */
package com.lanvetix.landabex.event;

import android.webkit.WebView;

public interface IWebViewFragment {

	public void loadWebViewOnTabChanged();
	
	public void loadWebviewWithUrl(WebView webView, String url);
}
