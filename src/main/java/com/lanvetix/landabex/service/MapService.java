/*
 * Keeps a locally cached map model holding map locations, geofences, a geofence notification
 * interval and the time of the last notification request, and refreshes it from two server
 * endpoints. Fetched data is merged into the existing cached model, or into a fresh one if nothing
 * is cached, and saved through the repository backed by the shared "landaBexObjectStorage"
 * preferences. Geofence push requests are throttled: a request is sent only once the configured
 * interval has passed since the last one, and the send time is stored right after the call. Server
 * calls follow the same pattern: on success, version-control data is updated from the response
 * headers; on a 405 failure, the new version control is recorded and the listener is told to
 * update.
 */
package com.lanvetix.landabex.service;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.config.ExceptionConstants;
import com.lanvetix.landabex.dal.MapRepository;
import com.lanvetix.landabex.event.ICompleteEventListener;
import com.lanvetix.landabex.model.map.Map;
import com.lanvetix.landabex.service.builder.MapBuilderService;
import com.lanvetix.landabex.service.external.LandaBexApiHttpClient;
import com.lanvetix.landabex.util.ComplexPreferences;
import com.lanvetix.landabex.util.ServiceUtil;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;

/*
 * *****************************************************************************************************************************
 * Class Description:
 * - Access the map locations and geofences, including the last time a geofence
 * notification was requested.
 * *****************************************************************************************************************************
 */
public class MapService {

	private final String TAG = "MapService";
	/**
	 * Lazily created shared instance; only the first caller's context is used.
	 */
	private static MapService mapService;
	/**
	 * Opened under the same storage name used by the other services, so all of their repositories
	 * read and write one preferences file.
	 */
	private ComplexPreferences complexPrefenreces = null;

	private LandaBexApiHttpClient landaBexApiHttpClient;

	/**
	 * Here Map is the app's map model, not java.util.Map, which is why HashMap is imported on its
	 * own.
	 */
	private MapRepository mapRepository;
	private Context context;
	private VersionControlService versionControlService;

	private MapService(Context context) {
		this.context = context;
		landaBexApiHttpClient = LandaBexApiHttpClient.getLandaBexApiHttpClient(context);
		complexPrefenreces = ComplexPreferences.getComplexPreferences(context,
				"landaBexObjectStorage", Context.MODE_PRIVATE);
		versionControlService = VersionControlService.getVersionControlService(context);
		mapRepository = MapRepository.getMapRepository(complexPrefenreces);
	}

	/**
	 * Later calls ignore their context argument and return the existing instance.
	 */
	public static MapService getMapService(Context context) {
		if (mapService == null) {
			mapService = new MapService(context);
		}
		return mapService;
	}

	public Map getMap() {
		return mapRepository.getMap();
	}

	/**
	 * Guarded against a null repository, although the constructor always assigns one.
	 */
	public void deleteMap() {
		if (mapRepository != null) {
			mapRepository.deleteMap();
		}
	}

