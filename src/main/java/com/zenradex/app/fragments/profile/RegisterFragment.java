/*
 * Changes only what happens after registering: the fragment navigates back, returning control to
 * the screen beneath it.
 */
package com.zenradex.app.fragments.profile;

/**
 * Sign up opened from the onboarding. It goes back there, as the onboarding's login screen does,
 * and the onboarding goes on for the signed-in user.
 */
public class RegisterFragment extends com.zenradex.app.fragments.RegisterFragment {

    @Override
    protected void returnFromRegister() {
        navigateBack();
    }
}
