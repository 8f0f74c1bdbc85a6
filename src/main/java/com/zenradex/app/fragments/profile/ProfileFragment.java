/*
 * Reads a user id and an optional badge id from the arguments and loads that user's profile,
 * through the user manager for one's own profile or by a direct web request otherwise. The result
 * is bound into the header views. Each answer goes to the registered listeners, which is how tab
 * pages receive the profile; a failed load passes null while keeping any earlier profile. The
 * badge id waits in a field until the badges tab takes it once, and showBadge refills it and sends
 * the loaded profile again so the tab glows the new badge. Follow taps call FollowFragment.follow
 * and then rebind the header.
 */
package com.zenradex.app.fragments.profile;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.discussion.DiscussionFragment;
import com.zenradex.app.fragments.playground.CodesFragment;
import com.zenradex.app.fragments.profile.follow.AddFriendsFragment;
import com.zenradex.app.fragments.profile.follow.FollowFragment;
import com.zenradex.core.ImageManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.Profile;
import com.zenradex.core.models.User;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ProfileResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's profile: a header (avatar, name, level, followers and following, follow button) above
 * tabs with the user's feed, codes, posts and badges. The badges tab (ProfileDependentFragment)
 * registers as a listener and gets the profile, or null when loading fails.
 */
public class ProfileFragment extends AppFragment implements View.OnClickListener {
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_BADGE_ID = "badge_id";
    private static final int[] PAGE_TITLES = {
            R.string.page_title_feed, R.string.profile_codes, R.string.profile_posts, R.string.badges_title};
    /**
     * Index of the badges tab. It must stay equal to the position of badges_title in PAGE_TITLES
     * and to the final branch of Pages.getItem.
     */
    private static final int PAGE_BADGES = 3;

    /**
     * Kept across view rebuilds, so a returning view binds without a new request.
     */
    private Profile profile;
    /**
     * Listeners are notified in the order they were added.
     */
    private List<UserManager.ProfileListener> listeners = new ArrayList<>();
    private int userId;
    private int badgeId;
    /**
     * Set by load and cleared by its answer; a second load in between does nothing.
     */
    private boolean isLoading;

    private AppBarLayout appBar;
    private ViewPager viewPager;
    private ImageView avatar;
    private TextView name;
    private TextView level;
    private Button followers;
    private Button followButton;

