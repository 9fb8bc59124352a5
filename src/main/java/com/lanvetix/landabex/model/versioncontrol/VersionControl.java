/*
 * Tracks app update state: a major-update flag, a message, and a list of per-feature entries keyed
 * by feature type compared without regard to case. The minor and revision setters either update
 * the matching entries or append a new one, always leaving exactly one of the two flags set.
 * setStableFeatureVersionOnFeature only clears flags on existing entries. Both query methods treat
 * the type "Unimplemented" as always needing an update.
 */
package com.lanvetix.landabex.model.versioncontrol;

import java.util.ArrayList;
import java.util.List;

/**
 * Version control mechanism.
 * 
 */
public class VersionControl {
	
	/*
	 * Indicates if a major update can be applied for the app.
	 */
	public boolean hasMajorUpdate;
	
	public String messageVersion;
	
	/**
	 * Starts empty, and every method here iterates it directly, so the methods assume this public
	 * field stays non-null.
	 */
	public List<FeatureUpdateVersionControl> featureUpdateVersionControls = new ArrayList<FeatureUpdateVersionControl>();
	
	
	public String getMessageVersion() {
		return messageVersion;
	}

	public void setMessageVersion(String messageVersion) {
		this.messageVersion = messageVersion;
	}

	public boolean hasMajorUpdate() {
		return hasMajorUpdate;
	}
	
	public void setHasMajorUpdate(boolean hasMajorUpdate) {
		this.hasMajorUpdate = hasMajorUpdate;
	}
	
	/**
	 * Updates every matching entry, not only the first, so duplicates stay in step, and appends a
	 * new entry only when none matched. For example, an entry "PDFDocument" holding a revision
	 * update, called with "pdfdocument", switches to a minor update and takes the new message.
	 */
	public void setHasMinorFeatureUpdateOnFeature(String featureType,String descriptionMessage){
		FeatureUpdateVersionControl existfeatureUpdateVersionControl = null;
		for (FeatureUpdateVersionControl featureUpdateVersionControl : featureUpdateVersionControls) {
			if (featureUpdateVersionControl.featureType != null
					&& featureUpdateVersionControl.featureType.equalsIgnoreCase(featureType)) {
				featureUpdateVersionControl.hasMinorUpdate = true;
				featureUpdateVersionControl.hasRevisionUpdate = false;
				featureUpdateVersionControl.descriptionMessage = descriptionMessage;
				existfeatureUpdateVersionControl = featureUpdateVersionControl;
			}
		}
		if (existfeatureUpdateVersionControl == null) {
			FeatureUpdateVersionControl newFeatureUpdateVersionControl =  new FeatureUpdateVersionControl();
			newFeatureUpdateVersionControl.hasMinorUpdate = true;
			newFeatureUpdateVersionControl.hasRevisionUpdate = false;
			newFeatureUpdateVersionControl.featureType = featureType;
			newFeatureUpdateVersionControl.descriptionMessage = descriptionMessage;
			featureUpdateVersionControls.add(newFeatureUpdateVersionControl);
		}
	}
	
	/**
	 * Mirrors the minor setter: matches get hasRevisionUpdate true and hasMinorUpdate false,
	 * otherwise one new entry is appended.
	 */
	public void setHasRevisionFeatureUpdateOnFeature(String featureType,String descriptionMessage){
		FeatureUpdateVersionControl existfeatureUpdateVersionControl = null;
		for (FeatureUpdateVersionControl featureUpdateVersionControl : featureUpdateVersionControls) {
			if (featureUpdateVersionControl.featureType != null
					&& featureUpdateVersionControl.featureType.equalsIgnoreCase(featureType)) {
				featureUpdateVersionControl.hasMinorUpdate = false;
				featureUpdateVersionControl.hasRevisionUpdate = true;
				featureUpdateVersionControl.descriptionMessage = descriptionMessage;
				existfeatureUpdateVersionControl = featureUpdateVersionControl;
			}
		}
		if (existfeatureUpdateVersionControl == null) {
			FeatureUpdateVersionControl newFeatureUpdateVersionControl =  new FeatureUpdateVersionControl();
			newFeatureUpdateVersionControl.hasMinorUpdate = false;
			newFeatureUpdateVersionControl.hasRevisionUpdate = true;
			newFeatureUpdateVersionControl.featureType = featureType;
			newFeatureUpdateVersionControl.descriptionMessage = descriptionMessage;
			featureUpdateVersionControls.add(newFeatureUpdateVersionControl);
		}
	}
	
	/**
	 * Leaves descriptionMessage unchanged and adds no entry when the type is unknown.
	 */
	public void setStableFeatureVersionOnFeature(String featureType){
		for (FeatureUpdateVersionControl featureUpdateVersionControl : featureUpdateVersionControls) {
			if (featureUpdateVersionControl.featureType != null
					&& featureUpdateVersionControl.featureType.equalsIgnoreCase(featureType)) {
				featureUpdateVersionControl.hasMinorUpdate = false;
				featureUpdateVersionControl.hasRevisionUpdate = false;
			} 
		}
	}

	/**
	 * featureType must be non-null. Returns true for "Unimplemented" without checking the list,
	 * false when nothing matches, and otherwise whether the first match has either flag set.
	 */
	public boolean hasFeatureUpdateOnFeature(String featureType) {
		if (!featureType.equalsIgnoreCase("Unimplemented")) {
			for (FeatureUpdateVersionControl featureUpdateVersionControl : featureUpdateVersionControls) {
				if (featureUpdateVersionControl.featureType != null
						&& featureUpdateVersionControl.featureType.equalsIgnoreCase(featureType)) {
					// Only the first matching entry decides
					return featureUpdateVersionControl.hasMinorUpdate
							|| featureUpdateVersionControl.hasRevisionUpdate;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first match or null. For "Unimplemented" it builds a new entry on each call,
	 * with a fixed message and hasMinorUpdate true, and never adds it to the list.
	 */
	public FeatureUpdateVersionControl getFeatureUpdateVersionControl(
			String featureType) {
		if (!featureType.equalsIgnoreCase("Unimplemented")) {
			for (FeatureUpdateVersionControl featureUpdateVersionControl : featureUpdateVersionControls) {
				if (featureUpdateVersionControl.featureType != null
						&& featureUpdateVersionControl.featureType.equalsIgnoreCase(featureType)) {
					return featureUpdateVersionControl;
				}
			}
			return null;
		} else {
			FeatureUpdateVersionControl unimplementedFeatureuUpdateVersionControl = new FeatureUpdateVersionControl();
			unimplementedFeatureuUpdateVersionControl.descriptionMessage = "Opdater venligst denne app fra App Store for at bruge denne funktion.";
			unimplementedFeatureuUpdateVersionControl.featureType = "Unimplemented";
			unimplementedFeatureuUpdateVersionControl.hasMinorUpdate = true;
			return unimplementedFeatureuUpdateVersionControl;
		}
	}
}
