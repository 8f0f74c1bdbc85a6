/*
 * Shows an activity feed in a RecyclerView: either the current user's home feed with their profile
 * card on top, or one profile's feed when a profile id argument is given. Pages of 20 older items
 * come from "Profile/GetFeed" through loadMore, which the infinite-scrolling base, the retry
 * button and swipe-to-refresh (by way of invalidate) all reach, and loadingId makes answers to
 * superseded requests drop out. A FeedRefresher posted on the RecyclerView polls every 30 s for
 * items newer than the first one, puts them at the top and raises a "new items" banner. The
 * adapter is kept from onCreate, so items outlive the view, and onDestroyView saves the banner and
 * polling state for the next onCreateView. Item, vote and user taps come back through
 * FeedAdapter.Listener and navigate or vote optimistically.
 */
package com.zenradex.app.fragments.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.adapters.FeedAdapter;
import com.zenradex.app.dialogs.CoursePreviewDialog;
import com.zenradex.app.dialogs.ProfilePreviewDialog;
import com.zenradex.app.fragments.InfiniteScrollingFragment;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.fragments.discussion.DiscussionThreadFragment;
import com.zenradex.app.fragments.profile.follow.AddFriendsFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.app.views.RecyclerViewHeader;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.FeedItem;
import com.zenradex.core.models.IUserItem;
import com.zenradex.core.models.Profile;
import com.zenradex.core.models.User;
import com.zenradex.core.models.Votable;
import com.zenradex.core.web.FeedResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import java.util.List;

public class FeedFragment extends InfiniteScrollingFragment implements FeedAdapter.Listener {

    /**
     * Argument key; a missing value, or one of 0 or less, leaves profileId null, which selects the
     * current user's feed.
     */
    public static final String ARG_PROFILE_ID = "profile_id";

    /**
     * Page size sent as "count" both for older pages and for polls.
     */
    private static final int LOAD_COUNT = 20;
    /**
     * Milliseconds between polls for newer items.
     */
    private static final int FEED_REFRESH_TIMEOUT = 30000;

    private FeedAdapter adapter;
    /**
     * Made once in onCreate so the same Runnable can be removed with removeCallbacks and posted
     * again.
     */
    private FeedRefresher refresher;

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private LoadingView loadingView;
    private View noActivityView;
    private View newItemsView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * True from a page request until that request's own answer arrives; loadMore returns early
     * while it is set.
     */
    private boolean isLoading;
    /**
     * Counts page requests, so that a page answered after invalidate() is dropped.
     */
    private int loadingId;
    /**
     * Set when a page comes back empty; blocks further loadMore calls until invalidate clears it.
     */
    private boolean hasReachedEnd;
    /**
     * Set in onDestroyView so that the next onCreateView polls at once instead of waiting the full
     * timeout.
     */
    private boolean isRefreshQueued;
    /**
     * Banner state carried across view destruction; a poll that answers while the view is gone
     * also sets it.
     */
    private boolean newItemsVisible;

    private Snackbar currentSnackbar;

    /**
     * Null for the current user's feed; then the profile card is shown and the null id is sent as
     * "profileId".
     */
    private Integer profileId;
    private List<FeedItem> pendingItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here rather than in onCreateView so the loaded items survive the view and are
        // reattached to each new RecyclerView.
        adapter = new FeedAdapter(getContext(), getApp().getImageManager());
        adapter.setListener(this);

        if (getArguments() != null) {
            int profileIdInt = getArguments().getInt(ARG_PROFILE_ID, 0);
            if (profileIdInt > 0)
                profileId = profileIdInt;
        }

