package com.lanvetix.landabex.service.intent;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lanvetix.landabex.service.MapService;
import com.lanvetix.landabex.service.receiver.GeofenceBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * A single shared instance. It connects a Play Services client, replaces the registered geofences
 * with the map's current list, and requests location updates.
 */
public class GeofenceRequester implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener ,
        LocationListener {

    /* The GoogleApiClient instance.*/
    private GoogleApiClient              mGoogleApiClient;
    /* A pending intent that is reused when adding geofences. This prevents multiple
     * intents from being added to Location Services.*/
    private PendingIntent                mGeofencePendingIntent;
    /* A list of geofences that are currently active.*/
    private ArrayList<Geofence>          mCurrentGeofences;
    /* android context.*/
    private Context context;
    /*
     * Update location intervals
     */
    private static final int             UPDATE_INTERVAL_IN_SECONDS      = 10 ;
    private static final int             FASTEST_INTERVAL_IN_SECONDS      = 10;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * 1000 * 10 = 10000, which setInterval takes as milliseconds. FASTEST_INTERVAL works out to the
     * same 10000.
     */
    public static final long UPDATE_INTERVAL =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    public static final long FASTEST_INTERVAL =
            MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;


    /**
     * Only the first call to getGeofenceRequester builds this. Later calls ignore their context
     * and activity arguments.
     */
    private static GeofenceRequester instance;
    private static MapService mMapService;
    private LocationRequest mLocationRequest;
    private boolean isAppInBackground;

    private Activity currentActivity;



    private GeofenceRequester(Context context,Activity currentActivity) {
        this.context = context;
        this.currentActivity = currentActivity;
        this.mGeofencePendingIntent = null;
        mMapService = MapService.getMapService(this.context);
        mCurrentGeofences = new ArrayList<Geofence>();
    }


    /*
     * get GeoFenceRequester that to get notify when enter/exit in geofences.
     */
    public static GeofenceRequester getGeofenceRequester(Context context,Activity currentActivity){
        if(instance == null){
            instance = new GeofenceRequester(context,currentActivity);
            instance.isAppInBackground = false;
            // initGoogleClient registers `instance` as the callback target, so it must run after
            // instance is assigned.
            instance.initGoogleClient();
        }
        return instance;
    }

    /*
     * get is App in background.
     */
    public boolean isAppInbackground(){
        return this.isAppInBackground;
    }

    /*
     * set is App in background.
     */
    public void setAppInbackground(boolean isAppInBackground){
        // This writes through the static instance, which is the same object as this because only
        // one is ever constructed.
        instance.isAppInBackground = isAppInBackground;
    }

    /*
     *Get PendingIntent for GeofenceBroadcastReceiver.
     */
    public PendingIntent getRequestPendingIntent(){
        return createRequestPendingIntent();
    }

    /*
     * Init GoogleApiClient.
     */
    private void initGoogleClient() {
        // Initialize Google Play Services Client
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(instance)
                .addOnConnectionFailedListener(instance)
                .build();
        // connect() returns before connecting. Geofence setup happens later in onConnected.
        if(mGoogleApiClient != null) {
            mGoogleApiClient.connect();
            createLocationRequest();
        }

    }

    /*
     * create location request for location service.
     */
    public void createLocationRequest(){
        mLocationRequest = LocationRequest.create();
        // Priority is fixed when the request is built. Changing isAppInBackground afterwards has
        // no effect until createLocationRequest runs again.
        if(isAppInBackground) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        } else {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
    }

    /*
     * add the geofences of the map to the location client.
     */
    private void addGeofencesToLocationClient(){
        // The PendingIntent is created once and reused, so every add targets the same broadcast.
        mGeofencePendingIntent = createRequestPendingIntent();
        createGeofences();
        // Nothing is registered when the map has no geofences or fine location permission is not
        // granted. No error is reported.
        if(mCurrentGeofences != null & !mCurrentGeofences.isEmpty()) {
            // Start monitor Geofences
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        mCurrentGeofences,
                        mGeofencePendingIntent
                );
            }
        }

    }

    /*
     * clear all ongoing geofences.
     */

    private void clearAllGeofencesInLocationClient(){
        // clear all old ongoing geofenses
        if(mGoogleApiClient!= null && mCurrentGeofences != null){
            // Removal goes by the request ids of the previously built list. It must run before
            // createGeofences rebuilds mCurrentGeofences.
            List<String> idList = new ArrayList<String>();
            for(com.google.android.gms.location.Geofence _geofence : mCurrentGeofences){
                idList.add(_geofence.getRequestId());
            }
            if(!idList.isEmpty()){
                LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, idList);
            }
        }

    }

    /*
     * initial location client that handles location and geofences actions.
     */
    private void initialLocationClientForGeofences(){
        // clear old ongoing geofences
        clearAllGeofencesInLocationClient();
        // add new geofences
        addGeofencesToLocationClient();

        // get location.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Either fine or coarse permission is enough here. Updates go to the shared instance,
            // which stopLocationUpdates removes.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,mLocationRequest,instance);
        }

    }

    /*
     * update new Geofence Location.
     */
    public void updateGeofenceLocation(){

        if(mGoogleApiClient != null) {
            // When not connected, this only connects. onConnected then calls back into this method
            // to do the work.
            if(mGoogleApiClient.isConnected()) {
                initialLocationClientForGeofences();
            } else {
                mGoogleApiClient.connect();
            }
        }


    }


    /**
     * Disconnect the GoogleApiClient.
     */
    private void requestDisconnection() {
        mGoogleApiClient.disconnect();
    }


    /**
     * GoogleApiClient.ConnectionCallbacks
     * called when the GoogleApiClient is connected.
     * @param connectionHint
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Request Geofences when location client are connected.
        try {
            // Failures are only printed, so a failed geofence refresh leaves the app running
            // without notice.
            updateGeofenceLocation();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * GoogleApiClient.ConnectionCallbacks
     * called when the connection is suspended.
     * @param cause
     *
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * GoogleApiClient.OnConnectionFailedListener
     * called when the connection failed.
     * @param connectionResult
     *
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * LocationListener
     * called whenever the location was changed.
     * @param location
     */
    @Override
    public void onLocationChanged(Location location) {

    }


    //PRIVATE FUNCTIONS

    /**
     * creates set of geofences to be handled using the app.
     */
    private void createGeofences() {
        try {
            // The same list object is reused and emptied before refilling.
            if(mCurrentGeofences != null && !mCurrentGeofences.isEmpty()){
                mCurrentGeofences.clear();
            }

            // An exception from here on leaves only the geofences added so far. addGeofences then
            // registers that partial list.
            List<com.lanvetix.landabex.model.map.Geofence> listOfGeofence = mMapService.getMap().getListOfGeofences();

            if(listOfGeofence != null && !listOfGeofence.isEmpty()){
                for(com.lanvetix.landabex.model.map.Geofence _geofence : listOfGeofence){
                    Geofence.Builder builder = new Geofence.Builder();
                    // Set the request ID of the geofence. This is a string to identify this geofence.
                    builder.setRequestId(_geofence.getGeofenceId());

                    // Set the circular region of this geofence.
                    builder.setCircularRegion(
                            _geofence.getCoordinate().getLatitude(),
                            _geofence.getCoordinate().getLongtitude(),
                            (float) _geofence.getRadius()
                    );

                    // add continuous tracking mode
                    builder.setTransitionTypes( Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);

                    // The geofence never expires.
                    builder.setExpirationDuration(Geofence.NEVER_EXPIRE).build();

                    // Build the geofence object
                    mCurrentGeofences.add(builder.build());
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }


    }

    // Create a PendingIntent for the GeofenceBroadcastReceiver
    private PendingIntent createRequestPendingIntent() {
        // If the PendingIntent already exists
        if (null != mGeofencePendingIntent) {
            // Return the existing intent
            return mGeofencePendingIntent;

            // If no PendingIntent exists
        } else {
            // Create an Intent pointing to the GeofenceBroadcastReceiver
            Intent intent = new Intent(currentActivity, GeofenceBroadcastReceiver.class);

			/*
             * Return a PendingIntent that broadcasts to the receiver,
             * updating an existing one with FLAG_UPDATE_CURRENT.
			 */
            mGeofencePendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            // With request code 0 and FLAG_UPDATE_CURRENT, an equal existing PendingIntent is
            // reused and has its extras replaced.
            return mGeofencePendingIntent;
        }
    }


    public void stopLocationUpdates() {
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // This must be the same listener object that was passed to requestLocationUpdates.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, instance);
        }
    }
}
