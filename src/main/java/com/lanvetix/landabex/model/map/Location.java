/*
 * Describes a place shown on the map and in the location list: display name, address, phone
 * number, a type string, the pin colour it is drawn with and its Coordinate. Every field starts
 * null and is filled only through the setters, so readers must allow any of them to be missing.
 * LocationFinderFragment, for example, skips the colour when there is none.
 */
package com.lanvetix.landabex.model.map;

import com.lanvetix.landabex.model.Color;

public class Location {
	private String name;
	private String address;
	private String phoneNumber;
	private String type;
	private Color pinColor;
	private Coordinate coordinate;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Color getPinColor() {
		return pinColor;
	}
	public void setPinColor(Color pinColor) {
		this.pinColor = pinColor;
	}
	public Coordinate getCoordinate() {
		return coordinate;
	}
	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}
}
