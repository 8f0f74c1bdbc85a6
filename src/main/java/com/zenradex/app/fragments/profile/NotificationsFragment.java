/*
 * Shows the notification feed as an endlessly scrolling list with pull-to-refresh. Rows come first
 * from items the notification manager already holds: all of them when the adapter is empty,
 * otherwise only those after the adapter's last id. Only when none are left does it ask the
 * manager to load more over the network, and isLoading keeps that to one request at a time. The
 * loading view's mode and the adapter's row count together decide whether the empty view shows.
 * Tapping a row marks it clicked and navigates according to its type code.
 */
package com.zenradex.app.fragments.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.adapters.NotificationAdapter;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.InfiniteScrollingFragment;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.fragments.challenge.ResultFragment;
import com.zenradex.app.fragments.discussion.DiscussionThreadFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.NotificationManager;
import com.zenradex.core.models.NotificationItem;
import com.zenradex.core.models.User;

import java.util.List;

public class NotificationsFragment extends InfiniteScrollingFragment implements NotificationAdapter.Listener {

    /**
     * True from the start of a manager request until its response arrives. While it is set, a
     * loadMore call that finds no held items returns at once.
     */
    private boolean isLoading;
    private RecyclerView recyclerView;
    private LoadingView loadingView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NotificationAdapter adapter;
    private View emptyView;
    private LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_notifications);
        setHasOptionsMenu(true);
        adapter = new NotificationAdapter(getContext());
        adapter.setListener(this);
        // Both resets run once per fragment creation, before any loadMore call.
        getApp().getNotificationManager().reset();
        getApp().getNotificationManager().resetCount();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        emptyView = rootView.findViewById(R.id.empty_view);

        loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadMore(false);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        // Pull-to-refresh is wired up only when the layout contains the refresh layout.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.app_primary_color_700, R.color.app_primary_color, R.color.app_accent_color, R.color.app_accent_color_700);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The manager is reset before loading, and a swipe response replaces the rows
                    // instead of appending to them.
                    getApp().getNotificationManager().reset();
                    loadMore(true);
                }
            });
        }

        return rootView;
    }

    @Override
    public AppFragment.Entry getEntry(Fragment currentFragment) {
        // This page is always entered without animations, whatever fragment is current.
        return AppFragment.Entry.withNoAnimations();
    }

    @Override
    protected void loadMore() {
        // Scrolling near the end always takes the non-swipe path.
        loadMore(false);
    }

    private void loadMore(final boolean swipe) {
        List<NotificationItem> notificationItems;
        // An adapter last id of -1 takes the manager's full list; otherwise only items after that
        // id are taken, so rows already shown are not added again.
        if (adapter.getLastId() == -1)
            notificationItems = getApp().getNotificationManager().getItems();
        else
            notificationItems = getApp().getNotificationManager().getAfter(adapter.getLastId());

        // Items the manager already holds are appended with no request and without touching
        // isLoading or the loading view.
        if (notificationItems.size() > 0) {
            adapter.addItems(notificationItems);
        } else {
            // A second call while a request is in flight drops out here, so responses cannot
            // overlap.
            if (isLoading) return;
            isLoading = true;
            // With rows already shown, a non-swipe load adds a loading row to the adapter and sets
            // mode 0. With no rows, a non-swipe load sets mode 1. A swipe changes neither, since
            // the refresh layout shows its own indicator.
            if (adapter.getItemCount() > 0) {
                if (!swipe)
                    adapter.showLoading();

                loadingView.setMode(0);
            } else if (!swipe) {
                loadingView.setMode(1);
            }
            // With no rows, mode 1 makes syncEmpty hide the empty view while the first page loads.
            if (!swipe)
                syncEmpty();

            getApp().getNotificationManager().loadMore(new NotificationManager.RequestListener() {
                @Override
                public void onResponse(List<NotificationItem> notificationItems) {
                    // These steps run for success and failure alike, so the flag, the loading row
                    // and the refresh indicator are always cleared.
                    isLoading = false;

                    adapter.hideLoading();
                    loadingView.setMode(0);
                    swipeRefreshLayout.setRefreshing(false);

                    // A null list is a failed load; an empty list is a successful load with
                    // nothing new.
                    if (notificationItems != null) {
                        // Only on the first page, when no rows were shown yet or the list is
                        // refreshed, is the newest item's id passed to markSeenFrom.
                        if ((swipe || adapter.getItemCount() == 0) && notificationItems.size() > 0) {
                            getApp().getNotificationManager().markSeenFrom(notificationItems.get(0).getId());
                        }
                        // For example, a refresh that returns 20 items replaces every shown row,
                        // while a scroll load appends its 20 after the existing ones.
                        if (swipe)
                            adapter.setItems(notificationItems);
                        else
                            adapter.addItems(notificationItems);
                    } else {
                        // A failed swipe clears the rows, as the manager was reset. A failure
                        // with no rows shows the error state, whose retry calls loadMore(false).
                        if (swipe)
                            adapter.clear();
                        if (adapter.getItemCount() == 0)
                            loadingView.setMode(2);
                    }
                    // After a successful but empty first page the mode is 0 with no rows, so the
                    // empty view shows. After a failure with no rows the mode is 2, which hides
                    // it.
                    syncEmpty();
                }
            });
        }
    }

    @Override
    public void onUserClick(User user) {
        navigate(ProfileLauncher.forUser(user));
    }

    @Override
    public void onItemClick(NotificationItem item) {
        // An item is marked clicked only once; later taps go straight to navigation.
        if (!item.isClicked()) {
            getApp().getNotificationManager().markClicked(item);
        }
        // The type code picks the destination. A type not listed here only marks the item clicked.
        switch (item.getType()) {
            case 2:
                navigate(ProfileFragment.forBadge(item.getUser(), item.getAchievement().getId()));
                break;
            case 5:
                navigate(ProfileLauncher.forUser(item.getActionUser().getId()));
                break;
            // Discussion post notifications
            case 201:
            case 202:
            case 205:
                int postId = item.getPost().getParentId();
                // A parent id of 0 opens the thread from the post object itself; any other value
                // opens the thread by that parent id.
                if (postId == 0) {
                    navigate(DiscussionThreadFragment.create(item.getPost(), true));
                } else {
                    navigate(DiscussionThreadFragment.create(postId));
                }
                break;
            case 302:
                navigate(CodeManager.createFragment(item.getCode().getId(), item.getCode().getLanguage()));
                break;
            // Contest notifications
            case 401:
            case 402:
                navigate(ResultFragment.forNotifications(item.getContest().getId()));
                break;
        }
    }

    /**
     * The empty view shows only when the loading view is in mode 0 and the adapter has no rows, so
     * it never overlaps the loading or error states.
     */
    private void syncEmpty() {
        emptyView.setVisibility(loadingView.getMode() == 0 && adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.notifications_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_mark_read:
                // The manager marks every item clicked, and notifyDataSetChanged then rebinds all
                // visible rows.
                getApp().getNotificationManager().markAllClicked();
                adapter.notifyDataSetChanged();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
