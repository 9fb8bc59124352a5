// Stand-in for the Facebook SDK's app-event logger: app activations go to the Android log.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.i("AppEventsLogger", "App activated: " + context.getPackageName());
    }
}
