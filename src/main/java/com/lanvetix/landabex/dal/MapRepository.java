/*
 * Stores a single Map object under the key "map" in a ComplexPreferences store. A singleton fixed
 * to the store from its first creation serves every caller. Reads fall back to null without
 * logging, and writes commit straight away.
 */
package com.lanvetix.landabex.dal;

import android.util.Log;

import com.lanvetix.landabex.model.map.Map;
import com.lanvetix.landabex.util.ComplexPreferences;

public class MapRepository {

    private final String TAG = "MapRepository";
    private ComplexPreferences complexPreferences;

    /**
     * Built on the first getMapRepository call and returned on every later one.
     */
    private static MapRepository mapRepository;

    private MapRepository(ComplexPreferences complexPreferences) {
        this.complexPreferences = complexPreferences;
    }

    /**
     * A different ComplexPreferences passed after the first call is ignored.
     */
    public static MapRepository getMapRepository(
            ComplexPreferences complexPreferences) {
        if (mapRepository == null) {
            mapRepository = new MapRepository(complexPreferences);
        }
        return mapRepository;
    }

    /**
     * Returns null for a missing entry, an unreadable one, or a null store, because every
     * exception is caught.
     */
    public Map getMap() {
        Map map = null;
        try {
            map = complexPreferences.getObject("map", Map.class);
        } catch (Exception e) {
            // A missing or unreadable entry is returned as null
        }
        return map;
    }

    /**
     * Overwrites the previous map and commits; a null store only logs at info level.
     */
    public void saveMap(Map map) {
        if (complexPreferences != null) {
            complexPreferences.putObject("map", map);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }

    public void deleteMap() {
        if (complexPreferences != null) {
            complexPreferences.putObject("map", null);
            complexPreferences.commit();
        } else {
            Log.i(TAG, "Preference is null");
        }
    }
}
