/*
 * Starts a Facebook or Google sign-in for a subclass and reports the outcome through two abstract
 * hooks. connectFacebook registers a new callback manager with the Facebook LoginManager before it
 * starts the login; connectGoogle starts the Google sign-in intent under REQUEST_GOOGLE. Both
 * answers arrive in onActivityResult, which decodes Google results itself and passes every other
 * request code to the callback manager. handleSocialAuthenticationError gives subclasses one way
 * to report a failed server answer after a social sign-in.
 */
package com.zenradex.app.fragments;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ServiceError;

import java.util.Arrays;

/**
 * Input screen that can also sign in with a social account. The provider's answer comes back
 * through onSocialConnectionSuccess or onSocialConnectionFailure; the user cancelling it ends in
 * neither.
 */
public abstract class SocialInputFragment extends InputFragment {

    /**
     * Service names that both hooks receive as their first argument.
     */
    protected static final String SERVICE_FACEBOOK = "facebook";
    protected static final String SERVICE_GOOGLE = "google";
    private static final int REQUEST_GOOGLE = 9001;

    /**
     * Null until connectFacebook runs; each call replaces it, so only the latest manager receives
     * later results.
     */
    private CallbackManager callbackManager;

    protected void connectFacebook() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // Only the token string is forwarded, with null for accessTokenExtra.
                onSocialConnectionSuccess(SERVICE_FACEBOOK, result.getAccessToken().getToken(), null);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                onSocialConnectionFailure(SERVICE_FACEBOOK);
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    protected void connectGoogle() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_client_id))
                .requestEmail()
                .build();
        // The result returns to onActivityResult under REQUEST_GOOGLE.
        startActivityForResult(GoogleSignIn.getClient(getActivity(), options).getSignInIntent(), REQUEST_GOOGLE);
    }

    /** The providers answer here, as the result of the activity they started. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google results are handled here and never reach the Facebook callback manager.
        if (requestCode == REQUEST_GOOGLE) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess())
                onSocialConnectionSuccess(SERVICE_GOOGLE, result.getSignInAccount().getIdToken(), null);
            else if (!result.getStatus().isCanceled())
                onSocialConnectionFailure(SERVICE_GOOGLE);
        } else if (callbackManager != null) {
            // If connectFacebook has not run there is no manager, and results under other request
            // codes are dropped.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected abstract void onSocialConnectionSuccess(String service, String accessToken, String accessTokenExtra);

    protected abstract void onSocialConnectionFailure(String service);

    /** A provider's account that no account here is tied to gets its own message. */
    protected void handleSocialAuthenticationError(AuthenticationResult response) {
        ServiceError error = response.getError();
        if (error == ServiceError.NO_CONNECTION) {
            MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
        } else if (error.isOperationFault() && error.hasFault(1)) {
            MessageDialog.create(getContext(), R.string.login_error_popup_title, R.string.error_social_rejected,
                    R.string.action_ok).show(getChildFragmentManager());
        } else {
            MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
        }
    }
}
