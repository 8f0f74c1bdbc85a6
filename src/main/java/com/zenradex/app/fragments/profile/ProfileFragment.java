package com.zenradex.app.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.App;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.Profile;
import com.zenradex.core.models.User;
import com.zenradex.core.util.BundleBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's profile. Its tabs (ProfileDependentFragment) register as listeners and get the
 * profile, or null when loading fails.
 */
public class ProfileFragment extends AppFragment {
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_BADGE_ID = "badge_id";

    private Profile profile;
    private List<UserManager.ProfileListener> listeners = new ArrayList<>();

    public static ProfileFragment forUser(int userId) {
        return create(userId, 0);
    }

    /**
     * The signed-in user's profile, showing one of the user's badges.
     */
    public static ProfileFragment forBadge(int achievementId) {
        return create(App.getInstance().getUserManager().getId(), achievementId);
    }

    public static ProfileFragment forBadge(User user, int achievementId) {
        return create(user.getId(), achievementId);
    }

    private static ProfileFragment create(int userId, int achievementId) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(new BundleBuilder().putInt(ARG_USER_ID, userId).putInt(ARG_BADGE_ID, achievementId).toBundle());
        return fragment;
    }

    public void addListener(UserManager.ProfileListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UserManager.ProfileListener listener) {
        listeners.remove(listener);
    }

    /**
     * Null until a profile has loaded.
     */
    public Profile getProfile() {
        return profile;
    }

    public void load() {
        throw new UnsupportedOperationException("J12: load a profile");
    }

    public void showBadge(int achievementId) {
        throw new UnsupportedOperationException("J12: show a badge");
    }

    public void collapseHeader() {
        throw new UnsupportedOperationException("J12: profile header");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("J12: profile");
    }
}
