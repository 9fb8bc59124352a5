/*
 * Keeps one GlobalMobileConfiguration object in a ComplexPreferences store under the literal key
 * "globalMoblieConfiguration". The get, save and delete methods each repeat that literal. Editing
 * it in one place only would make the methods touch different entries. The store is fixed by the
 * first call to the static factory. Reads swallow errors silently and return null, with no logging
 * at all.
 */
package com.lanvetix.landabex.dal;

import android.util.Log;

import com.lanvetix.landabex.model.configuration.GlobalMobileConfiguration;
import com.lanvetix.landabex.util.ComplexPreferences;

public class GlobalMobileConfigurationRepository {

    private final String TAG = "GlobalMobileConfigurationRepository";
    private ComplexPreferences complexPreferences;

    /**
     * Lazily created once and shared by every caller.
     */
    private static GlobalMobileConfigurationRepository globalMobileConfigurationRepository;

    private GlobalMobileConfigurationRepository(ComplexPreferences complexPreferences) {
        this.complexPreferences = complexPreferences;
    }

    /**
     * Only the first call's ComplexPreferences is stored; later ones are ignored.
     */
    public static GlobalMobileConfigurationRepository getGlobalMobileConfigurationRepository(
            ComplexPreferences complexPreferences) {
        if (globalMobileConfigurationRepository == null) {
            globalMobileConfigurationRepository = new GlobalMobileConfigurationRepository(complexPreferences);
        }
        return globalMobileConfigurationRepository;
    }

    /**
     * Unlike most sibling repositories, a read failure is never logged, even when logging is
     * allowed.
     */
    public GlobalMobileConfiguration getGlobalMobileConfiguration() {
        GlobalMobileConfiguration globalMobileConfiguration = null;
        try {
            globalMobileConfiguration = complexPreferences.getObject(
                    "globalMoblieConfiguration",
                    GlobalMobileConfiguration.class);
        } catch (Exception e) {
            // A missing or unreadable entry is returned as null
        }
        return globalMobileConfiguration;
    }

    public void saveGlobalMobileConfiguration(
            GlobalMobileConfiguration globalMobileConfiguration) {
        // With no store the save is dropped, and only an info message records it.
        if (complexPreferences != null) {
            complexPreferences.putObject("globalMoblieConfiguration",
                    globalMobileConfiguration);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }

    public void deleteGlobalMobileConfiguration() {
        if (complexPreferences != null) {
            // Writes null under the same literal key that the getter reads, then commits.
            complexPreferences.putObject("globalMoblieConfiguration", null);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }
}
