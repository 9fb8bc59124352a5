/*
 * Stores the app user object and a GCM registration id on the device. Two separate stores back it.
 * The user object goes through a ComplexPreferences that only the static-factory instance holds.
 * The GCM id goes through a private SharedPreferences file that only the Context constructor
 * opens. Each way of building the class fills just one of the two fields, so user calls need the
 * factory instance and GCM calls need a Context-built one.
 */
package com.lanvetix.landabex.dal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.model.user.AppUser;
import com.lanvetix.landabex.util.ComplexPreferences;

public class AppUserRepository {

    /**
     * Also used as the SharedPreferences file name in the Context constructor, so changing it
     * makes getGCMID read a different, empty file.
     */
    private final String TAG = "AppUserRepository";
    private SharedPreferences sharedpreferences;
    private ComplexPreferences complexPreferences;
    private static AppUserRepository appUserRepository;

    private String regisGCMID = "regisGCMID";

    /**
     * Leaves complexPreferences null. On this instance getAppUser returns null and saveAppUser and
     * deleteAppUser only log.
     */
    public AppUserRepository(Context context) {
        sharedpreferences = context.getSharedPreferences(TAG,
                Context.MODE_PRIVATE);
    }

    private AppUserRepository(ComplexPreferences complexPreferences) {
        this.complexPreferences = complexPreferences;
    }

    /**
     * Lazy singleton: the first call's ComplexPreferences is kept, and arguments passed on later
     * calls are ignored.
     */
    public static AppUserRepository getAppUserRepository(
            ComplexPreferences complexPreferences) {
        if (appUserRepository == null) {
            appUserRepository = new AppUserRepository(complexPreferences);
        }
        return appUserRepository;
    }

    /**
     * Returns null when nothing readable is stored, or when complexPreferences is null, because
     * the resulting exception is caught here.
     */
    public AppUser getAppUser() {
        AppUser appUser = null;
        try {
            appUser = complexPreferences.getObject("appUser", AppUser.class);
        } catch (Exception e) {
            if (Constants.ALLOW_TO_LOG) {
                Log.e(TAG, e.getMessage());
            }
        }
        return appUser;
    }

    public void saveAppUser(AppUser appUser) {
        if (complexPreferences != null) {
            complexPreferences.putObject("appUser", appUser);

            complexPreferences.commit();
        } else {
            Log.e(TAG, "Preference is null");
        }
    }

    public void deleteAppUser() {
        if (complexPreferences != null) {
            // Clears the user by writing null under the same "appUser" key that getAppUser reads.
            complexPreferences.putObject("appUser", null);

            complexPreferences.commit();
        } else {
            Log.e(TAG, "Preference is null");
        }
    }

    public void setGCMID(String sRegisGCMID) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(regisGCMID, sRegisGCMID);
        // commit writes synchronously, and its boolean success result is ignored.
        editor.commit();
    }

    public String getGCMID() {
        // A missing key yields null here, the same value getString's default would give.
        if (sharedpreferences.contains(regisGCMID)) {
            return sharedpreferences.getString(regisGCMID, null);
        } else {
            return null;
        }
    }
}
