package com.lanvetix.landabex.model.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the global configuration container.
 * 
 */
public class GlobalConfiguration {
	
	public List<AbstractFeatureConfiguration> featureConfigurations = new ArrayList<AbstractFeatureConfiguration>();
 	

	/**
	 * Null is refused and reported as false. Duplicates are not checked, so the same configuration
	 * can be added twice.
	 */
	public boolean addFeatureConfiguration(AbstractFeatureConfiguration featureConfiguration){
		boolean isConfigurationAdded = false;
		if (featureConfiguration != null) {
			this.featureConfigurations.add(featureConfiguration);
			isConfigurationAdded = true;
		}
		return isConfigurationAdded;
	}
	
	/**
	 * Gets the document feature configuration.
	 * 
	 * @return Returns the first <code>DocumentFeatureConfiguration</code> if the global configuration has it described
	 * and <code>null</code> if it doesn't.
	 */
	public DocumentFeatureConfiguration documentFeatureConfiguration() {
		// The list is a public field and could be replaced with null, hence the guard.
		if (this.featureConfigurations != null){
			for (AbstractFeatureConfiguration featureConfiguration : this.featureConfigurations) {
				// This is an exact class match, so subclasses are skipped and the first match
				// wins.
				if (featureConfiguration.getClass() == DocumentFeatureConfiguration.class) {
					return (DocumentFeatureConfiguration) featureConfiguration;
				}
			}
		}	
		return null;
	}
}
