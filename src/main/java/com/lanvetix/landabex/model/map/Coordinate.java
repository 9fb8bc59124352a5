/*
 * Holds one point as a latitude and a longtitude value, used as the position of geofences and
 * locations; both read 0 until set.
 */
package com.lanvetix.landabex.model.map;

public class Coordinate {
	private double latitude;
	private double longtitude;

	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongtitude() {
		return longtitude;
	}
	public void setLongtitude(double longtitude) {
		this.longtitude = longtitude;
	}
}
