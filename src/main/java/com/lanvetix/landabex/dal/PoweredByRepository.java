/*
 * Keeps one PoweredBy object in a ComplexPreferences store under the all-lowercase key
 * "poweredby". Callers reach it only through the static factory, which keeps the first store it is
 * given. Get returns null on any failure. Save replaces the entry, delete writes null, and both
 * commit right away.
 */
package com.lanvetix.landabex.dal;

import android.util.Log;

import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.model.poweredby.PoweredBy;
import com.lanvetix.landabex.util.ComplexPreferences;

public class PoweredByRepository {

    private final String TAG = "PoweredByRepository";
    private ComplexPreferences complexPreferences;

    /**
     * Single shared instance, set lazily.
     */
    private static PoweredByRepository poweredByRepository;

    private PoweredByRepository(ComplexPreferences complexPreferences) {
        this.complexPreferences = complexPreferences;
    }

    /**
     * Later calls return the same instance regardless of the store passed in.
     */
    public static PoweredByRepository getPoweredByRepository(
            ComplexPreferences complexPreferences) {
        if (poweredByRepository == null) {
            poweredByRepository = new PoweredByRepository(complexPreferences);
        }
        return poweredByRepository;
    }

    /**
     * Every exception while reading is caught, so a null store or an unreadable value both produce
     * null; the message is logged only under Constants.ALLOW_TO_LOG.
     */
    public PoweredBy getPoweredBy() {
        PoweredBy poweredby = null;
        try {
            poweredby = complexPreferences.getObject("poweredby",
                    PoweredBy.class);
        } catch (Exception e) {
            if (Constants.ALLOW_TO_LOG) {
                Log.e(TAG, e.getMessage());
            }
        }
        return poweredby;
    }

    public void savePoweredBy(PoweredBy poweredby) {
        // A null store skips the write and logs at info level, so callers cannot tell that the
        // save did not happen.
        if (complexPreferences != null) {
            complexPreferences.putObject("poweredby", poweredby);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }

    public void deletePoweredBy() {
        if (complexPreferences != null) {
            complexPreferences.putObject("poweredby", null);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }
}
