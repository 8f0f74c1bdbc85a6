/*
 * Stand-in for Google sign-in (play-services-auth), which is not served at a version that loads
 * beside Play services 8.4.0 (README): only the members the app calls. The provider, the sign-in
 * screen of Google Play services, can't be had: getSignInIntent asks for it, and it answers with
 * the signed-in account (EXTRA_ACCOUNT) in the activity result.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    static final String EXTRA_OPTIONS = "options";
    public static final String EXTRA_ACCOUNT = "account";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms").putExtra(EXTRA_OPTIONS, options);
    }
}
