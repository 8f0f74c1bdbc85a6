/*
 * Stand-in for Google sign-in (play-services-auth), which is not served at a version that loads
 * beside Play services 8.4.0 (README): only the members the app calls.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
