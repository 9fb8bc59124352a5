/*
 * Hosts one WebView for a configured URL that onCreate reads from the fragment arguments, along
 * with an overlay colour and a push notification id. onCreateView inflates the layout, wires
 * pull-to-refresh, configures the WebView and syncs cookies through MainService, and
 * onActivityCreated then picks the first page. Every load goes through loadWebviewWithUrl, which
 * checks connectivity and a server response and otherwise shows an inline error page.
 * currentWebviewState records whether the blank or error page is showing, so a later successful
 * load or a tab change can recover. The minor-update methods show an overlay and disable input
 * while it is visible.
 */
package com.lanvetix.landabex.view.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.event.CompleteEventListener;
import com.lanvetix.landabex.event.IViewVersionControlManager;
import com.lanvetix.landabex.event.IWebViewFragment;
import com.lanvetix.landabex.model.Color;
import com.lanvetix.landabex.service.MainService;
import com.lanvetix.landabex.util.ServiceUtil;
import com.lanvetix.landabex.view.webview.CustomWebChromeClient;
import com.lanvetix.landabex.view.webview.CustomWebViewClient;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The fragment registers itself as the refresh listener in setupPullToRefreshLayout, so a pull
 * arrives in onRefreshStarted and reloads urlString.
 */
public abstract class AbstractWebViewFragmentBase extends Fragment implements IViewVersionControlManager, IWebViewFragment, OnRefreshListener {

	/**
	 * Normal after onCreate and after a successful load that follows an error; Error whenever the
	 * blank or error page has been loaded into the view.
	 */
	public enum WebViewState {
		Normal, Error
	}

	/**
	 * Cleared only in onDestroy, not in onDestroyView, and it can also be replaced through
	 * setWebView.
	 */
	protected WebView mWebView;
	protected CustomWebViewClient customWebViewClient;

	/**
	 * Configured start URL from the "urlString" argument; setupWebview also stores it as the
	 * WebView tag, which CustomWebViewClient compares hosts against.
	 */
	protected String urlString;
	protected PullToRefreshLayout mPullToRefreshLayout;
	protected Color overlayBackgroundColor;
	protected View minorUpdateLayout;
	protected ProgressBar progressBar;
	protected String pushNotificationId;

	protected MainService mainService;

	/**
	 * Application-wide context from ApplicationController rather than the host activity; used for
	 * connectivity checks, the chrome client and the debuggable flag.
	 */
	protected Context context;
	protected View webViewFragmentView;
	protected WebViewState currentWebviewState;

	protected boolean isEnablePullDownToRefresh = true;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with arguments, because getArguments() is dereferenced
		// directly here.
		final Bundle configBundle = getArguments();
		urlString = configBundle.getString("urlString");
		overlayBackgroundColor = configBundle.getParcelable("overlayBackgroundColor");
		pushNotificationId = configBundle.getString("pushNotificationId");
		context = ApplicationController.getInstance().getContext();
		mainService = MainService.getMainService(context);
		currentWebviewState = WebViewState.Normal;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		// A retained instance keeps its fields across configuration changes; onDestroyView below
		// clears only the helper views.
		setRetainInstance(true);
		super.onCreateView(inflater, container, savedInstanceState);
		webViewFragmentView = inflater.inflate(R.layout.webview_fragment, container, false);
		minorUpdateLayout = webViewFragmentView.findViewById(R.id.minorUpdateLayout);
		progressBar = (ProgressBar) webViewFragmentView.findViewById(R.id.progressBar);
		mWebView = (WebView) webViewFragmentView.findViewById(R.id.webView);

		// setBackgroundColor paints mPullToRefreshLayout, so the pull-to-refresh setup must run
		// first, and setupWebview needs mWebView found above.
		setupPullToRefreshLayout(webViewFragmentView);
		setupWebview();
		setBackgroundColor();

		// Runs before the first page request, which only happens later in onActivityCreated.
		mainService.syncCookiesWithWebView();

