/*
 * Login screen variant with its own layout: it marks itself as a login fragment, turns the menu
 * off, removes the header elevation and enters without animations.
 */
package com.zenradex.app.fragments.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;

public class LoginFragment extends com.zenradex.app.fragments.LoginFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before inflating, for the base login logic to read.
        isLoginFragment = true;
        return inflater.inflate(R.layout.fragment_one_login, container, false);
    }

    @Override
    public boolean isMenuEnabled() {
        return false;
    }

    @Override
    public float getHeaderElevation() {
        return 0f;
    }

    @Override
    public AppFragment.Entry getEntry(Fragment currentFragment) {
        return AppFragment.Entry.withNoAnimations();
    }
}
