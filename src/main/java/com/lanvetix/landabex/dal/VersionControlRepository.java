/*
 * Caches a VersionControl object in a ComplexPreferences store under the key "versionControl". One
 * instance, created lazily from the first store supplied, is shared by every caller. Reading never
 * throws: failures become null and are logged only if Constants.ALLOW_TO_LOG allows. Saving and
 * deleting both write to the same key and then commit.
 */
package com.lanvetix.landabex.dal;

import android.util.Log;

import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.model.versioncontrol.VersionControl;
import com.lanvetix.landabex.util.ComplexPreferences;

public class VersionControlRepository {

    private final String TAG = "VersionControlRepository";
    private ComplexPreferences complexPreferences;

    /**
     * Set on the first factory call and reused for the rest of the process.
     */
    private static VersionControlRepository versionControlRepository;

    private VersionControlRepository(ComplexPreferences complexPreferences) {
        this.complexPreferences = complexPreferences;
    }

    /**
     * The ComplexPreferences given on later calls is ignored once the instance exists.
     */
    public static VersionControlRepository getVersionControlRepository(
            ComplexPreferences complexPreferences) {
        if (versionControlRepository == null) {
            versionControlRepository = new VersionControlRepository(
                    complexPreferences);
        }
        return versionControlRepository;
    }

    /**
     * Returns null when the key is absent, when the value cannot be read as VersionControl, or
     * when the store is null.
     */
    public VersionControl getVersionControl() {
        VersionControl versionControl = null;
        try {
            versionControl = complexPreferences.getObject("versionControl",
                    VersionControl.class);
        } catch (Exception e) {
            if (Constants.ALLOW_TO_LOG) {
                Log.e(TAG, e.getMessage());
            }
        }
        return versionControl;
    }

    /**
     * Replaces the stored value and commits; without a store only an info line is logged.
     */
    public void saveVersionControl(VersionControl versionControl) {
        if (complexPreferences != null) {
            complexPreferences.putObject("versionControl", versionControl);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }

    /**
     * Writes null under "versionControl" so the entry no longer holds a version object.
     */
    public void deleteVersionControl() {
        if (complexPreferences != null) {
            complexPreferences.putObject("versionControl", null);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }
}
