/*
 * Caches a single Branch object in a shared ComplexPreferences store under the key "branch".
 * Callers take the one instance from getBranchRepository and then read, overwrite or clear that
 * entry. Each write is followed by commit. Reads turn any failure into a null result instead of
 * throwing.
 */
package com.lanvetix.landabex.dal;

import android.util.Log;

import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.model.branch.Branch;
import com.lanvetix.landabex.util.ComplexPreferences;

public class BranchRepository {

    private final String TAG = "BranchRepository";
    private ComplexPreferences complexPreferences;

    /**
     * Created on the first getBranchRepository call and returned unchanged afterwards.
     */
    private static BranchRepository branchRepository;

    private BranchRepository(ComplexPreferences complexPreferences) {
        this.complexPreferences = complexPreferences;
    }

    /**
     * Only the first call's ComplexPreferences is used; later arguments have no effect.
     */
    public static BranchRepository getBranchRepository(
            ComplexPreferences complexPreferences) {
        if (branchRepository == null) {
            branchRepository = new BranchRepository(complexPreferences);
        }
        return branchRepository;
    }

    /**
     * Any exception from reading, including the NullPointerException a null store would raise,
     * ends in a null return and is logged only when Constants.ALLOW_TO_LOG is set.
     */
    public Branch getBranch() {
        Branch branch = null;
        try {
            branch = complexPreferences.getObject("branch", Branch.class);
        } catch (Exception e) {
            if (Constants.ALLOW_TO_LOG) {
                Log.e(TAG, e.getMessage());
            }
        }
        return branch;
    }

    public void saveBranch(Branch branch) {
        // With no store the write is skipped and only an info line is logged, so the caller sees
        // no error.
        if (complexPreferences != null) {
            complexPreferences.putObject("branch", branch);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }

    public void deleteBranch() {
        if (complexPreferences != null) {
            complexPreferences.putObject("branch", null);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }
}
