/*
 * Fetches a GCM registration token for the app's sender id from InstanceID and passes it to
 * in-process listeners through a local broadcast with action "RegistrationComplete" and extra
 * "registerationId". Failures are logged and reported to Crashlytics. A second local broadcast
 * with no action is sent afterwards, whether or not a token was obtained.
 */
package com.lanvetix.landabex.service.intent;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.iid.InstanceID;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.config.Constants;

public class GCMRegistrationIntentService extends IntentService {

    private static final String TAG = "GCMRegistrationIntentService";

    public GCMRegistrationIntentService() {
	super("GCMRegistrationIntentService");
    }

    public GCMRegistrationIntentService(String name) {
	super("GCMRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on network I/O; that is allowed here because onHandleIntent runs on
            // the IntentService worker thread.
            String token = instanceID.getToken(getString(R.string.gcm_sender_id), "GCM", null);
            sendResultMessage(token);
            if(Constants.ALLOW_TO_LOG){
              Log.i(TAG, "GCM_Registration_ID :"+token);
            }
        } catch (Exception e) {
            // If getToken throws, sendResultMessage is never reached, so "RegistrationComplete"
            // listeners get no broadcast for this attempt.
            Log.d(TAG, "Failed to complete token refresh", e);
            Crashlytics.logException(e);
        }
        // Notify that registration has completed.
        Intent registrationComplete = new Intent();
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    // PRIVATE FUNCTIONS

    private void sendResultMessage(String registerationId){
        Intent intent = new Intent("RegistrationComplete");
        intent.putExtra("registerationId", registerationId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
