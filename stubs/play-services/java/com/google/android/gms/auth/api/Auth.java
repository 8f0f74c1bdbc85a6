/*
 * Stand-in for Google sign-in (play-services-auth), which is not served at a version that loads
 * beside Play services 8.4.0 (README): only the members the app calls. GoogleSignInOptions,
 * GoogleSignInAccount, GoogleSignInResult and Status are the real ones of play-services-base.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class Auth {

    /** Reads the provider's answer: the account it signed in, or none (no answer at all: cancelled). */
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            GoogleSignInAccount account = data == null ? null
                    : (GoogleSignInAccount) data.getParcelableExtra(GoogleSignInClient.EXTRA_ACCOUNT);
            int code = account != null ? CommonStatusCodes.SUCCESS
                    : data == null ? CommonStatusCodes.CANCELED : CommonStatusCodes.ERROR;
            return new GoogleSignInResult(account, new Status(code));
        }
    };

    private Auth() {
    }
}
