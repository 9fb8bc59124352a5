/*
 * Keeps the app user's record in preference-backed storage, holds an in-memory authentication
 * flag, and logs the device in against the server. A single shared instance is built on first
 * request and wires the HTTP client and the repositories to one preference store. loginService
 * reads the stored user, sends its device identifiers, and merges one field from the reply back
 * into the stored record. When that merge fails, deleteCache wipes the app's cache directory and
 * then reports the failure to the caller's listener.
 */
package com.lanvetix.landabex.service;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.dal.AppUserRepository;
import com.lanvetix.landabex.dal.VersionControlRepository;
import com.lanvetix.landabex.event.ICompleteEventListener;
import com.lanvetix.landabex.model.user.AppUser;
import com.lanvetix.landabex.service.builder.ModelBuilder;
import com.lanvetix.landabex.service.external.LandaBexApiHttpClient;
import com.lanvetix.landabex.util.ComplexPreferences;

import java.io.File;

import org.apache.http.Header;

public class AppUserService {

	/**
	 * Shared instance created lazily by getAppUserService and reused for the rest of the process.
	 */
	private static AppUserService appUserService;
	private ComplexPreferences complexPrefenreces = null;
	private LandaBexApiHttpClient landaBexApiHttpClient;
	private AppUserRepository appUserRepository;
	private VersionControlRepository versionControlRepository;
	private static final String TAG = "AppUserService";
	/**
	 * Kept in memory only and never written to the repository, so it starts as false in every new
	 * process.
	 */
	private boolean isUserAuthenticated = false;
	private Context context;

	/**
	 * Every repository here is built over the same "landaBexObjectStorage" preference store, so
	 * they read and write one shared storage file.
	 */
	private AppUserService(Context context){
		this.context = context;
		landaBexApiHttpClient = LandaBexApiHttpClient.getLandaBexApiHttpClient(context);
		complexPrefenreces = ComplexPreferences.getComplexPreferences(context, "landaBexObjectStorage", Context.MODE_PRIVATE);
		versionControlRepository = VersionControlRepository.getVersionControlRepository(complexPrefenreces);
		appUserRepository = AppUserRepository.getAppUserRepository(complexPrefenreces);
	}

	/**
	 * The Context from the first call is the one the instance keeps, and Context arguments on
	 * later calls are ignored.
	 */
	public static AppUserService getAppUserService(Context context){
		if(appUserService == null){
			appUserService = new AppUserService(context);
		}

		return appUserService;
	}

	/**
	 * Callers never receive null: when nothing is stored, a fresh AppUser with default fields is
	 * returned instead.
	 */
	public AppUser getAppUser(){
		AppUser appUser = appUserRepository.getAppUser();
		return appUser != null ? appUser : new AppUser();
	}

	public void saveAppUser(AppUser appUser){
		appUserRepository.saveAppUser(appUser);
	}

	public void deleteAppUser(){
		appUserRepository.deleteAppUser();

	}

	public void setUserAuthenticated(boolean isUserAuthenticated) {

		this.isUserAuthenticated = isUserAuthenticated;
	}

	public boolean isUserAuthenticated() {
		return isUserAuthenticated;
	}

	/**
	 * Deletes the cache directory and then passes the given throwable to the listener's onFailure.
	 * If the deletion itself throws, the exception is only logged and the listener is not called.
	 */
	public static void deleteCache(final Context applicationContext, final ICompleteEventListener iCompleteEventListener, final Throwable throwable) {

		if(Constants.ALLOW_TO_LOG) Log.e(TAG, "Delete Cache before try catch");
		try{
			File dir = applicationContext.getCacheDir();
			deleteDir(dir);
			if(Constants.ALLOW_TO_LOG) Log.e(TAG, "Delete Cache try");
			iCompleteEventListener.onFailure(throwable);
		}catch(Exception ex){
			if(Constants.ALLOW_TO_LOG) Log.e(TAG, "Delete Cache catch");
			Crashlytics.logException(ex);
		}
	}

	/**
	 * Deletes depth-first. For a directory holding a.txt and sub/b.txt, it removes a.txt, then
	 * b.txt, then sub, and only then the directory itself. It returns false for null or for a path
	 * that is neither a file nor a directory.
	 */
	public static boolean deleteDir(File dir) {
		boolean deletingResult = false;
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				// The walk stops at the first child that cannot be deleted and returns false, so
				// later children and the parent stay on disk.
				if(success == false){
					return deletingResult;
				}
			}

			// A directory can be removed only once it is empty, which is why this runs after every
			// child was deleted.
			return dir.delete();
		}
		else if(dir!= null && dir.isFile()){
            deletingResult = dir.delete();
		}else {
			return deletingResult;
		}
        return deletingResult;
    }

    /**
     * Sends the business number with the device id and the push registration id of the stored
     * user. The listener hears onCompleted on success, or onFailure on HTTP or parsing failure.
     */
    public void loginService(final String appBusinessNumber, final ICompleteEventListener listener){

		// Cookies are cleared first, so this login request carries no session cookie from an
		// earlier one.
		landaBexApiHttpClient.clearCookie();
		final AppUser existingAppUser = getAppUser();
		RequestParams params = new RequestParams();
		params.add("businessNumber", appBusinessNumber);
		params.add("deviceId", existingAppUser.deviceId);
		params.add("deviceToken", existingAppUser.gcmRegistrationId);
		params.add("deviceOS", "Android");

		landaBexApiHttpClient.getAsync("/AppUserApi/LoginByDeviceId", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] byteReponse) {
				try {
					String response = new String(byteReponse);
					AppUser appUser = ModelBuilder.getObject(response, AppUser.class);
					// Only isSelectedBranch is taken from the reply, and every other field of the
					// stored user is saved unchanged.
					existingAppUser.isSelectedBranch = appUser.isSelectedBranch;
					appUserRepository.saveAppUser(existingAppUser);
					if(listener != null)
						listener.onCompleted();
				} catch (Exception e) {
					e.printStackTrace();
					if(Constants.ALLOW_TO_LOG) Log.w(TAG, e);
					Crashlytics.logException(e);
					// Parsing or saving failed, so the cache is wiped and the exception reaches
					// the listener as onFailure.
					deleteCache(context, listener, e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {

				if(Constants.ALLOW_TO_LOG) Log.w(TAG, throwable);
				listener.onFailure(throwable);
				Crashlytics.logException(throwable);
			}
		});



	}
}
