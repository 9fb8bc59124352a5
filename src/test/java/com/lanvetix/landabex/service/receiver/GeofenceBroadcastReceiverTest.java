/*
 * Checks that the app watches the branch's geofences only while it holds the location permission,
 * and what happens after that. An entry transition must make the backend add an unread
 * notification. The location-services prompt must send the user to the settings. The app reports
 * transitions through a PendingIntent registered with the geofencing API, so the tests replay that
 * intent with the event extras and count the backend's unread notifications. Checks that nothing
 * happened first call settle, because a missing effect cannot be waited for.
 */
package com.lanvetix.landabex.service.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.host.AppTestBase;
import com.lanvetix.landabex.service.external.FusedLocationService;
import com.lanvetix.landabex.util.ServiceUtil;
import com.lanvetix.landabex.view.activity.TabViewsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** Geofences, the location permission and location updates, the location-services prompt. */
public class GeofenceBroadcastReceiverTest extends AppTestBase {

    /**
     * Read before every test, because the backend counts unread notifications per device id.
     */
    private String deviceId;

    @Before
    public void readDeviceId() {
        deviceId = ServiceUtil.getDeviceId(AppHost.app());
    }

    @Test
    public void grantedLocationWatchesTheGeofencesAndAnEntryAsksForTheirNotification() throws Exception {
        TabViewsActivity main = selectBranchOnNewDevice(1);
        // The main screen must ask for fine location itself, so the test answers that request
        // instead of granting the permission beforehand.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        answerLocationPermission(main, true);

        assertTrue(LocationServices.FusedLocationApi.getLocationListeners().stream().anyMatch(l -> l instanceof FusedLocationService));
        // Registration happens after the permission answer, so the test waits until geofence "101"
        // appears.
        host.pump(() -> watches("101"));
        Geofence geofence = LocationServices.GeofencingApi.getRegisteredGeofences().get(0);
        assertEquals(1, LocationServices.GeofencingApi.getRegisteredGeofences().size());
        assertEquals("101", geofence.getRequestId());
        // The values must match branch 1's geofence as the backend sends it: the centre within
        // 1e-9 degrees and a radius of exactly 150.
        assertEquals(56.1535, geofence.getLatitude(), 1e-9);
        assertEquals(10.2071, geofence.getLongitude(), 1e-9);
        assertEquals(150f, geofence.getRadius(), 0f);
        assertEquals(GeofenceBroadcastReceiver.class.getName(),
                shadowOf(LocationServices.GeofencingApi.getPendingIntent()).getSavedIntent().getComponent().getClassName());

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "101");
        // An entry makes the app ask the backend for the geofence's notification, which shows as
        // one unread notification.
        host.pump(() -> backend.unreadCount(deviceId) == 1);
    }

    @Test
    public void exitAndDwellNeverAskAndASecondEntryWithinTheIntervalDoesNot() throws Exception {
        // Granting the permission before the start means the app asks nothing and begins watching
        // at once.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        selectBranchOnNewDevice(2);
        host.pump(() -> watches("201"));
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "201");
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, "201");
        host.settle();
        assertEquals(0, backend.unreadCount(deviceId));

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "201");
        host.pump(() -> backend.unreadCount(deviceId) == 1);
        // A second entry right after the first must not ask again, so the count stays at 1.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "201");
        host.settle();
        assertEquals(1, backend.unreadCount(deviceId));
    }

    @Test
    public void aBranchChangeReplacesTheGeofencesAndLetsTheNewOneAskAtOnce() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TabViewsActivity main = selectBranchOnNewDevice(1);
        host.pump(() -> watches("101"));
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "101");
        // Geofence 101 has just asked, so a later entry into geofence 201 shows that the interval
        // does not carry over across the branch change.
        host.pump(() -> backend.unreadCount(deviceId) == 1);

        // The popover's Skift afdeling item opens the branch page, where the user picks Odense.
        main.getPopoverMenuProvider().getPopoverMenuAdapter().getListPopoverMenuItems().get(1).getPopoverMenuItemView().performClick();
        host.idle();
        WebView page = (WebView) host.current().findViewById(R.id.webView);
        host.pump(() -> page.getUrl() != null);
        host.navigate(page, AppHost.DOMAIN + "/Branch/SelectBranch?branchId=2");
        AppHost.fetch(page.getUrl());
        // Navigating to the bridge URL stands in for the page's own event, with the payload
        // encoded into the query.
        host.navigate(page, "jockey://closeBranchSelectionScreen/1?" + Uri.encode("{\"key\":\"OK\",\"isBranchChanged\":true}"));
        host.pump(() -> host.current() instanceof TabViewsActivity && host.current() != main);
        host.pump(() -> watches("201"));
        // Only branch 2's geofence remains, so the change removed 101 instead of adding to it.
        assertEquals(1, LocationServices.GeofencingApi.getRegisteredGeofences().size());

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "201");
        // The second unread notification comes at once, even though 101 asked only moments before.
        host.pump(() -> backend.unreadCount(deviceId) == 2);
    }

    @Test
    public void deniedLocationWatchesNothing() throws Exception {
        TabViewsActivity main = selectBranchOnNewDevice(1);
        answerLocationPermission(main, false);
        // After a denial there is nothing to wait for, so settle runs all pending work before the
        // test checks that no geofence or listener was registered.
        host.settle();
        assertTrue(LocationServices.GeofencingApi.getRegisteredGeofences().isEmpty());
        assertTrue(LocationServices.FusedLocationApi.getLocationListeners().isEmpty());
    }

    @Test
    public void locationServicesOffPromptOnTheFirstStartOpensTheSettingsThenStartsAgain() throws Exception {
        LocationManager locationManager = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, location services count as off, which is what makes the prompt
        // appear.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TabViewsActivity main = selectBranchOnNewDevice(1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.location_always_usage_description), shadowOf(prompt).getMessage().toString());

        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        // host.outsideIntents records the intents that leave the app, and the newest one must open
        // the location settings.
        Intent settings = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // The user comes back from the settings.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.idle();
        // Returning from the settings finishes the main screen and starts a new one, as the next
        // lines check.
        assertTrue(main.isDestroyed());
        TabViewsActivity again = host.pumpUntil(TabViewsActivity.class);
        assertTrue(again != main);
        // The latest dialog is still the first prompt, so the restart did not show it again.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The system's permission dialog covers the screen; the user answers; the screen gets the answer and comes back. */
    private void answerLocationPermission(TabViewsActivity activity, boolean grant) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (grant) {
            shadowOf(AppHost.app()).grantPermissions(permissions);
        }
        activity.onRequestPermissionsResult(TabViewsActivity.REQUEST_PERMISSION_ACCESS_LOCATION, permissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        instrumentation.callActivityOnResume(activity);
        host.idle();
    }

    /**
     * This matches by request id only and ignores the position and the radius.
     */
    private static boolean watches(String geofenceId) {
        return LocationServices.GeofencingApi.getRegisteredGeofences().stream().anyMatch(g -> g.getRequestId().equals(geofenceId));
    }

    /** Play Services reports a geofence transition through the PendingIntent the app registered. */
    private void transition(int transition, String geofenceId) throws Exception {
        Intent fillIn = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList(geofenceId)));
        // Sending through the app's own registered PendingIntent makes the transition reach the
        // receiver that the app chose.
        LocationServices.GeofencingApi.getPendingIntent().send(AppHost.app(), 0, fillIn);
        host.idle();
    }
}
