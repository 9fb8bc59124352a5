/*
 * A WebChromeClient that overrides no callbacks; its constructor takes a context but keeps
 * nothing.
 */
package com.lanvetix.landabex.view.webview;

import android.content.Context;
import android.webkit.WebChromeClient;

/**
 * The WebChromeClient set on the app's web views; it keeps the default browser behaviour.
 */
public class CustomWebChromeClient extends WebChromeClient {

	public CustomWebChromeClient(final Context context) {
	}
}
