// Stand-in for Play Services' InstanceID: the push token of this install for a sender, made once
// from a random UUID and the sender id and kept in a SharedPreferences file.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    private static final String PREFERENCES = "com.google.android.gms.iid.tokens";

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Scope and extras are ignored; the library fetches the token over the network and may throw
     * IOException.
     */
    public String getToken(String senderId, String scope, Bundle extras) {
        String token = preferences.getString(senderId, null);
        if (token == null) {
            token = UUID.randomUUID() + ":" + senderId;
            preferences.edit().putString(senderId, token).commit();
        }
        return token;
    }
}
