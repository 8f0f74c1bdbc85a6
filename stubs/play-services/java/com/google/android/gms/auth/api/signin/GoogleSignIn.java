/*
 * Stand-in for Google sign-in (play-services-auth), which is not served at a version that loads
 * beside Play services 8.4.0 (README): only the members the app calls.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {

    /**
     * The activity is ignored in this stub; the real getClient ties the client to it.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    private GoogleSignIn() {
    }
}
