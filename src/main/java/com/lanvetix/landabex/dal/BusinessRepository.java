/*
 * Keeps one Business object in a ComplexPreferences store under the key "business". A lazily
 * created singleton holds the store handed to the first getBusinessRepository call. getBusiness,
 * saveBusiness and deleteBusiness all work on that single key. Writes commit immediately, and
 * reads return null on any failure.
 */
package com.lanvetix.landabex.dal;

import android.util.Log;

import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.model.Business;
import com.lanvetix.landabex.util.ComplexPreferences;

public class BusinessRepository {

    private final String TAG = "BusinessRepository";
    private ComplexPreferences complexPreferences;

    /**
     * Shared by every caller, and set once on first request.
     */
    private static BusinessRepository businessRepository;

    private BusinessRepository(ComplexPreferences complexPreferences) {
        this.complexPreferences = complexPreferences;
    }

    /**
     * Later calls return the existing instance even when given a different ComplexPreferences.
     */
    public static BusinessRepository getBusinessRepository(
            ComplexPreferences complexPreferences) {
        if (businessRepository == null) {
            businessRepository = new BusinessRepository(complexPreferences);
        }
        return businessRepository;
    }

    /**
     * Returns null when no entry exists, when the stored value cannot be read as Business, or when
     * the store is null; the exception message is logged only if Constants.ALLOW_TO_LOG is true.
     */
    public Business getBusiness() {
        Business business = null;
        try {
            business = complexPreferences.getObject("business",
                    Business.class);
        } catch (Exception e) {
            if (Constants.ALLOW_TO_LOG) {
                Log.e(TAG, e.getMessage());
            }
        }
        return business;
    }

    public void saveBusiness(Business business) {
        if (complexPreferences != null) {
            complexPreferences.putObject("business", business);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }

    public void deleteBusiness() {
        if (complexPreferences != null) {
            // Deletion writes null under "business", so a later getBusiness yields whatever the
            // store returns for that value.
            complexPreferences.putObject("business", null);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }
}
