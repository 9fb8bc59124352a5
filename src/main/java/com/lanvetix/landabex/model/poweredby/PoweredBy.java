/*
 * Holds "powered by" settings: whether the feature is on, a duration, a URL, and whether it was
 * already shown. isShowed starts false explicitly; the rest take Java defaults of false, 0 and
 * null.
 */
package com.lanvetix.landabex.model.poweredby;

public class PoweredBy {

	private boolean isFeatureOn;
	private int duration;
	private String urlPoweredBy;
	private boolean isShowed = false;
	
	public boolean isFeatureOn() {
		return isFeatureOn;
	}
	public void setFeatureOn(boolean isFeatureOn) {
		this.isFeatureOn = isFeatureOn;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public String getUrlPoweredBy() {
		return urlPoweredBy;
	}
	public void setUrlPoweredBy(String urlPoweredBy) {
		this.urlPoweredBy = urlPoweredBy;
	}
	public boolean isShowed() {
		return isShowed;
	}
	public void setShowed(boolean isShowed) {
		this.isShowed = isShowed;
	}
	
}