	/**
	 * Clears the last request time so that the next geofence notification request is allowed.
	 * 
	 */
	public void resetRequestTimeIntervalForGeofence() {
		try {
			// Does nothing when no map is cached. Clearing the time makes isValidLastRequestTime
			// treat the next request as the first one.
			Map map = getMap();
			if (map != null) {
				map.setLastTimeRequest(null);
				mapRepository.saveMap(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getMapLocationsForAppUserService(final ICompleteEventListener listener) {
		landaBexApiHttpClient.getAsync("/BranchApi/GetMapLocationsForAppUser", null, new AsyncHttpResponseHandler() {
			/*
			 * (non-Javadoc)
			 * @see
			 * com.loopj.android.http.AsyncHttpResponseHandler#onSuccess(int, org.apache.http.Header[], byte[])
			 */
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] byteReponse) {
				try {
					String response = new String(byteReponse);
					if (Constants.ALLOW_TO_LOG) {
						Log.i(TAG, response);
					}

					// Starts from the cached map so that the geofences, interval and last request
					// time already stored are kept when only the locations are replaced.
					Map map = getMap();

					if (map == null) {
						map = new Map();
					}
					// Parse JSON string to model
					map.setListOfLocations(MapBuilderService.getListOfLocationsFromJSON(response));
					// The map is saved only when parsing produced a non-null list; otherwise the
					// cached copy stays unchanged. The listener is still told the call completed.
					if (map.getListOfLocations() != null) {
						mapRepository.saveMap(map);
					}

					// Version control is refreshed only after the data has been stored, so a parse
					// exception leaves both untouched and goes to onFailure.
					ServiceUtil.setVersionControlAfterCallService(headers, versionControlService);

					if (listener != null) {
						listener.onCompleted();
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
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				Crashlytics.logException(throwable);
				if (Constants.ALLOW_TO_LOG) {
					Log.e(TAG, throwable.getMessage(), throwable);
				}

				// the response status 405 occurs when the version of services at server side is not compatible with the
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

	public void getGeofencesForMobileAppService(final ICompleteEventListener listener) {
		// asynchronous http client
		landaBexApiHttpClient.getAsync("/NotificationApi/GetGeofencesForMobileApp", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] byteReponse) {
						try {
							String response = new String(byteReponse);
							if (Constants.ALLOW_TO_LOG) {
								Log.i(TAG, response);
							}

							// Reuses the cached map so that the locations and the last request
							// time survive the refresh.
							Map map = getMap();

							if (map == null) {
								map = new Map();
							}

							// A literal "null" body, in any letter case, is turned into an empty
							// string before both parsers see it.
							if (response.equalsIgnoreCase("null")) {
								response = "";
							}

							// The interval is set on the in-memory model before the list check, so
							// if the geofence list parses to null the new interval is not saved
							// either.
							map.setRequestGeofenceNotificationTimeInterval(MapBuilderService
									.getRequestGeofenceNotificationTimeInterval(response));

							// Parse JSON string to model
							map.setListOfGeofences(MapBuilderService.getListOfGeofencesFromJSON(response));
							if (map.getListOfGeofences() != null) {
								mapRepository.saveMap(map);
							}

							ServiceUtil.setVersionControlAfterCallService(headers, versionControlService);

							if (listener != null) {
								listener.onCompleted();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.w(TAG, e);
							Crashlytics.logException(e);
							if (listener != null) {
								listener.onFailure(e);
							}
						}

					}

					/*
					 * (non-Javadoc)
					 * @see com.loopj.android.http.AsyncHttpResponseHandler#onFailure(int, org.apache.http.Header[],
					 * byte[], java.lang.Throwable)
					 */
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
						Crashlytics.logException(throwable);
						if (Constants.ALLOW_TO_LOG) {
							Log.e(TAG, throwable.getMessage(), throwable);
						}

						// the response status 405 occurs when the version of services at server side is not compatible
						// with the version of services at client side.
						if (statusCode == ExceptionConstants.HTTP_RESPONSE_STATUS_METHOD_NOT_ALLOWED) {
							versionControlService.setVersionControl(headers);
							if (listener != null) {
								listener.onUpdateVersion(headers);
							}
						} else {
							Log.w(TAG, throwable);
							if (listener != null) {
								listener.onFailure(throwable);
							}
						}

					}
				});
	}

	/**
	 * Does nothing when the throttle interval has not passed. The listener is not called in either
	 * branch; the request's outcome is only logged.
	 */
	public void requestPushNotificationWhenInsideAGeofenceService(final String geofenceId,
			final ICompleteEventListener listener) {

		if (isValidLastRequestTime()) {
			// The body is a JSON object with a single field, for example {"geofenceId":"17"}.
			HashMap<String, String> hmData = new HashMap<String, String>();
			hmData.put("geofenceId", geofenceId);

			Gson gson = new Gson();
			String strGeofenceId = gson.toJson(hmData);

			ByteArrayEntity entity = null;
			try {
				entity = new ByteArrayEntity(strGeofenceId.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			landaBexApiHttpClient.postAsyncJson("/NotificationApi/RequestPushNotificationWhenInsideAGeofence", entity,
					"application/json", new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] byteReponse) {
							if (Constants.ALLOW_TO_LOG) {
								Log.i(TAG, "Request Notification Success");
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
							Crashlytics.logException(throwable);
							if (Constants.ALLOW_TO_LOG) {
								Log.e(TAG, throwable.getMessage(), throwable);
							}

						}
					});
			// Save the latest request time.

			Date currentDate = new Date();
			// Stored as soon as the request has been sent, not when it succeeds, so a failed post
			// still starts a new interval. Nothing is stored if no map is cached.
			saveLastTimeRequest(currentDate);

		}
	}

	// A request is valid when there was no earlier request or the geofence time interval (in seconds) has passed.
	private boolean isValidLastRequestTime() {
		// Starts as true, so any exception raised below, such as one from a missing map or an
		// empty geofence list, makes the request allowed.
		boolean isValidRequest = true;

		try {
			int requestTimeInterval = 0;

			// The interval is read only when the first geofence entry is non-null; otherwise it
			// stays 0 and any elapsed whole second passes the check.
			if (getMap().getListOfGeofences().get(0) != null) {
				requestTimeInterval = getMap().getRequestGeofenceNotificationTimeInterval();
			}

			Date lastDateRequest = null;
			if (getMap().getListOfGeofences() != null) {
				lastDateRequest = getMap().getLastTimeRequest();
			}

			if (lastDateRequest != null) {

				Date dateNow = new Date();
				long dateDiff = dateNow.getTime() - lastDateRequest.getTime();

				if (dateDiff == 0) {
					isValidRequest = true;
				} else {
					// Convert the results into the number of seconds.
					long diffSeconds = dateDiff / 1000;

					// The elapsed time must be strictly greater than the interval. With an
					// interval of 300, a gap of 300 s is rejected and a gap of 301 s is allowed.
					if (diffSeconds > requestTimeInterval) {
						isValidRequest = true;
					} else {
						isValidRequest = false;
					}
				}

			}// END - If lastDateRequest

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isValidRequest;
	}

	/**
	 * Does nothing when no map is cached, so throttling takes effect only after a map has been
	 * stored.
	 */
	private void saveLastTimeRequest(Date date) {
		Map map = getMap();
		if (map != null) {
			map.setLastTimeRequest(date);
			mapRepository.saveMap(map);
		}
	}
}
