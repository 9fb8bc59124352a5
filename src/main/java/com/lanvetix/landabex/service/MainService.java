/*
 * Gathers app-wide helpers that sit on top of the shared HTTP client and the stored app user:
 * cookie syncing with the web view, reading the cached GCM registration id, downloading small
 * tab-menu icons, building default request headers, and a reachability check against the web
 * server. It is a lazily created singleton, so every caller shares the context, client and user
 * service captured on first use. Network work is asynchronous, and results come back through
 * listener callbacks rather than return values.
 */
package com.lanvetix.landabex.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.config.ResourceConfiguration;
import com.lanvetix.landabex.event.DownloadImageEventListener;
import com.lanvetix.landabex.event.DownloadImageEventListenersContainer;
import com.lanvetix.landabex.event.ICompleteEventListener;
import com.lanvetix.landabex.model.user.AppUser;
import com.lanvetix.landabex.service.external.LandaBexApiHttpClient;
import com.lanvetix.landabex.util.AppHelper;
import com.lanvetix.landabex.util.ServiceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class MainService {
	private final String TAG = "MainService";
	/**
	 * Single shared instance, created on the first call to getMainService and reused for the life
	 * of the process.
	 */
	private static MainService mainService;

	private Context context;

	private AppUserService appUserService;

	private LandaBexApiHttpClient landaBexApiHttpClient;

	/**
	 * Private so that instances come only from getMainService; the client and user service are
	 * themselves obtained through their own singleton accessors.
	 */
	private MainService(Context context) {
		this.context = context;
		landaBexApiHttpClient = LandaBexApiHttpClient.getLandaBexApiHttpClient(context);
		appUserService = AppUserService.getAppUserService(context);
	}

	/**
	 * Only the first call's context is kept. Later calls return the existing instance and ignore
	 * their argument.
	 */
	public static MainService getMainService(Context context) {
		if (mainService == null) {
			mainService = new MainService(context);
		}
		return mainService;
	}

	public void syncCookiesWithWebView() {
		landaBexApiHttpClient.syncCookie();
	}

	/**
	 * Returns the stored id only when a user exists, the id is non-empty, and the user's recorded
	 * version code equals the running app's version code. Otherwise it returns an empty string.
	 * For example, a user saved with version code 12 on an app now at 13 yields "", so the caller
	 * treats the device as unregistered. The context parameter shadows the field and is used for
	 * the version lookup.
	 */
	public String getGCMRegistrationId(Context context) {
		AppUser appUser = appUserService.getAppUser();
		String registrationId = "";
		if (appUser == null) {
			registrationId = "";
		} else if (appUser.gcmRegistrationId == null || appUser.gcmRegistrationId.isEmpty()) {
			if (Constants.ALLOW_TO_LOG) {
				Log.i(TAG, "GCM Registration not found.");
			}
			registrationId = "";
		} else if (appUser.appVersionCodeRelated != ServiceUtil.getAppVersionCode(context)) {
			if (Constants.ALLOW_TO_LOG) {
				Log.i(TAG, "App version changed.");
			}
			registrationId = "";
		} else {
			if (Constants.ALLOW_TO_LOG) {
				Log.i(TAG, "GCM Registration Id: " + appUser.gcmRegistrationId);
			}
			registrationId = appUser.gcmRegistrationId;
		}
		return registrationId;
	}

	/**
	 * The full URL is the unsecure domain plus the relative path; for example, "/icons/home.png"
	 * is appended directly, so the relative URL must start with the separator the domain expects.
	 */
	public void downloadTabMenuIconImage(String relativeUrl, DownloadImageEventListener downloadCompleteEventListener) {
		String downloadUrl = ResourceConfiguration.getResourceConfiguration(this.context).getDomainUrlUnsecure() + relativeUrl;

		DownloadImageEventListenersContainer downloadImageEventListenersContainer = DownloadImageEventListenersContainer
				.getInstance();
		// The listener is registered under the full URL before loading starts, so that the
		// completion callback, which reports the same URI, can find it.
		downloadImageEventListenersContainer.addDownloadEventListener(downloadUrl, downloadCompleteEventListener);

		// Load the image with Universal Image Loader and notify the registered listeners when done.
		ImageLoader imageLoader = ImageLoader.getInstance();// Setup Image Loader
		// Requests a decoded target size of 60x60. Only onLoadingComplete is overridden, so the
		// registered listeners are notified only on successful completion.
		imageLoader.loadImage(downloadUrl, new ImageSize(60, 60), new SimpleImageLoadingListener() {
			/*
			 * (non-Javadoc)
			 * @see com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener#onLoadingComplete(java.lang.
			 * String, android.view.View, android.graphics.Bitmap)
			 */
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				DownloadImageEventListenersContainer downloadImageEventListenersContainer = DownloadImageEventListenersContainer
						.getInstance();
				// Passes the bitmap to every listener registered for this URI through the shared
				// container, not only the one supplied in this call.
				downloadImageEventListenersContainer.onCompleted(imageUri, loadedImage);
			}
		});
	}

	/**
	 * Builds a new map on each call, so callers may modify it freely. It holds exactly two
	 * headers: the business number and the app version name.
	 */
	public Map<String, String> getDefaultHttpRequestHeaders() {
		Map<String, String> defaultRequestHeaders = new HashMap<String, String>();
		defaultRequestHeaders.put("businessNumber",
				AppHelper.getAppBusinessNumber(this.context));
		defaultRequestHeaders.put("App-Version",
				ServiceUtil.getAppVersionName(this.context));
		return defaultRequestHeaders;
	}

	// This feature required to check the Web Resource Server (IIS or Apache) is running or not.
	public void checkIISServerResponse(final ICompleteEventListener listener) {
		try {
			// Sends a HEAD request with no parameters, so only the status matters. Any success
			// status reports true and any failure reports false.
			landaBexApiHttpClient.getHead("/Branch/Home", null, new AsyncHttpResponseHandler() {

				/*
				 * (non-Javadoc)
				 * @see com.loopj.android.http.AsyncHttpResponseHandler#onSuccess(int, org.apache.http.Header[],
				 * byte[])
				 */
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// The IIS server works as expected. So, the other service APIs can be called normally.
					if (listener != null) {
						listener.onCompleted(true);
					}
				}

				/*
				 * (non-Javadoc)
				 * @see com.loopj.android.http.AsyncHttpResponseHandler#onFailure(int, org.apache.http.Header[], byte[],
				 * java.lang.Throwable)
				 */
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {

					Crashlytics.logException(throwable);
					if (Constants.ALLOW_TO_LOG) {
						Log.e(TAG, throwable.getMessage(), throwable);
					}

					if (listener != null) {
						listener.onCompleted(false);
					}
				}
			});
		} catch (Exception e) {
			// Catches exceptions thrown while starting the request. In that case the listener is
			// never called, so a caller waiting on it gets no result.
			Log.e(TAG, e.getMessage(), e);
			Crashlytics.logException(e);
		}
	}
}