        refresher = new FeedRefresher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        noActivityView = rootView.findViewById(R.id.no_activity);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                invalidate();
            }
        });
        refreshLayout.setColorSchemeResources(
                R.color.app_primary_color_700,
                R.color.app_primary_color,
                R.color.app_accent_color,
                R.color.app_accent_color_700);
        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadMore(false);
            }
        });

        RecyclerViewHeader header = (RecyclerViewHeader) rootView.findViewById(R.id.recycler_view_header);
        header.attachTo(recyclerView);
        // Items already present mean the view is being rebuilt, so the layout animation is dropped
        // to avoid animating existing rows again.
        if(adapter.getCount() > 0)
            recyclerView.setLayoutAnimation(null);

        // Without a profile id the current user's card is filled in; another profile's feed gets
        // its own empty-state title and no message or add-friends button.
        if (profileId == null) {
            inflateProfile(rootView);
        } else {
            ((TextView) rootView.findViewById(R.id.no_activity_title)).setText(R.string.no_activity_profile_title);
            rootView.findViewById(R.id.no_activity_message).setVisibility(View.GONE);
            rootView.findViewById(R.id.no_activity_button).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.no_activity_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(new AddFriendsFragment());
            }
        });

        newItemsView = rootView.findViewById(R.id.feed_new_items);
        newItemsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newItemsView.setVisibility(View.GONE);
                scrollToTop();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Within 100 px of the top the new items are already in sight, so the banner is
                // taken down.
                if (recyclerView.computeVerticalScrollOffset() < 100 && newItemsView.getVisibility() == View.VISIBLE)
                    newItemsView.setVisibility(View.GONE);
            }
        });

        // Restore the state saved in onDestroyView: show the banner again if it was up; poll at
        // once if a poll was queued, or else start the 30 s timer.
        if (newItemsVisible)
            notifyNewItems();
        if (isRefreshQueued)
            refresher.run();
        else
            recyclerView.postDelayed(refresher, FEED_REFRESH_TIMEOUT);

        syncNoActivity();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Saved for the next onCreateView; from here on onCreateView polls at once.
        newItemsVisible = newItemsView.getVisibility() == View.VISIBLE;
        isRefreshQueued = true;

        // The pending poll is removed so it doesn't run against a destroyed view, and listeners
        // are cleared so they don't call back into it.
        recyclerView.removeCallbacks(refresher);
        refreshLayout.setOnRefreshListener(null);
        loadingView.setOnRetryListener(null);
    }

    /**
     * Fills the current user's profile card from the user manager's profile and shows it; the
     * placeholder avatar stays unless the image manager returns a non-null bitmap. Both the card
     * and its button open the current user's profile.
     */
    void inflateProfile(View rootView) {
        final View itemView = rootView.findViewById(R.id.profile_card);
        final ImageView avatar = (ImageView) itemView.findViewById(R.id.profile_avatar);
        final TextView name = (TextView) itemView.findViewById(R.id.profile_name);
        final TextView level = (TextView) itemView.findViewById(R.id.profile_level);
        final TextView codes = (TextView) itemView.findViewById(R.id.profile_codes);
        final TextView posts = (TextView) itemView.findViewById(R.id.profile_posts);
        final TextView skills = (TextView) itemView.findViewById(R.id.profile_skills);
        Profile profile = getApp().getUserManager().getProfile();

        avatar.setImageResource(R.drawable.no_avatar);
        if (profile.hasAvatar()) {
            getApp().getImageManager().getAvatar(profile.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    if (result != null)
                        avatar.setImageBitmap(result);
                }
            });
        }

        name.setText(profile.getName());
        level.setText(getString(R.string.profile_level_format, profile.getLevel()));
        codes.setText(Integer.toString(profile.getCodes()));
        posts.setText(Integer.toString(profile.getPosts()));
        skills.setText(Integer.toString(profile.getSkills().size()));

        itemView.setVisibility(View.VISIBLE);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(ProfileLauncher.forUser());
            }
        });
        itemView.findViewById(R.id.open_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(ProfileLauncher.forUser());
            }
        });
    }

    @Override
    protected void onDestroyViewAfterAnimation() {
        super.onDestroyViewAfterAnimation();

        // The adapter outlives the view, so it is detached here to drop its link to the old
        // RecyclerView; the null check keeps a second call harmless.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    protected void loadMore() {
        loadMore(false);
    }

    /**
     * Requests the next page of older items. A swipe refresh passes true, which only changes the
     * loading view mode used when the list is empty; with items present a loading row is shown in
     * the list instead.
     */
    private void loadMore(boolean swipe) {
        if (isLoading || hasReachedEnd)
            return;
        isLoading = true;
        // Example: request 3 is in flight when invalidate starts request 4; the answer to 3 then
        // sees 3 != 4 and is ignored, and isLoading stays true until 4 answers.
        final int requestId = ++loadingId;
        syncNoActivity();

        Integer fromId = null;
        Integer toId = null;
        // Paging is by id: fromId is the last shown item's id, and toId stays null, so only older
        // items are asked for.
        int count = adapter.getCount();
        if (count > 0) {
            fromId = adapter.getItem(count - 1).getId();
            adapter.showLoading();
        } else {
            loadingView.setMode(swipe ? 0 : 1);
        }
        getApp().getWebService().request(FeedResult.class, "Profile/GetFeed",
                ParamMap.create()
                        .add("profileId", profileId)
                        .add("count", LOAD_COUNT)
                        .add("fromId", fromId)
                        .add("toId", toId),
                new Response.Listener<FeedResult>() {
                    @Override
                    public void onResponse(FeedResult response) {
                        // A stale answer returns before touching isLoading, which belongs to the
                        // newer request.
                        if (requestId != loadingId)
                            return;
                        isLoading = false;
                        // isLoading is cleared before this check, so an answer arriving after the
                        // fragment is gone still lets later loads start.
                        if(!isAlive())
                            return;

                        if (response.isSuccessful()) {
                            adapter.addItems(response.getFeed());
                            refreshLayout.setEnabled(true);
                            loadingView.setMode(0);
                            // An empty page marks the end, so the scroll base stops asking for
                            // more.
                            hasReachedEnd = response.getFeed().size() == 0;
                        } else {
                            // With items on screen a failure only shows a snackbar; on an empty
                            // list the full-screen loading view takes over, and its retry listener
                            // calls loadMore(false).
                            if (adapter.getCount() > 0) {
                                showNoConnectionSnack();
                                loadingView.setMode(0);
                            } else {
                                loadingView.setMode(2);
                            }
                        }
                        // Run on success and failure alike, so the loading row and the swipe
                        // spinner never stay up after an answer.
                        adapter.hideLoading();
                        refreshLayout.setRefreshing(false);
                        syncNoActivity();
                    }
                });
    }

    /**
     * Copies the feed item's user id, name and avatar flag onto obj when it is an IUserItem, and
     * returns the same object, so the opened screen has author data.
     */
    private <T> T prepareItem(FeedItem item, T obj) {
        if (obj instanceof IUserItem) {
            IUserItem user = (IUserItem) obj;
            user.setUserId(item.getUser().getId());
            user.setUserName(item.getUser().getName());
            user.setHasAvatar(item.getUser().hasAvatar());
        }
        return obj;
    }

    /**
     * Types not listed here do nothing on tap.
     */
    @Override
    public void onItemClick(FeedItem item) {
        switch (item.getType()) {
            case FeedAdapter.TYPE_POSTED_QUESTION:
                navigate(DiscussionThreadFragment.create(prepareItem(item, item.getPost()), true));
                break;
            case FeedAdapter.TYPE_POSTED_ANSWER:
                // An answer opens the thread of its parent question, by id only.
                navigate(DiscussionThreadFragment.create(item.getPost().getParentId()));
                break;
            case FeedAdapter.TYPE_POSTED_CODE:
                navigate(CodeManager.createFragment(item.getCode().getPublicId(), item.getCode().getLanguage()));
                break;
            case FeedAdapter.TYPE_COURSE_STARTED:
            case FeedAdapter.TYPE_COURSE_COMPLETED:
                CoursePreviewDialog.forCourse(item.getCourse().getId()).show(getChildFragmentManager());
                break;
            case FeedAdapter.TYPE_ACHIEVEMENT_UNLOCKED:
                // Inside a ProfileFragment the badge is shown in place; elsewhere the item user's
                // profile is opened at that badge.
                if (getParentFragment() instanceof ProfileFragment) {
                    ((ProfileFragment) getParentFragment()).showBadge(item.getAchievement().getId());
                } else {
                    navigate(ProfileFragment.forBadge(item.getUser(), item.getAchievement().getId()));
                }
                break;
            case FeedAdapter.TYPE_STARTED_CHALLENGE:
            case FeedAdapter.TYPE_COMPLETED_CHALLENGE:
                onUserClick(item, item.getUser());
                break;
        }
    }

    @Override
    public void onVoteClick(final FeedItem item, final int vote) {
        // Optimistic vote: the total moves by the difference between votes. On failure the same
        // difference is taken back.
        final int originalVote = item.getVote();
        item.setVote(vote);
        // Example: changing a vote of 1 to -1 on 10 votes gives 10 + (-1) - 1 = 8; a failure then
        // gives back 8 + 1 - (-1) = 10.
        item.setVotes(item.getVotes() + vote - originalVote);
        adapter.notifyItemChanged(adapter.adapterIndexOf(item), "vote");

        // Feed-level vote by default; post, comment and code items vote on the underlying object
        // with its own id and endpoint, and that object's vote fields are kept equal to the
        // item's.
        int id = item.getId();
        String request = "Profile/VoteFeed";
        final Votable votable;
        switch (item.getType()) {
            case FeedAdapter.TYPE_POSTED_QUESTION:
            case FeedAdapter.TYPE_POSTED_ANSWER:
                id = item.getPost().getId();
                votable = item.getPost();
                request = "Discussion/VotePost";
                break;
            case FeedAdapter.TYPE_POSTED_COMMENT:
            case FeedAdapter.TYPE_POSTED_COMMENT_REPLY:
                id = item.getComment().getId();
                votable = item.getComment();
                request = "Discussion/VoteLessonComment";
                break;
            case FeedAdapter.TYPE_POSTED_CODE:
                id = item.getCode().getId();
                votable = item.getCode();
                request = "Playground/VoteCode";
                break;
            default:
                votable = null;
                break;
        }

        if (votable != null) {
            votable.setVote(item.getVote());
            votable.setVotes(item.getVotes());
        }

        getApp().getWebService().request(ServiceResult.class, request,
                ParamMap.create()
                        .add("id", id)
                        .add("vote", vote),
                new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                        // On success nothing more happens; the optimistic state stays.
                        if (!response.isSuccessful()) {
                            item.setVote(originalVote);
                            item.setVotes(item.getVotes() + originalVote - vote);
                            if (votable != null) {
                                votable.setVote(item.getVote());
                                votable.setVotes(item.getVotes());
                            }
                            adapter.notifyItemChanged(adapter.adapterIndexOf(item), "vote");
                            showNoConnectionSnack();
                        }
                    }
                });
    }

    @Override
    public void onUserClick(FeedItem item, User user) {
        // For a completed challenge, tapping anyone other than the current user opens a challenge preview for
        // the item's course. Otherwise open the user's profile, unless this feed already shows
        // that profile.
        if (item.getType() == FeedAdapter.TYPE_COMPLETED_CHALLENGE && user.getId() != getApp().getUserManager().getId()) {
            ProfilePreviewDialog.forChallenge(user, item.getCourse().getId()).show(getChildFragmentManager());
        }
        else if (profileId == null || profileId != user.getId())
            navigate(ProfileLauncher.forUser(user));
    }

    /**
     * Keeps to one snackbar at a time and shows none when the fragment has no view.
     */
    private void showNoConnectionSnack() {
        if (currentSnackbar != null && currentSnackbar.isShownOrQueued())
            return;

        View view = getView();
        if (view != null) {
            currentSnackbar = Snackbar.make(view, R.string.snackbar_no_connection, Snackbar.LENGTH_SHORT);
            currentSnackbar.show();
        }
    }

    /**
     * Reached from swipe-to-refresh; clears the list and the end flag and loads the first page
     * again.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        adapter.reset();
        hasReachedEnd = false;
        // A page still on its way belongs to the old list: the new request's id drops it.
        isLoading = false;
        // loadMore(true) bumps loadingId, which is what makes a page still in flight drop out.
        loadMore(true);
    }

    /**
     * Slides the banner down from -100 px while fading it in over 300 ms; when it is already
     * visible nothing happens, so repeated polls don't restart the animation.
     */
    private void notifyNewItems() {
        if (newItemsView.getVisibility() != View.VISIBLE) {
            newItemsView.setVisibility(View.VISIBLE);
            newItemsView.setAlpha(0);
            newItemsView.setTranslationY(-100);
            ViewCompat.animate(newItemsView)
                    .translationY(0)
                    .alpha(1)
                    .setDuration(300)
                    .start();
        }
    }

    private void syncNoActivity() {
        // The empty-state view shows only when no request is pending and the adapter holds no
        // items.
        noActivityView.setVisibility((!isLoading && adapter.getCount() == 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches items newer than the first one shown and inserts them at the top. It re-arms while
     * the view exists; an empty list has nothing to fetch from, and only re-arms.
     */
    private class FeedRefresher implements Runnable {

        @Override
        public void run() {
            if (adapter.getCount() == 0) {
                recyclerView.postDelayed(refresher, FEED_REFRESH_TIMEOUT);
                return;
            }

            // Only toId, the newest shown id, bounds this request; no fromId is sent.
            int toId = adapter.getItem(0).getId();
            getApp().getWebService().request(FeedResult.class, "Profile/GetFeed",
                    ParamMap.create()
                            .add("profileId", profileId)
                            .add("count", LOAD_COUNT)
                            .add("toId", toId),
                    new Response.Listener<FeedResult>() {
                        @Override
                        public void onResponse(FeedResult response) {
                            if (response.isSuccessful() && response.getFeed().size() > 0) {
                                // New items are inserted at index 0, above the ones already shown.
                                adapter.addItems(0, response.getFeed());
                                pendingItems = null;
                                if (profileId == null && layoutManager.findFirstVisibleItemPosition() < 3) {
                                }

                                // When the view is gone the banner state is saved instead, so
                                // onCreateView shows it.
                                if(isAlive()) {
                                    notifyNewItems();
                                } else {
                                    newItemsVisible = true;
                                }
                            }
                            // Polling re-arms only while alive; otherwise onCreateView restarts it
                            // through isRefreshQueued.
                            if (isAlive())
                                recyclerView.postDelayed(refresher, FEED_REFRESH_TIMEOUT);
                        }
                    });
        }
    }

}
