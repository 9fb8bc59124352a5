/*
 * Routes navigation for the web fragments: each clicked link first syncs cookies, then either
 * opens in an external app (the query has openInBrowser=1, or java.net.URL rejects the scheme) or
 * loads in place. Links load in place with the default request headers only when their host
 * matches the fragment's configured URL. Page start and finish drive the progress bar and end a
 * pull-to-refresh. A finished page on the notification screens resets the unread badge and, once,
 * loads the detail page for a pending push id. Load errors hand the view to the fragment's error
 * page, and SSL errors always cancel after a dialog.
 */
package com.lanvetix.landabex.view.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.config.ResourceConfiguration;
import com.lanvetix.landabex.service.MainService;
import com.lanvetix.landabex.util.AppHelper;
import com.lanvetix.landabex.util.ServiceUtil;
import com.lanvetix.landabex.view.fragment.AbstractWebViewFragmentBase;
import com.lanvetix.landabex.view.fragment.WebViewFragment;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Override WebViewClient with custom/special features
 */
public class CustomWebViewClient extends WebViewClient {
	private Activity activity;
	private ProgressBar progressBar;
	private PullToRefreshLayout pullToRefreshLayout;
	private boolean isPageNotFound = false;
	private AbstractWebViewFragmentBase currentWebViewFragment;
	/**
	 * Pending notification id, emptied after its detail page is requested, so only the first
	 * finished page triggers the jump.
	 */
	private String pushNotificationId;
	private MainService mainService;

	/**
	 * activity is used only to resolve and start intents for unknown schemes; the SSL dialog and
	 * openInBrowser use the current activity from ApplicationController.
	 */
	public CustomWebViewClient(final Activity activity, final AbstractWebViewFragmentBase webViewFragment, final String newPushNotificationId) {
		this.currentWebViewFragment = webViewFragment;
		this.pushNotificationId = newPushNotificationId;
		this.mainService = MainService.getMainService(ApplicationController.getInstance().getContext());
		this.activity = activity;
	}


	public void setProgressBar(final ProgressBar progressBar) {
		this.progressBar = progressBar;
	}


