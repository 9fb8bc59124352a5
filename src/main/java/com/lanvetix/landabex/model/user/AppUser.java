package com.lanvetix.landabex.model.user;

/**
 * Contains information about the device.
 *
 */
public class AppUser {
	
	/// flag to save state when user is choosing branch
	public boolean isSelectedBranch;
	
	/// Device id
	public String deviceId;
	
	/// Google push notifications registration id.
	public String gcmRegistrationId;
	
	// Compatible app version code
	public int appVersionCodeRelated;
	
}
