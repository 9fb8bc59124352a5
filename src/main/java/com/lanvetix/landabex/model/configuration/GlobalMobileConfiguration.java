/*
 * Holds one mobile-wide flag as a boxed Boolean, so it may be null.
 */
package com.lanvetix.landabex.model.configuration;

public class GlobalMobileConfiguration {
	public Boolean isSettedConfigulationLocationSevice;
}
