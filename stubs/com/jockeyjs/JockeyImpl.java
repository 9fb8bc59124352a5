// Stand-in for the Jockey web-page bridge.
// Page to app: the page navigates to
//   jockey://<event>/<id>?<percent-encoded JSON payload>
// (no query means an empty payload); the handlers registered for <event> run with the payload as a
// Map (JSON numbers as Double, booleans as Boolean).
// App to page: send() loads
//   javascript:Jockey.trigger("<type>", <payload as JSON>)
package com.jockeyjs;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JockeyImpl implements Jockey {
    private static final String SCHEME = "jockey://";

    private final Map<String, List<JockeyHandler>> handlers = new HashMap<>();
    private final Gson gson = new Gson();
    private WebViewClient client = new WebViewClient();

    public static Jockey getDefault() {
        return new JockeyImpl();
    }

    @Override
    public void on(String event, JockeyHandler handler) {
        List<JockeyHandler> list = handlers.get(event);
        if (list == null) {
            list = new ArrayList<>();
            handlers.put(event, list);
        }
        list.add(handler);
    }

    @Override
    public void off(String event) {
        handlers.remove(event);
    }

    @Override
    public void send(String type, WebView webView, Object payload) {
        webView.loadUrl("javascript:Jockey.trigger(\"" + type + "\", " + gson.toJson(payload) + ")");
    }

    @Override
    public void configure(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BridgeClient());
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        this.client = client;
    }

    private void dispatch(String url) {
        String rest = url.substring(SCHEME.length());
        int query = rest.indexOf('?');
        String path = query < 0 ? rest : rest.substring(0, query);
        int slash = path.indexOf('/');
        // The id after the event name is parsed past and dropped, so the page never gets the
        // completion callback that the Jockey library sends back once the handlers have run.
        String event = slash < 0 ? path : path.substring(0, slash);

        Map<Object, Object> payload = null;
        if (query >= 0) {
            payload = gson.fromJson(Uri.decode(rest.substring(query + 1)),
                    new TypeToken<Map<Object, Object>>() { }.getType());
        }
        if (payload == null) {
            payload = new HashMap<>();
        }
        List<JockeyHandler> list = handlers.get(event);
        if (list != null) {
            for (JockeyHandler handler : new ArrayList<>(list)) {
                handler.doPerform(payload);
            }
        }
    }

    /** Takes the page's jockey:// navigations and hands everything else to the app's client. */
    private class BridgeClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(SCHEME)) {
                dispatch(url);
                return true;
            }
            return client.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            client.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            client.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            client.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            client.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            client.onReceivedSslError(view, handler, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return client.shouldInterceptRequest(view, url);
        }
    }
}
