/*
 * Stores one Sponsor object under the key "viewSponsor" in a ComplexPreferences store. Instances
 * usually come from the lazily created singleton. Because the constructor is public, callers can
 * also build separate instances around other stores. Reads return null on any failure, and writes
 * commit immediately or log when no store is present.
 */
package com.lanvetix.landabex.dal;

import android.util.Log;

import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.model.sponser.Sponsor;
import com.lanvetix.landabex.util.ComplexPreferences;

public class ViewSponsorRepository {

    private final String TAG = "ViewSponsorRepository";
    private ComplexPreferences complexPreferences;

    /**
     * Holds only the instance made by getViewSponsorRepository; instances built directly with the
     * public constructor are not kept here.
     */
    private static ViewSponsorRepository viewSponsorRepository;

    public ViewSponsorRepository(ComplexPreferences complexPreferences) {
        this.complexPreferences = complexPreferences;
    }

    /**
     * Only the first call's ComplexPreferences is used for the shared instance.
     */
    public static ViewSponsorRepository getViewSponsorRepository(
            ComplexPreferences complexPreferences) {
        if (viewSponsorRepository == null) {
            viewSponsorRepository = new ViewSponsorRepository(complexPreferences);
        }
        return viewSponsorRepository;
    }

    /**
     * A null store or unreadable data ends in a null result, logged only when
     * Constants.ALLOW_TO_LOG is set.
     */
    public Sponsor getViewSponsor() {
        Sponsor viewSponser = null;
        try {
            viewSponser = complexPreferences.getObject("viewSponsor",
                    Sponsor.class);
        } catch (Exception e) {
            if (Constants.ALLOW_TO_LOG) {
                Log.e(TAG, e.getMessage());
            }
        }
        return viewSponser;
    }

    public void saveViewSponsor(Sponsor viewSponsor) {
        if (complexPreferences != null) {
            complexPreferences.putObject("viewSponsor", viewSponsor);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }

    public void deleteViewSponsor() {
        if (complexPreferences != null) {
            // Clears the sponsor by writing null under the same key the getter reads, then
            // commits.
            complexPreferences.putObject("viewSponsor", null);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }
}
