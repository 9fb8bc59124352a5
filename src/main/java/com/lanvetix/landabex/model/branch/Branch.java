package com.lanvetix.landabex.model.branch;

/**
 * Model class holding branch information
 *
 */
public class Branch {
	
	public String name;
	public String address;
	public String phoneNumber;
	/**
	 * Latitude and longitude are plain doubles, with no range check here.
	 */
	public double latitude;
	public double longitude;
}
