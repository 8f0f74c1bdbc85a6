/*
 * Builds the profile screen for a user given as a User, as an id or as nobody, meaning the
 * signed-in user; every overload ends in ProfileFragment.forUser with an int id.
 */
package com.zenradex.app.fragments;

import android.support.v4.app.Fragment;

import com.zenradex.app.App;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.core.models.User;

/**
 * Creates the profile screen for a user.
 */
public class ProfileLauncher {

    /** The signed-in user's own profile. */
    public static Fragment forUser() {
        return forUser(App.getInstance().getUserManager().getId());
    }

    public static Fragment forUser(User user) {
        return forUser(user.getId());
    }

    public static Fragment forUser(int userId) {
        return ProfileFragment.forUser(userId);
    }
}
