/*
 * Base class for pages hosted inside a ProfileFragment that need its loaded profile. Once the view
 * exists, it finds the loading view, registers with the parent as a profile listener, and either
 * delivers the profile the parent already holds or asks the parent to load one. onDestroyView
 * unregisters it again. Subclasses receive the data only through onProfileLoaded and may react to
 * toggleEmptyView.
 */
package com.zenradex.app.fragments.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.Profile;

public abstract class ProfileDependentFragment extends AppFragment implements UserManager.ProfileListener {

    private ProfileFragment profileFragment;
    private LoadingView loadingView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadingView.setMode(1);
                toggleEmptyView(false);
                profileFragment.load();
            }
        });
        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);

        // Nothing is registered or loaded unless the parent fragment is a ProfileFragment.
        if (getParentFragment() instanceof ProfileFragment) {
            profileFragment = (ProfileFragment) getParentFragment();
            profileFragment.addListener(this);
            Profile profile = profileFragment.getProfile();
            if (profile != null) {
                onProfileUpdated(profile);
            } else {
                loadingView.setMode(1);
                toggleEmptyView(false);
                profileFragment.load();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the retry listener and unregistering stops the parent from calling back into
        // this fragment once its views are gone.
        loadingView.setOnRetryListener(null);
        if (profileFragment != null) {
            profileFragment.removeListener(this);
            profileFragment = null;
        }
    }

    @Override
    public final void onProfileUpdated(Profile profile) {
        if (profile != null) {
            loadingView.setMode(0);
            onProfileLoaded(profile);
        } else {
            loadingView.setMode(2);
        }
        toggleEmptyView(profile != null);
    }

    public abstract void onProfileLoaded(Profile profile);

    /**
     * Does nothing by default. It receives false when a load or retry starts and true once a
     * profile arrives.
     */
    protected void toggleEmptyView(boolean emptyView) {

    }

    protected void collapseHeader() {
        if (profileFragment != null)
            profileFragment.collapseHeader();
    }
}
