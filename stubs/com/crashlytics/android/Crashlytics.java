// Stand-in for the Crashlytics crash-report kit: reports go to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Reported exception", throwable);
    }
}
