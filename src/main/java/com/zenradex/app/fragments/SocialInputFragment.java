package com.zenradex.app.fragments;

import com.zenradex.core.web.AuthenticationResult;

/**
 * Input screen that can also sign in with a social account. The provider's answer comes back
 * through onSocialConnectionSuccess or onSocialConnectionFailure.
 */
public abstract class SocialInputFragment extends InputFragment {

    protected void connectFacebook() {
        throw new UnsupportedOperationException("J4: Facebook sign-in");
    }

    protected void connectGoogle() {
        throw new UnsupportedOperationException("J4: Google sign-in");
    }

    protected abstract void onSocialConnectionSuccess(String service, String accessToken, String accessTokenExtra);

    protected abstract void onSocialConnectionFailure(String service);

    protected void handleSocialAuthenticationError(AuthenticationResult response) {
        throw new UnsupportedOperationException("J4: social sign-in error");
    }
}