	public void setPullToRefreshLayout(final PullToRefreshLayout pullToRefreshLayout) {
		this.pullToRefreshLayout = pullToRefreshLayout;
	}

	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
		// The dialog is built on the activity currently in front, and the request stays pending
		// until a button is pressed.
		final Activity currentActivity = ApplicationController.getInstance().currentActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);

		builder.setMessage(R.string.error_message_ssl_cert_invalid);
		// The page is not loaded over a connection whose certificate failed, whichever button is pressed.
		builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				handler.cancel();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				handler.cancel();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		if ((url.startsWith("jockey://"))) {
			return false; // Let WebViewJSInterface handle this message
		}
		/** If you click on a link, you will naturally follow it within the WebView, rather than opening up your phone's
		 * Web Browser. This is just default behavior for Android. There are a couple ways around this, but I am choosing
		 * specifically to overrideUrlLoading and return true, which means the following code will be executed:
		 **/
		mainService.syncCookiesWithWebView();

		try {
			// Check url have deep link.
			final URL myUrl = new URL(url);
			// A null map skips the openInBrowser check and the link loads in place.
			final Map<String, String> mQueryStr = ServiceUtil.splitQuery(myUrl);
			if (mQueryStr != null) {
				// openInBrowser parameter -> using deep link.
				final String openInBrowser = String.valueOf(mQueryStr.get("openInBrowser"));
				if (openInBrowser != null && !openInBrowser.isEmpty() && openInBrowser.equals("1")) { // open in native browser app.
					final Activity currentActivity = ApplicationController.getInstance().currentActivity();
					if (currentActivity != null) {
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						// The WebView does not navigate in this case; true is still returned
						// below.
						currentActivity.startActivity(intent);
					}
				} else {
					loadUrlWithHeadersForHost(view, myUrl, url);
				}
			} else {
				loadUrlWithHeadersForHost(view, myUrl, url);
			}
		} catch (final MalformedURLException e1) {
			// A scheme that URL does not know, such as tel: or mailto:, goes to an app that takes it.
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// When no installed app handles the intent, the link is dropped without feedback.
			if (intent.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivity(intent);
			}
		} catch (final UnsupportedEncodingException e) {
			// When query decoding fails nothing is loaded and true is still returned, so the
			// WebView stays on its current page.
			e.printStackTrace();
		}

		// True tells the WebView not to load the URL itself; every path above has either loaded it
		// explicitly or sent it elsewhere.
		return true;
	}

	/**
	 * A link whose host differs from the configured URL's host only in letter case still gets the
	 * headers; any other host is loaded without them.
	 */
	private void loadUrlWithHeadersForHost(final WebView view, final URL target, final String url) {
		if (isConfiguredHost(view, target)) {
			view.loadUrl(url, mainService.getDefaultHttpRequestHeaders());
		} else {
			view.loadUrl(url);
		}
	}

	private boolean isConfiguredHost(final WebView view, final URL target) {
		// A view with no string tag, or with a tag that doesn't parse or has no host, never gets
		// the headers.
		final Object configured = view.getTag();
		if (!(configured instanceof String)) {
			return false;
		}
		try {
			final String host = new URL((String) configured).getHost();
			return host != null && !host.isEmpty() && host.equalsIgnoreCase(target.getHost());
		} catch (final MalformedURLException e) {
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Only the template-CSS request is checked, and only on Lollipop and later.
			if (url != null && url.contains("Business/GetTemplateCssUrl")) {
				final String cookies = CookieManager.getInstance().getCookie(url);
				// When the BusinessId cookie for that URL is missing or empty, the application is
				// restarted, but the request still goes to the default handling.
				if (cookies == null || AppHelper.getCookieValueByName(url, "BusinessId") == null || AppHelper.getCookieValueByName(url, "BusinessId").isEmpty()) {

					// Business cookie missing: start the app over.
					ApplicationController.getInstance().restartApplication();
					return super.shouldInterceptRequest(view, url);
				}
			}
		}

		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		if ((url.startsWith("jockey://"))) {
			return;
		}
		super.onPageFinished(view, url);

		mainService.syncCookiesWithWebView();

		// The online load path in the fragment does not stop the refresh spinner, so it ends here.
		if (pullToRefreshLayout != null && pullToRefreshLayout.isRefreshing()) {
			pullToRefreshLayout.setRefreshComplete();
		}

		try {

			if (currentWebViewFragment instanceof WebViewFragment == true) {
				final WebViewFragment webviewFragment = (WebViewFragment) currentWebViewFragment;

				if (webviewFragment.getWebView().getUrl() != null) {
					// Reaching the notification history page counts as reading every notification,
					// so the stored count and the badge are both set to "0".
					if ((webviewFragment.getWebView().getUrl().equalsIgnoreCase(ResourceConfiguration.getResourceConfiguration(ApplicationController.getInstance()).getNOTIFICATION_HISTORY_URL_STRING())) == true) {
						ApplicationController.getInstance().setNumberOfUnreadNotifications("0");
						AppHelper.updateBadgeViewWithNumberOfNotification("0");
					}

					// switch to Notification view
					if (pushNotificationId.isEmpty() != true) {
						currentWebViewFragment.loadWebviewWithUrl(currentWebViewFragment.getWebView(),
								ResourceConfiguration.getResourceConfiguration(ApplicationController.getInstance()).getNOTIFICATION_DETAIL_URL_STRING() + pushNotificationId);
						pushNotificationId = "";
					}
				}
			}

		} catch (final Exception e) {
			// Any failure in this block, including missing configuration, is only printed, and the
			// progress bar is still hidden below.
			e.printStackTrace();
		}

		hideProgressBar();
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		if ((url.startsWith("jockey://"))) {
			return;
		}
		super.onPageStarted(view, url, favicon);
		showProgressBar();
	}


	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// The fragment replaces the page with its no-connection page and sets its state to Error,
		// so the next tab change reloads the configured URL.
		currentWebViewFragment.setWebviewWithErrorMessage(view);
		isPageNotFound = true;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
		super.onReceivedError(view, request, error);
	}


	/**
	 * Both progress helpers do nothing until setProgressBar has been called; only 0 at start and
	 * 100 at finish are ever set.
	 */
	private void showProgressBar() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
		}
	}


	private void hideProgressBar() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			progressBar.setProgress(100);
		}
	}
}
