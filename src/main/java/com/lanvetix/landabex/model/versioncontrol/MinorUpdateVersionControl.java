/*
 * Records whether one feature type has an update, with a message.
 */
package com.lanvetix.landabex.model.versioncontrol;

public class MinorUpdateVersionControl {
	public String featureType;
	
	public boolean hasUpdate;
	
	public String descriptionMessage;
}
