/*
 * Works in one of two modes, set by its arguments. Without arguments it is a user search, started
 * by the keyboard action of its input. With the user id and flag from forFollowers or
 * forFollowing, it hides the input and loads that user's followers or followed users at once. Both
 * modes build an action name and parameters, clear the rows and pass them to the inherited
 * loadUsers, which fills the adapter and drives the loading view.
 */
package com.zenradex.app.fragments.profile.follow;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.app.adapters.FollowersAdapter;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.models.Profile;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.web.ParamMap;

/**
 * Finds users by name on the server; made for a user, lists that user's followers or the users
 * they follow instead. A row opens the user's profile, and its button follows or unfollows as in
 * FollowFragment.
 */
public class AddFriendsFragment extends FollowFragment implements TextView.OnEditorActionListener {
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_FOLLOWERS = "followers";

    private EditText searchInput;

    public static AddFriendsFragment forFollowers(int userId) {
        return create(userId, true);
    }

    public static AddFriendsFragment forFollowing(int userId) {
        return create(userId, false);
    }

    private static AddFriendsFragment create(int userId, boolean followers) {
        AddFriendsFragment fragment = new AddFriendsFragment();
        fragment.setArguments(new BundleBuilder().putInt(ARG_USER_ID, userId).putBoolean(ARG_FOLLOWERS, followers).toBundle());
        return fragment;
    }

    private boolean isSearch() {
        // Only the factories set arguments, so a fragment built with the plain constructor
        // searches.
        return getArguments() == null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the title that FollowFragment's onCreate has just set.
        setName(isSearch() ? R.string.action_add_friends
                : getArguments().getBoolean(ARG_FOLLOWERS) ? R.string.profile_followers : R.string.profile_following);
        // Kept with the fragment, so the results are still there on the way back from a profile.
        adapter = new FollowersAdapter(getContext(), getApp().getUserManager().getId(), true);
        adapter.setListener(this);
    }

    @Override
    public boolean isEntryPoint() {
        // Overrides FollowFragment, which is an entry point.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_friends, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                // Retry repeats the current request, so a search runs again with the input's
                // present text.
                load();
            }
        });
        searchInput = (EditText) view.findViewById(R.id.search_input);
        if (isSearch()) {
            searchInput.setOnEditorActionListener(this);
        } else {
            searchInput.setVisibility(View.GONE);
            load();
        }
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action, whatever its id, starts a load and is consumed.
        load();
        return true;
    }

    private void load() {
        String action;
        ParamMap params = ParamMap.create();
        if (isSearch()) {
            action = "Profile/SearchUsers";
            // Surrounding spaces are dropped, and an empty input still sends an empty query.
            params.add("query", searchInput.getText().toString().trim());
        } else {
            action = getArguments().getBoolean(ARG_FOLLOWERS) ? "Profile/GetFollowers" : "Profile/GetFollowing";
            params.add("id", getArguments().getInt(ARG_USER_ID));
        }
        // Cleared first, so rows from an earlier query vanish while the next ones load.
        adapter.clear();
        loadUsers(action, params);
    }

    @Override
    public void onItemClick(Profile profile) {
        navigate(ProfileLauncher.forUser(profile));
    }
}
