// Stand-in for the Facebook SDK's sign-in session. Nobody signs in here: there is no active
// session, and opening one fails, as there is no sign-in service.
package com.facebook;

import android.app.Activity;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        public OpenRequest(Activity activity) {
        }
    }

    private SessionState state = SessionState.CREATED;

    private Session() {
    }

    public static Session getActiveSession() {
        return null;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public void openForRead(OpenRequest request) {
        // Marks the login failed; the SDK would start a login and notify status callbacks.
        state = SessionState.CLOSED_LOGIN_FAILED;
    }
}