    public static ProfileFragment forUser(int userId) {
        // Badge id 0 means no badge is shown.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_profile);
        userId = getArguments().getInt(ARG_USER_ID);
        badgeId = getArguments().getInt(ARG_BADGE_ID);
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

    /** The badge to show, once: 0 when there is none. */
    int takeBadgeId() {
        // Example: after forBadge(7), the first call returns 7 and every later call returns 0.
        int id = badgeId;
        badgeId = 0;
        return id;
    }

    /** Asks for the profile (one request at a time); the header and the listeners get the answer. */
    public void load() {
        if (isLoading)
            return;
        isLoading = true;
        Response.Listener<ProfileResult> listener = new Response.Listener<ProfileResult>() {
            @Override
            public void onResponse(ProfileResult response) {
                // Cleared first, so a later load is possible whatever the answer.
                isLoading = false;
                if (response.isSuccessful())
                    profile = response.getProfile();
                // The answer can come after the view is gone, so the header is only touched while
                // the fragment lives.
                if (isAlive())
                    bindHeader();
                // On failure listeners get null, even though an earlier profile may still be held.
                notifyListeners(response.isSuccessful() ? profile : null);
            }
        };
        // The own profile goes through the user manager, which keeps it.
        if (userId == getApp().getUserManager().getId())
            getApp().getUserManager().updateProfile(listener);
        else
            getApp().getWebService().request(ProfileResult.class, "Profile/GetProfile", ParamMap.create().add("id", userId), listener);
    }

    private void notifyListeners(Profile profile) {
        // Iterates over a copy, so a listener may add or remove itself during the call.
        for (UserManager.ProfileListener listener : new ArrayList<>(listeners))
            listener.onProfileUpdated(profile);
    }

    /** Opens the badges tab with the badge glowing. */
    public void showBadge(int achievementId) {
        badgeId = achievementId;
        // Needs the view, since viewPager is only set in onCreateView.
        viewPager.setCurrentItem(PAGE_BADGES);
        // Without a loaded profile, the pending load delivers the id later; with one, sending it
        // again makes the badges tab take the id now.
        if (profile != null)
            notifyListeners(profile);
    }

    public void collapseHeader() {
        if (appBar != null)
            appBar.setExpanded(false, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        appBar = (AppBarLayout) view.findViewById(R.id.profile_app_bar);
        avatar = (ImageView) view.findViewById(R.id.profile_avatar);
        name = (TextView) view.findViewById(R.id.profile_name);
        level = (TextView) view.findViewById(R.id.profile_level);
        followers = (Button) view.findViewById(R.id.profile_followers);
        followButton = (Button) view.findViewById(R.id.profile_follow_button);
        followers.setOnClickListener(this);
        followButton.setOnClickListener(this);
        view.findViewById(R.id.profile_following).setOnClickListener(this);

        viewPager = (ViewPager) view.findViewById(R.id.profile_pager);
        viewPager.setAdapter(new Pages());
        // Done before the tabs are wired, so they start on the badges tab.
        if (badgeId != 0)
            viewPager.setCurrentItem(PAGE_BADGES);
        ((TabLayout) view.findViewById(R.id.profile_tabs)).setupWithViewPager(viewPager);

        // A view rebuilt after a load, for example on the way back from another screen, reuses the
        // held profile.
        if (profile != null)
            bindHeader();
        else
            load();
        return view;
    }

    private void bindHeader() {
        if (profile == null)
            return;
        name.setText(profile.getName());
        level.setText(getString(R.string.profile_level_format, profile.getLevel()));
        followers.setText(getString(R.string.profile_followers_format, profile.getFollowers()));
        // The placeholder stays unless the profile has an avatar and the fetch returns a bitmap
        // while the fragment lives.
        avatar.setImageResource(R.drawable.no_avatar);
        if (profile.hasAvatar()) {
            getApp().getImageManager().getAvatar(profile.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    if (result != null && isAlive())
                        avatar.setImageBitmap(result);
                }
            });
        }
        // No follow button on one's own profile.
        followButton.setVisibility(profile.getId() == getApp().getUserManager().getId() ? View.GONE : View.VISIBLE);
        followButton.setText(profile.isFollowing() ? R.string.profile_following : R.string.profile_follow);
        // Followed users get the accent tint, the others the darker primary tint.
        int color = ContextCompat.getColor(getContext(), profile.isFollowing() ? R.color.app_accent_color : R.color.app_primary_color_700);
        ViewCompat.setBackgroundTintList(followButton, ColorStateList.valueOf(color));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_followers:
                // The lists use the id from the arguments, the same id the profile was requested
                // with.
                navigate(AddFriendsFragment.forFollowers(userId));
                break;
            case R.id.profile_following:
                navigate(AddFriendsFragment.forFollowing(userId));
                break;
            case R.id.profile_follow_button:
                follow();
                break;
        }
    }

    private void follow() {
        FollowFragment.follow(this, profile, new Runnable() {
            @Override
            public void run() {
                // By now FollowFragment.follow has flipped isFollowing and adjusted the follower
                // count, so rebinding shows both.
                bindHeader();
            }
        });
    }

    /** The tabs: what the feed, codes and discussion screens show for this user, and the badges. */
    private class Pages extends FragmentPagerAdapter {
        Pages() {
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 map to feed, codes and discussion; any other position, here only 3,
            // gives badges.
            Fragment fragment = position == 0 ? new FeedFragment()
                    : position == 1 ? new CodesFragment()
                    : position == 2 ? new DiscussionFragment()
                    : new BadgesFragment();
            // The three screens read the same key.
            fragment.setArguments(new BundleBuilder().putInt(FeedFragment.ARG_PROFILE_ID, userId).toBundle());
            return fragment;
        }

        @Override
        public int getCount() {
            return PAGE_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(PAGE_TITLES[position]);
        }
    }
}
