/*
 * Turns JSON strings into map model objects: a top-level array into Location objects, the
 * "geofences" entry of an object into Geofence objects, and a single geofence notification
 * interval. Each public method catches every exception, prints its stack trace and returns what it
 * has so far: the list built up to the failing element, or 0. Per-element parsing goes to
 * buildLocation and buildGeofences, which throw on any missing key, so one bad element ends the
 * loop early.
 */
package com.lanvetix.landabex.service.builder;

import com.lanvetix.landabex.model.Color;
import com.lanvetix.landabex.model.map.Coordinate;
import com.lanvetix.landabex.model.map.Geofence;
import com.lanvetix.landabex.model.map.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapBuilderService {

	public static List<Location> getListOfLocationsFromJSON(String json) {

		List<Location> listOfLocations = new ArrayList<Location>();

		try {
			// Parsing json array response
			// loop through each json-object
			JSONArray jsonArray = new JSONArray(json);

			// If element 2 of 5 fails, elements 0 and 1 are returned and the rest are dropped.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				Location location = buildLocation(jsonObject);

				// adding location to locations array
				listOfLocations.add(location);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return listOfLocations;
	}

	public static List<Geofence> getListOfGeofencesFromJSON(String json) {

		List<Geofence> listOfGeofences = new ArrayList<Geofence>();

		try {

			// Null or empty input skips parsing and yields an empty list, not an exception.
			if (json != null && !json.isEmpty()) {

				JSONObject jObject = new JSONObject(json);
				// The value is read as a string and parsed again, so this accepts either a real
				// array or a string that holds array text.
				JSONArray geofencesArray = new JSONArray(jObject.getString("geofences"));

				// Parsing json array response
				// loop through each json-object
				for (int i = 0; i < geofencesArray.length(); i++) {
					JSONObject jsonObject = geofencesArray.getJSONObject(i);

					Geofence geofence = buildGeofences(jsonObject);

					// adding geofence to geofences list
					listOfGeofences.add(geofence);

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return listOfGeofences;
	}

	public static int getRequestGeofenceNotificationTimeInterval(String json) {

		// The result stays 0 when the input is empty, the key is missing or its value is not an
		// integer.
		int requestGeofenceNotificationTimeInterval = 0;

		try {

			if (json != null && !json.isEmpty()) {

				JSONObject jObject = new JSONObject(json);

				requestGeofenceNotificationTimeInterval = jObject.getInt("requestGeofenceNotificationTimeInterval");

			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return requestGeofenceNotificationTimeInterval;
	}

	private static Location buildLocation(JSONObject jsonObject) throws JSONException {

		// The nested "pinColor" object is required, and fetching it first makes a missing one fail
		// before any other field is read.
		JSONObject pinColor = jsonObject.getJSONObject("pinColor");

		Coordinate coordinate = new Coordinate();
		coordinate.setLatitude(jsonObject.getDouble("latitude"));
		coordinate.setLongtitude(jsonObject.getDouble("longitude"));

		Location location = new Location();
		location.setName(jsonObject.getString("name"));
		location.setAddress(jsonObject.getString("address"));
		location.setPhoneNumber(jsonObject.getString("phoneNumber"));
		location.setType(jsonObject.getString("type"));
		// The components go to Color as strings in the order red, blue, green, alpha.
		location.setPinColor(new Color(pinColor.getString("red"), pinColor.getString("blue"), pinColor.getString("green"), pinColor.getString("alpha")));
		location.setCoordinate(coordinate);

		return location;
	}

	private static Geofence buildGeofences(JSONObject jsonObject) throws JSONException {

		Coordinate coordinate = new Coordinate();
		coordinate.setLatitude(jsonObject.getDouble("latitude"));
		coordinate.setLongtitude(jsonObject.getDouble("longitude"));

		Geofence geofence = new Geofence();
		// The id is read with getString, so a numeric id is kept as text.
		geofence.setGeofenceId(jsonObject.getString("id"));
		geofence.setRadius(jsonObject.getDouble("radius"));
		geofence.setCoordinate(coordinate);

		return geofence;
	}

}
