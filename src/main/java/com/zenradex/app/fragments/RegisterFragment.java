package com.zenradex.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.core.util.BundleBuilder;

public class RegisterFragment extends AppFragment {
    private static final String ARG_SPLASH = "splash";

    /**
     * Sign up opened from the startup splash.
     */
    public static RegisterFragment forSplash() {
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(new BundleBuilder().putBoolean(ARG_SPLASH, true).toBundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("J2: sign up");
    }
}
