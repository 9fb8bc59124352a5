/*
 * Holds sponsor settings: an on/off flag, a duration, a relative image path and a background
 * color.
 */
package com.lanvetix.landabex.model.sponser;

import android.content.Context;

import com.lanvetix.landabex.config.ResourceConfiguration;
import com.lanvetix.landabex.model.Color;

public class Sponsor {

	public boolean isFeatureOn;
	public int duration;
	public String imageUrl;
	public Color backgroundColor;

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public boolean isFeatureOn() {
		return isFeatureOn;
	}

	public void setFeatureOn(boolean isFeatureOn) {
		this.isFeatureOn = isFeatureOn;
	}

	/**
	 * Joins the configured domain and the stored path with a slash, so domain D and path
	 * img/logo.png give D/img/logo.png; a null path yields a string ending in "/null".
	 */
	public String getImageUrl(Context context) {
		return ResourceConfiguration.getResourceConfiguration(context).getDomainWithProtocal() + "/" + imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

}
