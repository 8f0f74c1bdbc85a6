/*
 * Shows server-suggested users in a list, with a loading view that shows progress and offers
 * retry; subclasses reuse its adapter, loading view and loadUsers for other lists. A row's follow
 * button first checks sign-in: a guest is offered the login, and a signed-in user goes through the
 * static follow method. That method sends Follow or Unfollow and, on success, updates the profile
 * before running a callback. Here the callback refreshes just the row, while ProfileFragment
 * passes one that rebinds its header.
 */
package com.zenradex.app.fragments.profile.follow;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.FollowersAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.models.Profile;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.UsersResult;

/** After signing in (or skipping), suggests people to follow; Continue goes home. */
public class FollowFragment extends AppFragment implements FollowersAdapter.Listener, View.OnClickListener {

    /**
     * Protected so subclasses can create and fill their own.
     */
    protected FollowersAdapter adapter;
    protected LoadingView loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.follow_title);
    }

    @Override
    public boolean isEntryPoint() {
        // AddFriendsFragment overrides this to false.
        return true;
    }

    /** As the other screens of the sign-in: with a toolbar, an entry point shows the (empty) tabs and scrolls Continue off. */
    @Override
    public boolean isToolbarEnabled() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_follow, container, false);
        // A new adapter is made for each view, so suggestions are fetched again whenever the view
        // is rebuilt.
        adapter = new FollowersAdapter(getContext(), getApp().getUserManager().getId(), false);
        adapter.setListener(this);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.no_internet_connection_message);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadSuggestions();
            }
        });
        view.findViewById(R.id.follow_continue).setOnClickListener(this);
        loadSuggestions();
        return view;
    }

    private void loadSuggestions() {
        // No parameters are sent with this action.
        loadUsers("Profile/GetFollowSuggestions", null);
    }

    /** Asks for a list of users and shows it in the rows; the loading view shows the wait or a failure. */
    protected void loadUsers(String action, ParamMap params) {
        // Mode 1 is set while waiting; the answer sets 0 on success or 2 on failure, which is the
        // state that offers retry.
        loadingView.setMode(1);
        getApp().getWebService().request(UsersResult.class, action, params,
                new Response.Listener<UsersResult>() {
                    @Override
                    public void onResponse(UsersResult response) {
                        // The answer may arrive after the fragment has gone, and its views are
                        // then left alone.
                        if (!isAlive())
                            return;
                        loadingView.setMode(response.isSuccessful() ? 0 : 2);
                        if (response.isSuccessful())
                            adapter.setUsers(response.getUsers());
                    }
                });
    }

    @Override
    public void onItemClick(Profile profile) {
    }

    @Override
    public void onFollowClick(final Profile profile) {
        if (!getApp().getUserManager().isAuthenticated()) {
            // A guest (who skipped the sign-in) is offered the login, which comes back here.
            MessageDialog.create(getContext(), R.string.action_login, R.string.follow_login_required,
                    R.string.action_login, R.string.action_not_now, new MessageDialog.Listener() {
                        @Override
                        public void onResult(int result) {
                            // Not now, or dismissing the dialog, leaves the user here without
                            // following.
                            if (result == DialogInterface.BUTTON_POSITIVE)
                                navigate(LoginFragment.createBackStackAware());
                        }
                    }).show(getChildFragmentManager());
            return;
        }
        follow(this, profile, new Runnable() {
            @Override
            public void run() {
                // The "follow" payload lets the adapter rebind just that part of the row.
                adapter.notifyItemChanged(adapter.getAdapterPosition(profile), "follow");
            }
        });
    }

    /**
     * Follows the profile's user, or unfollows one who is followed. Once the server agrees, the
     * profile says so, with its followers counted again, and onChanged shows it; a failure is shown
     * in a dialog of the fragment's.
     */
    public static void follow(final AppFragment fragment, final Profile profile, final Runnable onChanged) {
        // The choice comes from the state at the time of the tap: a followed user is unfollowed.
        final boolean follow = !profile.isFollowing();
        fragment.getApp().getWebService().request(ServiceResult.class, follow ? "Profile/Follow" : "Profile/Unfollow",
                ParamMap.create().add("id", profile.getId()), new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                        // When the fragment is gone, nothing happens, not even the profile change.
                        if (!fragment.isAlive())
                            return;
                        if (response.isSuccessful()) {
                            profile.setFollowing(follow);
                            // Example: with 10 followers and not following, a successful Follow
                            // gives following true and 11; an Unfollow from there gives back 10.
                            profile.setFollowers(profile.getFollowers() + (follow ? 1 : -1));
                            onChanged.run();
                        } else if (response.getError() == ServiceError.NO_CONNECTION) {
                            MessageDialog.showNoConnectionDialog(fragment.getContext(), fragment.getChildFragmentManager());
                        } else {
                            // Every failure other than a lost connection ends here.
                            MessageDialog.showUnknownErrorDialog(fragment.getContext(), fragment.getChildFragmentManager());
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Goes home whether or not anyone was followed.
        navigateHome();
    }
}
