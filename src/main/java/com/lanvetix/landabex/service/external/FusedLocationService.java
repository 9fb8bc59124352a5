/*
 * Keeps one process-wide instance that owns a GoogleApiClient for the location API. A caller gets
 * the instance, then calls initialGoogleApiClient, which builds the client once and either
 * connects it or, if it is already connected, asks for updates at once. Once the connection is up,
 * onConnected asks for updates. Both paths go through requestLocationUpdates, which asks for
 * high-accuracy fixes only while fine location is granted. Fixes are then delivered to
 * onLocationChanged on this same instance.
 */
package com.lanvetix.landabex.service.external;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * A single shared instance. It connects a Play Services client with the location API and, once
 * connected and fine location is granted, requests location updates.
 */
public class FusedLocationService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /* Update location intervals, in milliseconds. */
    private static final long UPDATE_INTERVAL = 10 * 1000;
    /**
     * The fused provider may deliver fixes faster than UPDATE_INTERVAL, here every 5 s rather than
     * 10 s, when other requests already produce them, but never faster than this.
     */
    private static final long FASTEST_INTERVAL = 5 * 1000;

    /**
     * Only the first call to getFusedLocationService builds this; later arguments are ignored.
     */
    private static FusedLocationService fusedLocationService;

    private Context context;
    /**
     * Built once and reused. Its callbacks all point at this instance, so a second build would
     * register a second set of listeners.
     */
    private GoogleApiClient mGoogleApiClient;

    private FusedLocationService(Context context) {
        this.context = context;
    }

    public static FusedLocationService getFusedLocationService(Context context, Activity currentActivity) {
        if (fusedLocationService == null) {
            fusedLocationService = new FusedLocationService(context);
        }
        return fusedLocationService;
    }

    /*
     * Builds the GoogleApiClient once and connects it. Location updates are requested in
     * onConnected.
     */
    public void initialGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // When the client is already connected, onConnected will not fire again, so updates must
        // be requested here directly.
        if (mGoogleApiClient.isConnected()) {
            requestLocationUpdates();
        } else {
            mGoogleApiClient.connect();
        }
    }

    private void requestLocationUpdates() {
        // Without the grant nothing is requested and nothing retries by itself. Calling
        // initialGoogleApiClient again after the grant reaches this check through the connected
        // branch.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(UPDATE_INTERVAL);
            locationRequest.setFastestInterval(FASTEST_INTERVAL);
            // This instance is the listener, so every fix arrives in onLocationChanged below.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        }
    }

    /**
     * GoogleApiClient.ConnectionCallbacks
     * called when the GoogleApiClient is connected.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        requestLocationUpdates();
    }

    /**
     * GoogleApiClient.ConnectionCallbacks
     * called when the connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * GoogleApiClient.OnConnectionFailedListener
     * called when the connection failed.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * LocationListener
     * called whenever the location was changed.
     */
    @Override
    public void onLocationChanged(Location location) {

    }
}
