/*
 * Stand-in for Google Cloud Messaging's instance ID (play-services-gcm), which is not served at any
 * version (README): only the members the app calls. No Google server can be asked for a token, so
 * an app instance's token for a sender and scope is made once, at random, and kept in the app's
 * preferences, as the instance keeps it until the app is reinstalled.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences preferences;

    private InstanceID(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE));
    }

    /**
     * This stub never contacts a server and never throws, unlike the real getToken, which can fail
     * with IOException.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        String key = authorizedEntity + " " + scope;
        String token = preferences.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(key, token).apply();
        }
        return token;
    }
}
