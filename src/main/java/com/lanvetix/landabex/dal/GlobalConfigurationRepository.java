/*
 * Keeps the GlobalConfiguration object in a shared ComplexPreferences store. All three accessors
 * address it through one key field, so read, save and delete always refer to the same entry. A
 * lazily built singleton holds the store given on first use. Reads return null when anything goes
 * wrong, and writes commit right after putObject.
 */
package com.lanvetix.landabex.dal;

import android.util.Log;

import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.model.configuration.GlobalConfiguration;
import com.lanvetix.landabex.util.ComplexPreferences;

public class GlobalConfigurationRepository {

    private final String TAG = "GlobalConfigurationRepository";
    private ComplexPreferences complexPreferences;
    /**
     * Set on the first getGlobalConfigurationRepository call and reused after that.
     */
    private static GlobalConfigurationRepository globalConfigurationRepository;
    /**
     * Single source of the storage key; changing it hides configuration saved under the old key.
     */
    private final String globalConfigurationPreferenceKey = "globalConfiguration";

    private GlobalConfigurationRepository(ComplexPreferences complexPreferences) {
        this.complexPreferences = complexPreferences;
    }

    /**
     * Arguments passed after the first call are ignored, because the cached instance already holds
     * its store.
     */
    public static GlobalConfigurationRepository getGlobalConfigurationRepository(
            ComplexPreferences complexPreferences) {
        if (globalConfigurationRepository == null) {
            globalConfigurationRepository = new GlobalConfigurationRepository(
                    complexPreferences);
        }
        return globalConfigurationRepository;
    }

    /**
     * Any exception, such as a null store or a stored value that cannot be read as
     * GlobalConfiguration, is caught, and null is returned; the message is logged only if
     * Constants.ALLOW_TO_LOG is set.
     */
    public GlobalConfiguration getGlobalConfiguration() {
        GlobalConfiguration globalConfiguration = null;
        try {
            globalConfiguration = complexPreferences.getObject(
                    globalConfigurationPreferenceKey,
                    GlobalConfiguration.class);
        } catch (Exception e) {
            if (Constants.ALLOW_TO_LOG) {
                Log.e(TAG, e.getMessage());
            }
        }
        return globalConfiguration;
    }

    /**
     * A null store skips the write and logs at info level instead of failing.
     */
    public void saveGlobalConfiguration(
            GlobalConfiguration globalConfiguration) {
        if (complexPreferences != null) {
            complexPreferences
                    .putObject(globalConfigurationPreferenceKey, globalConfiguration);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }

    /**
     * Clearing stores null under the same key rather than using a separate removal call.
     */
    public void deleteGlobalConfiguration() {
        if (complexPreferences != null) {
            complexPreferences.putObject(globalConfigurationPreferenceKey,
                    null);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }
}
