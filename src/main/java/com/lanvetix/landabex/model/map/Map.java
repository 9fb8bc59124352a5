/*
 * Holds the map's locations and geofences, a geofence notification interval and the time of the
 * last request, behind plain getters and setters with no checks. The setters store the given lists
 * and Date by reference, so a caller that later changes them also changes what this map returns.
 */
package com.lanvetix.landabex.model.map;

import java.util.Date;
import java.util.List;

public class Map {
	private List<Location> listOfLocations;
	private List<Geofence> listOfGeofences;
	/**
	 * Zero until set, as no default is given and no range is enforced.
	 */
	private int requestGeofenceNotificationTimeInterval;
	/**
	 * Null until setLastTimeRequest is called.
	 */
	private Date lastTimeRequest;
	
	public List<Location> getListOfLocations() {
		return listOfLocations;
	}
	public void setListOfLocations(List<Location> listOfLocations) {
		this.listOfLocations = listOfLocations;
	}
	public List<Geofence> getListOfGeofences() {
		return listOfGeofences;
	}
	public void setListOfGeofences(List<Geofence> listOfGeofences) {
		this.listOfGeofences = listOfGeofences;
	}
	public int getRequestGeofenceNotificationTimeInterval() {
		return requestGeofenceNotificationTimeInterval;
	}
	public void setRequestGeofenceNotificationTimeInterval(
			int requestGeofenceNotificationTimeInterval) {
		this.requestGeofenceNotificationTimeInterval = requestGeofenceNotificationTimeInterval;
	}
	public Date getLastTimeRequest() {
		return lastTimeRequest;
	}
	public void setLastTimeRequest(Date lastTimeRequest) {
		this.lastTimeRequest = lastTimeRequest;
	}
}
