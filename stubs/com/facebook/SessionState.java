// Stand-in for the Facebook SDK's sign-in session states.
package com.facebook;

public enum SessionState {
    /**
     * The SDK has more states.
     */
    CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }
}
