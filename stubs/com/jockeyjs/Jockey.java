// Stand-in for the Jockey web-page bridge: events between the page in a WebView and the app.
// JockeyImpl describes the message formats.
package com.jockeyjs;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public interface Jockey {
    void on(String event, JockeyHandler handler);

    void off(String event);

    void send(String type, WebView webView, Object payload);

    void configure(WebView webView);

    void setWebViewClient(WebViewClient client);
}
