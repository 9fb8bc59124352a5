/*
 * Base type for feature configurations, each reporting its own type string.
 */
package com.lanvetix.landabex.model.configuration;

public abstract class AbstractFeatureConfiguration {
	public abstract String getFeatureType();
}
