// Stand-in for Play Services' LocationServices: the geofencing and fused location services keep
// what the app registers. Tests read it with GeofencingApi.getRegisteredGeofences(),
// GeofencingApi.getPendingIntent() and FusedLocationApi.getLocationListeners().
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {
    public static final Object API = new Object();
    public static final Geofencing GeofencingApi = new Geofencing();
    public static final FusedLocation FusedLocationApi = new FusedLocation();

    public static class Geofencing {
        private final Map<String, Geofence> geofences = new LinkedHashMap<>();
        private PendingIntent pendingIntent;

        /**
         * Ignores the client and returns nothing; the library needs a connected client and returns
         * a PendingResult.
         */
        public void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
            for (Geofence geofence : geofences) {
                this.geofences.put(geofence.getRequestId(), geofence);
            }
            this.pendingIntent = pendingIntent;
        }

        public void removeGeofences(GoogleApiClient client, List<String> requestIds) {
            for (String requestId : requestIds) {
                geofences.remove(requestId);
            }
        }

        public List<Geofence> getRegisteredGeofences() {
            return new ArrayList<>(geofences.values());
        }

        public PendingIntent getPendingIntent() {
            return pendingIntent;
        }
    }

    public static class FusedLocation {
        private final List<LocationListener> listeners = new ArrayList<>();

        /**
         * Ignores the client and the request, and never delivers a location; the library sends
         * updates to the listener.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            listeners.remove(listener);
        }

        public List<LocationListener> getLocationListeners() {
            return new ArrayList<>(listeners);
        }
    }
}
