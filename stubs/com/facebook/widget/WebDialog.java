// Stand-in for the Facebook SDK's web feed dialog. Posting to the feed needs a signed-in session,
// which nobody has here, so show() reports that error to the listener.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final OnCompleteListener listener;

    private WebDialog(OnCompleteListener listener) {
        this.listener = listener;
    }

    public void show() {
        listener.onComplete(null, new FacebookException("No signed-in session to post with"));
    }

    public static class FeedDialogBuilder {
        private OnCompleteListener listener;

        /**
         * Context, session and parameters are ignored; the SDK builds the feed request from them.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(listener);
        }
    }
}
