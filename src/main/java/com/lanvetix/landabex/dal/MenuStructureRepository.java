/*
 * Keeps the MenuStructure object in a ComplexPreferences store under the key "menuStructure".
 * Access goes through one lazily created instance tied to the first store it receives. Every log
 * line in this class is gated by Constants.ALLOW_TO_LOG, including the message for a missing
 * store. With logging off, a save or delete against a null store does nothing and leaves no trace.
 */
package com.lanvetix.landabex.dal;

import android.util.Log;

import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.model.MenuStructure;
import com.lanvetix.landabex.util.ComplexPreferences;

public class MenuStructureRepository {

    private final String TAG = "MenuStructureRepository";
    private ComplexPreferences complexPreferences;

    /**
     * Shared instance, created once on demand.
     */
    private static MenuStructureRepository menuStructureRepository;

    private MenuStructureRepository(ComplexPreferences complexPreferences) {
        this.complexPreferences = complexPreferences;
    }

    /**
     * The ComplexPreferences argument is used only when the instance does not exist yet.
     */
    public static MenuStructureRepository getMenuStructureRepository(
            ComplexPreferences complexPreferences) {
        if (menuStructureRepository == null) {
            menuStructureRepository = new MenuStructureRepository(
                    complexPreferences);
        }
        return menuStructureRepository;
    }

    /**
     * Read errors, including a null store, end in a null return rather than an exception.
     */
    public MenuStructure getMenuStructure() {
        MenuStructure menuStructure = null;
        try {
            menuStructure = complexPreferences.getObject("menuStructure",
                    MenuStructure.class);
        } catch (Exception e) {
            if (Constants.ALLOW_TO_LOG) {
                Log.e(TAG, e.getMessage());
            }
        }
        return menuStructure;
    }

    public void saveMenuStructure(MenuStructure menuStructure) {
        if (complexPreferences != null) {
            complexPreferences.putObject("menuStructure", menuStructure);
            complexPreferences.commit();
        } else if (Constants.ALLOW_TO_LOG) {
            Log.e(TAG, "Preference is null");
        }
    }

    public void deleteMenuStructure() {
        if (complexPreferences != null) {
            // Clears the entry by writing null under "menuStructure" and committing.
            complexPreferences.putObject("menuStructure", null);
            complexPreferences.commit();
        } else if (Constants.ALLOW_TO_LOG) {
            Log.e(TAG, "Preference is null");
        }
    }
}