		return webViewFragmentView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final String currentUrl = mWebView.getUrl(); // get the last url the webview is navigated to
		// A freshly inflated WebView returns null from getUrl(), so a first creation always takes
		// the load branch.
		if (currentUrl != null && currentUrl.contentEquals(urlString)) {
			setWebviewWithErrorMessage(mWebView);
		} else { // different URL - load the configured URL.
			loadWebviewWithUrl(mWebView, urlString);
		}
	}

	@Override
	public void onRefreshStarted(final View view) {
		refreshWebview();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView's back/forward list is stored in the fragment's bundle and handed back in
		// onViewStateRestored.
		mWebView.saveState(outState);
	}

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		mWebView.restoreState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a request for a collection; the runtime may ignore it.
		System.gc();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the helper view references are released here; the WebView itself is torn down in
		// onDestroy.
		minorUpdateLayout = null;
		mPullToRefreshLayout = null;
		progressBar = null;
		webViewFragmentView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			// The WebView is detached from its parent before destroy(), so no view hierarchy still
			// holds a destroyed view.
			final ViewGroup viewGroup = ((ViewGroup) mWebView.getParent());
			if (viewGroup != null) {
				viewGroup.removeView(mWebView);
			}
			mWebView.removeAllViews();
			mWebView.destroy();
		}

		mWebView = null;
		System.gc();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mWebView.freeMemory();
	}

	/**
	 * Called from onCreateView after mWebView is found; it reads urlString, so onCreate must
	 * already have run.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void setupWebview() {
		// CustomWebViewClient.isConfiguredHost reads this tag to decide whether a clicked link
		// gets the default request headers.
		mWebView.setTag(urlString);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.setLayerType(View.LAYER_TYPE_NONE, null);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true); // HTML5

		// Enable caching first
		mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
		// The 8 MB cache lives in the application's cache directory.
		final String appCachePath = ApplicationController.getInstance().getCacheDir().getAbsolutePath();
		mWebView.getSettings().setAppCachePath(appCachePath);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);

		mWebView.getSettings().setDatabaseEnabled(false);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setGeolocationEnabled(false);
		mWebView.getSettings().setSaveFormData(false);
		mWebView.getSettings().setSavePassword(false);

		//Enable remote debug on WebView for Android 4.4 (KitKat) and later, in debuggable builds only
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

		mWebView.setWebChromeClient(new CustomWebChromeClient(context));

		final CookieManager cookieManager = CookieManager.getInstance();
		// Third-party cookie acceptance is set per WebView and exists only from Lollipop; on older
		// versions the cookie settings are left as they are.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptCookie(true);
			cookieManager.setAcceptThirdPartyCookies(mWebView, true);
		}
	}

	/**
	 * Needs the host activity, so it can only run while the fragment is attached;
	 * scrollDistance(0.4f) sets how far the user must pull before onRefreshStarted fires.
	 */
	protected void setupPullToRefreshLayout(final View view) {
		// Now find the PullToRefreshLayout to setup
		mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

		// Now setup the PullToRefreshLayout
		ActionBarPullToRefresh.from(getActivity()).options(Options.create().scrollDistance(0.4f).build()).allChildrenArePullable().listener(this).setup(mPullToRefreshLayout);
	}


	public WebView getWebView() {
		return mWebView;
	}


	public void setWebView(final WebView webview) {
		mWebView = webview;
	}

	/**
	 * Always goes back to urlString rather than reloading the current page, so a pull after
	 * navigating inside the site returns to the start URL.
	 */
	protected void refreshWebview() {
		loadWebviewWithUrl(mWebView, urlString);
	}

	@Override
	public void loadWebviewWithUrl(final WebView webview, final String url) {
		if (webview == null || url.isEmpty()) {
			return;
		}
		if (ServiceUtil.haveNetworkConnectivity(context)) {
			mainService.checkIISServerResponse(new CompleteEventListener() {
				@Override
				public void onCompleted(final boolean success) {
					if (success) {
						webview.loadUrl(url, mainService.getDefaultHttpRequestHeaders());
						// Coming back from the error page, the history is wiped so Back does not
						// return to the error page.
						if (currentWebviewState == WebViewState.Error) {
							currentWebviewState = WebViewState.Normal;
							webview.clearHistory();
						}
					} else {
						setWebviewWithErrorMessage(webview);
					}
				}
			});
		} else {
			setWebviewWithErrorMessage(webview);
			if (mPullToRefreshLayout.isRefreshing()) {
				mPullToRefreshLayout.setRefreshComplete();
			}
		}
	}

	/**
	 * The WebView is made transparent so the colour set on the pull-to-refresh layout behind it
	 * shows through.
	 */
	private void setBackgroundColor() {
		mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		if (overlayBackgroundColor != null) {
			// The colour fields go straight into argb, so each must be in 0–255; without an
			// overlay colour argument a fixed ARGB default is used.
			mPullToRefreshLayout.setBackgroundColor(android.graphics.Color.argb(overlayBackgroundColor.alpha, overlayBackgroundColor.red, overlayBackgroundColor.green, overlayBackgroundColor.blue));
		} else {
			mPullToRefreshLayout.setBackgroundColor(0xCC000000);
		}
	}

	@Override
	public void changeViewStateForMinorUpdated() {
		// All three views exist only between onCreateView and onDestroyView; outside that window
		// the call does nothing.
		if (minorUpdateLayout != null && mWebView != null && mPullToRefreshLayout != null) {
			minorUpdateLayout.setVisibility(View.VISIBLE);
			mWebView.setEnabled(false);
			mPullToRefreshLayout.setEnabled(false);
		}
	}

	@Override
	public void changeViewStateForStable() {
		if (minorUpdateLayout != null && mWebView != null && mPullToRefreshLayout != null) {
			// INVISIBLE rather than GONE keeps the overlay's space in the layout.
			minorUpdateLayout.setVisibility(View.INVISIBLE);
			mWebView.setEnabled(true);
			mPullToRefreshLayout.setEnabled(true);
		}
	}

	/**
	 * Marking the state as Error makes loadWebViewOnTabChanged and the next successful load treat
	 * the blank page as something to replace.
	 */
	protected void setWebviewToEmptyPage(final WebView webview) {
		if (webview != null) {
			final String html = "";
			webview.loadData(html, "text/html", null);
			webview.clearHistory();
			currentWebviewState = WebViewState.Error;
		}
	}

	/**
	 * Clearing the history makes Back skip the failed page, and the Error state lets the next tab
	 * change reload the configured URL.
	 */
	public void setWebviewWithErrorMessage(final WebView webview) {
		if (webview != null) {
			final String message = ApplicationController.getInstance().getContext().getString(R.string.error_message_no_internet_connection);
			final String html = getCustomErrorPage(message);
			webview.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
			webview.clearHistory();
			currentWebviewState = WebViewState.Error;
		}
	}

	/**
	 * The message is placed into the markup as it is; the white text sits on the transparent
	 * WebView over the overlay colour, and margin-top of 50% pushes it toward the middle.
	 */
	private String getCustomErrorPage(final String message) {

		final StringBuffer strHtml = new StringBuffer();
		try {
			strHtml.append("<!DOCTYPE html>");
			strHtml.append("<html>");
			strHtml.append("<head>");
			strHtml.append("<meta http-equiv=\"content-type\" content=\"text/html\"; charset=\"UTF-8\">");
			strHtml.append("<meta  name=\"viewport\" content=\"width=device-width\">");
			strHtml.append("<style>");
			strHtml.append(" body{text-align: center;margin-top:50%;}");
			strHtml.append(" div{text-align:center; margin-left: 10%;margin-right: 10%;}");

			strHtml.append("</style>");
			strHtml.append("</head>");
			strHtml.append("<body>");
			strHtml.append("<div  style=\"color:#ffffff\">" + message + "</div>");
			strHtml.append("</body>");
			strHtml.append("</html>");
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return strHtml.toString();
	}

	@Override
	public void loadWebViewOnTabChanged() {
		// Offline, or with no view or an empty configured URL, the error page is shown. Otherwise
		// a reload happens only when the view has no page yet or shows the error or blank page, so
		// returning to a tab keeps the user's current page.
		if (ServiceUtil.haveNetworkConnectivity(context)) {
			if ((mWebView != null && !urlString.isEmpty()) == false) {
				setWebviewWithErrorMessage(mWebView);
			} else if (mWebView.getUrl() == null || mWebView.getUrl().isEmpty() || currentWebviewState == WebViewState.Error) {
				loadWebviewWithUrl(mWebView, urlString);
			}
		} else {
			setWebviewWithErrorMessage(mWebView);
		}
	}

}
