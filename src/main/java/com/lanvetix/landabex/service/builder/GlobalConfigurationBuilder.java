/*
 * Parses a menu-structure JSON string into a GlobalConfiguration. It reads the "tabBarSettings"
 * array and turns the first "AMWebViewController" panel that has a non-empty
 * "maximumNumberOfDownloadOperations" into a DocumentFeatureConfiguration. JSON errors are logged
 * and sent to Crashlytics, and the configuration object is returned either way.
 */
package com.lanvetix.landabex.service.builder;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lanvetix.landabex.model.configuration.DocumentFeatureConfiguration;
import com.lanvetix.landabex.model.configuration.GlobalConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalConfigurationBuilder {

	private static final String TAG = "GlobalConfigurationBuilder";

	/** Builds a {@link GlobalConfiguration} object */
	public static GlobalConfiguration buildGlobalConfigurationFromMenuStructureJson(String menuStructureJson) {
		GlobalConfiguration globalConfiguration = new GlobalConfiguration();
		JSONArray tabBarSettings;

		try {
			JSONObject jObject = new JSONObject(menuStructureJson);
			tabBarSettings = jObject.getJSONArray("tabBarSettings");

			// When no panel matches, the builder returns null, and that null is passed to
			// addFeatureConfiguration as is.
			globalConfiguration.addFeatureConfiguration(buildDocumentFeatureConfigurationFromTabBarSettings(tabBarSettings));

		} catch (JSONException e) {
			// A JSONException from anywhere in the parse lands here, so no feature configuration
			// is added by this call.
			Log.e(TAG, "error at: buildGlobalConfigurationFromMenuStructureJson", e);
			Crashlytics.logException(e);
		}

		return globalConfiguration;
	}

	/**
	 * Extracts a possible field value from the given candidate {@link JSONObject}
	 *
	 * Returns the field value as a string possibly empty but never <code>null</code>
	 */
	private static String getString(JSONObject candidate, String fieldName) throws JSONException {
		// The has() check turns a missing key into an empty string instead of a JSONException, so
		// a panel without "className" is skipped rather than ending the whole parse.
		return candidate.has(fieldName) ? candidate.getString(fieldName) : "";
	}

	/** Create the {@link DocumentFeatureConfiguration} using tab bar settings. */
	private static DocumentFeatureConfiguration buildDocumentFeatureConfigurationFromTabBarSettings(JSONArray tabBarSettings) throws JSONException {
		DocumentFeatureConfiguration documentFeatureConfig = null;

		// The break below stops at the first qualifying panel, so any later matching panels are
		// ignored.
		for (int i = 0; i < tabBarSettings.length(); i++) {
			JSONObject jsonPanel = tabBarSettings.getJSONObject(i);

			String className = getString(jsonPanel, "className");

			if (className.contentEquals("AMWebViewController")) {
				String maximumNumberOfDownloadOperationsString = getString(jsonPanel, "maximumNumberOfDownloadOperations");

				if (maximumNumberOfDownloadOperationsString != null && !maximumNumberOfDownloadOperationsString.isEmpty()) {
					documentFeatureConfig = new DocumentFeatureConfiguration();

					// For example, "4" gives a limit of 4. Text such as "four" makes parseInt
					// throw NumberFormatException, which the caller's JSONException catch does not
					// handle.
					documentFeatureConfig.maximumNumberOfDownloadOperations = Integer.parseInt(maximumNumberOfDownloadOperationsString);

					break;
				}
			}
		}

		return documentFeatureConfig;
	}
}
