/*
 * Reacts to geofence transition broadcasts from the Google Play services location API. On an enter
 * transition it asks MapService to send a push notification for each triggering geofence,
 * identified by its request id. Dwell and exit transitions cause no request.
 */
package com.lanvetix.landabex.service.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.service.MapService;

import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    //most common values for transition type sent are:
    //Geofence.GEOFENCE_TRANSITION_ENTER = 1   indicating entering a defined area of geofence on map
    //Geofence.GEOFENCE_TRANSITION_DWELL = 4   indicating a user just hanging around inside a defined area of geofence on map
    //Geofence.GEOFENCE_TRANSITION_EXIT = 2   indicating a user exiting  defined area of geofence on map

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Decodes the geofencing event from the intent extras; the transition type is the value
        // the location library attached when the geofence fired.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        int geofenceTransition = event.getGeofenceTransition();
        performManageGeofence(intent, geofenceTransition);
    }

    /**
     * Public, so a caller can pass an intent and transition type directly. Only
     * GEOFENCE_TRANSITION_ENTER leads to any work, and a failure in the notification request is
     * printed rather than thrown.
     */
    public void performManageGeofence(Intent intent, int geofenceTransition) {
        if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER){
            try {
                requestPushNotification(intent);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    private void requestPushNotification(Intent intent) {
        // The event is decoded a second time from the same intent, so the triggering list comes
        // from the same event the transition was read from.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        List<Geofence> transitionList = geofencingEvent.getTriggeringGeofences();
        for (Geofence geofence : transitionList) {
            // Geofences with a null or empty request id are skipped. Each remaining id triggers
            // its own request, so two geofences entered together produce two requests. The null
            // second argument is passed straight to MapService.
            if (geofence.getRequestId() != null && !geofence.getRequestId().isEmpty()) {
                MapService.getMapService(ApplicationController.getInstance().getContext()).requestPushNotificationWhenInsideAGeofenceService(geofence.getRequestId(), null);
            }
        }
    }


    private void showToastTransitionType(Intent intent , int geofenceTransition) {

        Activity currentActivity = ApplicationController.getInstance().currentActivity();
        if(currentActivity != null ){
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    private String getTransitionTypeString(int transitionType) {

        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "enter";
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return "dwell";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "exit";
            default:
                return "unknown";
        }
    }
}
