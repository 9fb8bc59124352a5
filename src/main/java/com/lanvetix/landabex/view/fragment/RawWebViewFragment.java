/*
 * A web view fragment that loads its page with no page bridge. The base class builds the view, and
 * this subclass then attaches a CustomWebViewClient. That client is kept across view re-creation,
 * so only the progress bar and refresh layout are handed to it again for each new view.
 */
package com.lanvetix.landabex.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvetix.landabex.view.webview.CustomWebViewClient;

/**
 * Shows its urlString as given, with no page bridge. Links stay in the web view through a
 * CustomWebViewClient, which also drives the progress bar and ends pull-to-refresh.
 */
public class RawWebViewFragment extends AbstractWebViewFragmentBase {

	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The client is created on the first view creation only and reused afterwards.
		if (customWebViewClient == null) {
			// A null pushNotificationId is passed on as an empty string.
			customWebViewClient = new CustomWebViewClient(getActivity(), this, pushNotificationId != null ? pushNotificationId : "");
		}
		mWebView.setWebViewClient(customWebViewClient);

		// Set again each time, because the client outlives the view that owns them.
		customWebViewClient.setProgressBar(progressBar);
		customWebViewClient.setPullToRefreshLayout(mPullToRefreshLayout);

		// The base class's stored view is returned, and super's return value is discarded.
		return webViewFragmentView;
	}
}
