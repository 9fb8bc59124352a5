/*
 * Reads and saves the app-wide configuration and the mobile-only configuration, each through its
 * own repository over the shared "landaBexObjectStorage" preference store. The global
 * configuration is rebuilt from a menu-structure JSON string and stored whole.
 * getDocumentFeatureConfiguration derives the document settings from the stored global
 * configuration, and DocumentService uses them for its download limit.
 */
package com.lanvetix.landabex.service;

import android.content.Context;

import com.lanvetix.landabex.dal.GlobalConfigurationRepository;
import com.lanvetix.landabex.dal.GlobalMobileConfigurationRepository;
import com.lanvetix.landabex.model.configuration.DocumentFeatureConfiguration;
import com.lanvetix.landabex.model.configuration.GlobalConfiguration;
import com.lanvetix.landabex.model.configuration.GlobalMobileConfiguration;
import com.lanvetix.landabex.service.builder.GlobalConfigurationBuilder;
import com.lanvetix.landabex.util.ComplexPreferences;

public class GlobalConfigurationService {
	/**
	 * The single shared instance, created by getGlobalConfigurationService on first use.
	 */
	private static GlobalConfigurationService globalConfigurationService;
	private GlobalMobileConfigurationRepository globalMobileConfigurationRepository;
	private ComplexPreferences complexPrefenreces = null;
	private GlobalConfigurationRepository globalConfigurationRepository;
	private Context context;

	private GlobalConfigurationService(Context context){
		this.context = context;
		complexPrefenreces = ComplexPreferences.getComplexPreferences(context, "landaBexObjectStorage", Context.MODE_PRIVATE);
		globalConfigurationRepository = GlobalConfigurationRepository.getGlobalConfigurationRepository(complexPrefenreces);
		globalMobileConfigurationRepository = GlobalMobileConfigurationRepository.getGlobalMobileConfigurationRepository(complexPrefenreces);
	}

	/**
	 * The instance is lazily created and reused, and the Context passed on later calls is ignored.
	 */
	public static GlobalConfigurationService getGlobalConfigurationService(Context context){
		if(globalConfigurationService == null){
			globalConfigurationService = new GlobalConfigurationService(context);
		}

		return globalConfigurationService;
	}

	public GlobalConfiguration getGlobalConfiguration() {
		return globalConfigurationRepository.getGlobalConfiguration();
	}

	public GlobalMobileConfiguration getGlobalMobileConfiguration() {
		return globalMobileConfigurationRepository.getGlobalMobileConfiguration();
	}

	/**
	 * Returns null when no global configuration has been stored yet, for example before the menu
	 * structure was first parsed.
	 */
	public DocumentFeatureConfiguration getDocumentFeatureConfiguration(){
		GlobalConfiguration globalConfig = globalConfigurationRepository.getGlobalConfiguration();
		return globalConfig != null ? globalConfig.documentFeatureConfiguration() : null;
	}

	/**
	 * The built configuration replaces whatever was stored before, and none of the earlier values
	 * are merged in.
	 */
	public void updateGlobalConfigurationFromMenuStructureJson(String menuStructureJson) {
		GlobalConfiguration globalConfig = GlobalConfigurationBuilder.buildGlobalConfigurationFromMenuStructureJson(menuStructureJson);
		globalConfigurationRepository.saveGlobalConfiguration(globalConfig);
	}

	/**
	 * A new GlobalMobileConfiguration is saved with only this flag set. Other fields take that new
	 * object's defaults and do not keep their previously stored values.
	 */
	public void setConfigurationToEnableLocationService(Boolean isEnableLocationService) {
		GlobalMobileConfiguration globalMobileConfiguration = new GlobalMobileConfiguration();
		globalMobileConfiguration.isSettedConfigulationLocationSevice = isEnableLocationService;
		globalMobileConfigurationRepository.saveGlobalMobileConfiguration(globalMobileConfiguration);
	}
}
