// Stand-in for the Facebook SDK's UiLifecycleHelper: tracks the pending share call and hands its
// activity result to the FacebookDialog.Callback. With no session, the status callback never runs.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private static final String ERROR_TYPE_KEY = "com.facebook.platform.status.ERROR_TYPE";
    private static final String ERROR_TYPE_USER_CANCELED = "UserCanceled";

    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    /**
     * Empty, as are onResume, onPause and onSaveInstanceState; the SDK's helper saves and restores
     * the session and the pending call through them.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        pendingCall = null;
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        this.pendingCall = pendingCall;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
        if (pendingCall == null || pendingCall.getRequestCode() != requestCode) {
            return;
        }
        FacebookDialog.PendingCall call = pendingCall;
        pendingCall = null;
        if (resultCode == Activity.RESULT_OK) {
            Bundle extras = data != null ? data.getExtras() : null;
            callback.onComplete(call, extras != null ? extras : new Bundle());
        } else {
            Bundle errorData = new Bundle();
            errorData.putString(ERROR_TYPE_KEY, ERROR_TYPE_USER_CANCELED);
            callback.onError(call, new FacebookOperationCanceledException("Share cancelled"), errorData);
        }
    }
}
