/*
 * Asks the server for the number of unread notifications and passes the count to the caller as a
 * string. On success it replaces the cached "Notification" version control with the one carried in
 * the response headers. On failure it follows the same pattern as the other services: a 405 stores
 * the new version control and triggers onUpdateVersion, and any other error goes to onFailure. The
 * class is a lazily created singleton built on the shared HTTP client and version control service.
 */
package com.lanvetix.landabex.service;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.config.ExceptionConstants;
import com.lanvetix.landabex.event.ICompleteEventListener;
import com.lanvetix.landabex.service.external.LandaBexApiHttpClient;

import org.apache.http.Header;
import org.json.JSONObject;

public class NotificationService {
	private final String TAG = "NotificationService";
	/**
	 * Single shared instance; only the first caller's context is kept.
	 */
	private static NotificationService instant;
	private Context context;

	private LandaBexApiHttpClient landaBexApiHttpClient;

	private VersionControlService versionControlService;

	private NotificationService(Context context) {
		this.context = context;
		landaBexApiHttpClient = LandaBexApiHttpClient.getLandaBexApiHttpClient(context);
		versionControlService = VersionControlService.getVersionControlService(context);
	}

	public static NotificationService getNotificationService(Context context) {
		if (instant == null) {
			instant = new NotificationService(context);
		}
		return instant;
	}

	/**
	 * The result is delivered through listener.onCompleted(String) rather than returned, since the
	 * request is asynchronous.
	 */
	public void getNumberOfUnreadNotificationsService(final ICompleteEventListener listener) {
		// Uses Asynchronous HTTP client
		landaBexApiHttpClient.getAsync("/NotificationApi/GetTotalUnreadNotifications", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] byteReponse) {
						try {

							String response = new String(byteReponse);
							if (Constants.ALLOW_TO_LOG) {
								Log.i(TAG, response);
							}

							// Reads the "result" field and converts it to text. For example,
							// {"result":3} yields "3". A missing field or a body that is not JSON
							// throws and is reported through onFailure.
							String numberOfUnreadNotification = new JSONObject(response).get("result").toString();

							// Replace the cached notification version control with the one from the response.
							versionControlService.clearVersionControlByFeatureType("Notification");
							versionControlService.setVersionControl(headers);

							if (listener != null) {
								listener.onCompleted(numberOfUnreadNotification);
							}
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
							Crashlytics.logException(e);
							if (listener != null) {
								listener.onFailure(e);
							}
						}

					}

					/*
					 * (non-Javadoc)
					 * @see
					 * com.loopj.android.http.AsyncHttpResponseHandler#onFailure(int, org.apache.http.Header[], byte[],
					 * java.lang.Throwable)
					 */
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
						Crashlytics.logException(throwable);
						if (Constants.ALLOW_TO_LOG) {
							Log.e(TAG, throwable.getMessage(), throwable);
						}

						// the response status 405 occurs when the version of
						// services at server side is not compatible with the
						// version of services at client side.
						if (statusCode == ExceptionConstants.HTTP_RESPONSE_STATUS_METHOD_NOT_ALLOWED) {
							versionControlService.setVersionControl(headers);
							if (listener != null) {
								listener.onUpdateVersion(headers);
							}
						} else {
							if (listener != null) {
								listener.onFailure(throwable);
							}
						}

					}
				});
	}
}
