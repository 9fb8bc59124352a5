/*
 * Records, per feature type, pending minor or revision update flags and a message.
 */
package com.lanvetix.landabex.model.versioncontrol;

public class FeatureUpdateVersionControl {
	public String featureType;
	
	public boolean hasMinorUpdate;
	
	public boolean hasRevisionUpdate;
	
	public String descriptionMessage;
}
