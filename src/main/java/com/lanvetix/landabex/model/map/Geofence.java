/*
 * Describes a circular area by an id, a centre Coordinate and a radius. The Coordinate is held by
 * reference, so changing that object later also moves this geofence.
 */
package com.lanvetix.landabex.model.map;

public class Geofence {
	private String geofenceId;
	private double radius;
	private Coordinate coordinate;

	public String getGeofenceId() {
		return geofenceId;
	}
	public void setGeofenceId(String geofenceId) {
		this.geofenceId = geofenceId;
	}
	public double getRadius() {
		return radius;
	}
	public void setRadius(double radius) {
		this.radius = radius;
	}
	public Coordinate getCoordinate() {
		return coordinate;
	}
	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}
}
