/*
 * Holds static helpers that the services share. They check network and location availability, read
 * the app's version and a device id, and test whether another app is in front. They also turn HTTP
 * response headers into a map keyed by canonical name, pass headers on to the version control
 * service, and split a URL query into decoded pairs. None of them keeps state, except getDeviceId,
 * which may store a generated id in the helper's own preferences file.
 */
package com.lanvetix.landabex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.service.VersionControlService;

import org.apache.http.Header;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Device, package and HTTP helpers used by the services.
 */
public class ServiceUtil {
    private static final String TAG = "ServiceUtil";
    private static final String INSTALLATION_ID_KEY = "installationId";

    /**
     * A tab's fragment asks before it is created, with no context yet: the application's is used.
     */
    public static boolean haveNetworkConnectivity(Context context) {
        // ApplicationController.getInstance() serves as the Context here, so a null context still
        // reaches the system connectivity service.
        Context anyContext = context != null ? context : ApplicationController.getInstance();
        ConnectivityManager connectivityManager = (ConnectivityManager) anyContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so that case counts
        // as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static int getAppVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getAppVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask only for the basic fields, which include versionCode and versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new RuntimeException("Could not get package info: " + e);
        }
    }

    /**
     * The device's ANDROID_ID. Where the device gives none, a random id is made once and kept for
     * this installation.
     */
    public static String getDeviceId(Context context) {
        // ANDROID_ID is used whenever the device provides one. The stored fallback below is read
        // only when it is null or empty.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.isEmpty()) {
            // The fallback lives in a preferences file named after TAG, "ServiceUtil", which is
            // separate from the app's other preference files.
            SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            deviceId = preferences.getString(INSTALLATION_ID_KEY, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is stored before this method returns.
                // Later calls then find it and return the same value.
                preferences.edit().putString(INSTALLATION_ID_KEY, deviceId).commit();
            }
        }
        return deviceId;
    }

    /**
     * True when the top activity of the top task belongs to another package.
     */
    public static boolean isApplicationSentToBackground(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single topmost task is asked for. When the list is null or empty, the method
        // answers false.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (topActivity != null && !topActivity.getPackageName().equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough: GPS on its own, or network location on its own, returns true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Header name to value. HTTP header names ignore case, so each name is keyed in its canonical
     * form: "major-update" and "MAJOR-UPDATE" are both found under "Major-Update". Null headers
     * give an empty map.
     */
    public static HashMap<String, String> getHeaderHashMap(Header[] headers) {
        HashMap<String, String> headerHashMap = new HashMap<String, String>();
        if (headers != null) {
            for (Header header : headers) {
                // When two headers share a canonical name, the later one overwrites the earlier.
                headerHashMap.put(getCanonicalHeaderName(header.getName()), header.getValue());
            }
        }
        return headerHashMap;
    }

    private static String getCanonicalHeaderName(String name) {
        StringBuilder canonicalName = new StringBuilder(name.length());
        boolean isWordStart = true;
        for (char character : name.toCharArray()) {
            canonicalName.append(isWordStart ? Character.toUpperCase(character) : Character.toLowerCase(character));
            // The first character and every character after a "-" are upper-cased, and all others
            // are lower-cased, so "x-FEATURE" becomes "X-Feature".
            isWordStart = character == '-';
        }
        return canonicalName.toString();
    }

    /**
     * Records the Major-Update, Minor-Update or Revision-Update header of a call (the value is
     * the message, the Feature header names the feature) in the version control.
     */
    public static void setVersionControlAfterCallService(Header[] headers, VersionControlService versionControlService) {
        if (headers != null && versionControlService != null) {
            // Null headers or a null service make the call a no-op, so callers need not check
            // first.
            versionControlService.setVersionControl(headers);
        }
    }

    /**
     * The decoded query parameters of the URL, in their order; a name without "=" maps to null.
     * A URL without a query gives an empty map.
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> queryPairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        if (query != null && !query.isEmpty()) {
            // For "?a=1&b&c=x%20y" the map is a="1", b=null, c="x y". A repeated name keeps its
            // first position but takes the last value.
            for (String pair : query.split("&")) {
                // Only the first "=" splits a pair, so "k=a=b" gives k="a=b".
                int index = pair.indexOf("=");
                String key = index >= 0 ? pair.substring(0, index) : pair;
                String value = index >= 0 ? URLDecoder.decode(pair.substring(index + 1), "UTF-8") : null;
                queryPairs.put(URLDecoder.decode(key, "UTF-8"), value);
            }
        }
        return queryPairs;
    }
}
