/*
 * Wraps runtime permission checks and requests for one activity. Each permission has a pair of
 * methods: a check that returns true only while the permission is granted, and a request that
 * shows the system prompt. The user's answer is delivered later, not returned, so the caller must
 * handle it in the activity's callback by matching the request code.
 */
package com.lanvetix.landabex.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lanvetix.landabex.view.activity.TabViewsActivity;

/**
 * Checks and requests the runtime permissions (Android 6.0 and up) on the given activity. The
 * answer comes to that activity's onRequestPermissionsResult under the request codes below.
 */
public class MarshMallowPermission {

    /**
     * TabViewsActivity.onRequestPermissionsResult starts the location service on this code.
     */
    public static final int ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE = TabViewsActivity.REQUEST_PERMISSION_ACCESS_LOCATION;
    /**
     * The request codes must all differ from one another, or the activity cannot tell which prompt
     * an answer belongs to.
     */
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
    public static final int WRITE_CALENDAR_PERMISSION_REQUEST_CODE = 3;
    public static final int CALL_PHONE_PERMISSION_REQUEST_CODE = 4;

    private Activity activity;

    private MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call makes a new wrapper around the given activity. The wrapper holds no state besides
     * that activity.
     */
    public static MarshMallowPermission getInstant(Activity activity) {
        return new MarshMallowPermission(activity);
    }

    public boolean checkPermissionForAccessFineLocation() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public void requestPermissionForAccessFineLocation() {
        request(Manifest.permission.ACCESS_FINE_LOCATION, ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE);
    }

    public boolean checkPermissionForExternalStorage() {
        return isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void requestPermissionForExternalStorage() {
        request(Manifest.permission.WRITE_EXTERNAL_STORAGE, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    public boolean checkPermissionForWriteCalendar() {
        return isGranted(Manifest.permission.WRITE_CALENDAR);
    }

    public void requestPermissionForWriteCalendar() {
        request(Manifest.permission.WRITE_CALENDAR, WRITE_CALENDAR_PERMISSION_REQUEST_CODE);
    }

    public boolean checkPermissionForCallPhone() {
        return isGranted(Manifest.permission.CALL_PHONE);
    }

    public void requestPermissionForCallPhone() {
        request(Manifest.permission.CALL_PHONE, CALL_PHONE_PERMISSION_REQUEST_CODE);
    }

    private void request(String permission, int requestCode) {
        // Exactly one permission is asked per request, so the permission and result arrays the
        // activity receives each have a single entry.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    private boolean isGranted(String permission) {
        // Only PERMISSION_GRANTED counts as true. A denied permission, or one that was never asked
        // for, gives false.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
