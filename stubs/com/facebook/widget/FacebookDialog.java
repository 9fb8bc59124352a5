// Stand-in for the Facebook SDK's share dialog: hands the link to an app on the device that takes
// shared text (an ACTION_SEND text/plain intent with the link as EXTRA_TEXT, the name as
// EXTRA_SUBJECT), started for a result that UiLifecycleHelper routes to the Callback.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {
    private static final int REQUEST_CODE = 4201;

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    /**
     * Holds only a request code; the SDK's pending call also carries a call id that is matched
     * against the result.
     */
    public static class PendingCall {
        private final int requestCode;

        private PendingCall(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    private final Activity activity;
    private final Intent intent;

    private FacebookDialog(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * The feature is ignored; the SDK checks for a Facebook app able to show that dialog.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature feature) {
        return shareIntent().resolveActivity(context.getPackageManager()) != null;
    }

    private static Intent shareIntent() {
        return new Intent(Intent.ACTION_SEND).setType("text/plain");
    }

    public PendingCall present() {
        activity.startActivityForResult(intent, REQUEST_CODE);
        return new PendingCall(REQUEST_CODE);
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private String name;
        private String link;

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setName(String name) {
            this.name = name;
            return this;
        }

        // A shared text carries only the name and the link.
        public ShareDialogBuilder setDescription(String description) {
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            return this;
        }

        public FacebookDialog build() {
            Intent intent = shareIntent();
            intent.putExtra(Intent.EXTRA_TEXT, link);
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            return new FacebookDialog(activity, intent);
        }
    }
}
