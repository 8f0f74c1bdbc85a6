/*
 * Provides paged loading for discussion lists. Subclasses supply the adapter, the request in
 * loadItems and optional hooks, while this class decides when pages are fetched and how the
 * loading, error and empty states are shown. loadMore is the single way to fetch. Scrolling near
 * the end, retry, pull-to-refresh, reload and view creation all call it; it allows one request at
 * a time and asks for the page starting at the adapter's real item count. A loading id ties each
 * response to the request that sent it, so invalidate can drop results still in flight, and a
 * response that arrives while the fragment is not alive makes the next onViewCreated start the
 * load again.
 */
package com.zenradex.app.fragments.discussion;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.DiscussionAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.web.SearchDiscussionResult;

public abstract class DiscussionFragmentBase extends AppFragment {

    protected static final int LOAD_COUNT = 20;
    public static final String ARG_BACKSTACK_AWARE = "backstack_aware";
    public static final String ARG_INITIAL_QUERY = "initial_query";

    public static final String ENTRY_DISCUSSION = "discussion";
    public static final String ENTRY_DISCUSSION_THREAD = "discussion_thread";

    protected RecyclerView recyclerView;
    protected LoadingView loadingView;
    protected SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set when a successful page held fewer than LOAD_COUNT posts; invalidate clears it.
     */
    private boolean hasReachedEnd;
    private boolean isLoading;
    private boolean isLoadCancelled;
    /**
     * Increased by each loadMore and each invalidate. A response whose id is no longer current is
     * ignored.
     */
    private int loadingId = 1;

    Snackbar currentSnackbar;

    protected abstract DiscussionAdapter getAdapter();

    protected boolean isLoading() {
        return isLoading;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = (LoadingView) view.findViewById(R.id.loading_view);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(getAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                DiscussionFragmentBase.this.onScroll(recyclerView, dx, dy);

                if (dy > 0) {
                    // Example: 20 items with the last visible at position 15 gives 20 <= 20, so
                    // the next page is requested. Scrolling up (dy <= 0) never triggers a load.
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Prefetches once the last visible item is within 5 of the end.
                    if (totalItemCount <= lastVisibleItem + 5) {
                        loadMore(false);
                    }
                }
            }
        });

        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadMore(false);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.forum_refresh_layout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.app_primary_color_700,
                    R.color.app_primary_color, R.color.app_accent_color, R.color.app_accent_color_700);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload(true);
                }
            });
        }

        // A request may still be in flight from before the view was recreated; with an empty list
        // the full-screen loading view is shown again.
        if (isLoading && getAdapter().getRealCount() == 0)
            loadingView.setMode(1);
        // Also restarts a load whose response arrived while the fragment was not alive.
        if (shouldLoad() || isLoadCancelled) {
            isLoadCancelled = false;
            loadMore(false);
        }
        getAdapter().setUserId(getApp().getUserManager().getId());
    }

    @Override
    protected void onDestroyViewAfterAnimation() {
        super.onDestroyViewAfterAnimation();
        if (recyclerView != null) {
            // The adapter lives in the fragment longer than the view, so it is detached from the
            // old RecyclerView when the view goes away.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    protected boolean shouldLoad() {
        return getAdapter().getRealCount() == 0;
    }

    protected void reload(boolean swipe) {
        invalidate();
        loadMore(swipe);
    }

    protected void onScroll(RecyclerView recyclerView, int dx, int dy) {}

    protected void syncNoPosts() {}

    protected void loadMore(boolean swipe) {
        // Only one request at a time. Repeated scroll callbacks during a load do nothing.
        if (isLoading) {
            return;
        }

        // With no further pages, this only clears any spinners and refreshes the empty state.
        if (hasReachedEnd) {
            hideAllLoadings(true);
            syncNoPosts();
            return;
        }

        isLoading = true;
        final int currentLoadingId = ++loadingId;
        final DiscussionAdapter adapter = getAdapter();
        // The real count, which leaves out rows such as a divider, is the index of the next page,
        // and the response later reports it as the page's index.
        final int preservedCount = adapter.getRealCount();

        // Pull-to-refresh already shows its own spinner. Otherwise the adapter's loading row is
        // used when posts exist, and the full loading view when the list is empty.
        if (!swipe) {
            if (preservedCount > 0)
                adapter.showLoading();
            else
                loadingView.setMode(1);
        }

        syncNoPosts();

        loadItems(preservedCount, new Response.Listener<SearchDiscussionResult>() {
            @Override
            public void onResponse(SearchDiscussionResult response) {
                // Ignore responses of loads that were invalidated in the meantime
                if (currentLoadingId != loadingId) {
                   return;
                }
                // isLoading is cleared only after the staleness check, because invalidate has
                // already cleared it for a dropped request.
                isLoading = false;

                if (!isAlive()) {
                    adapter.hideLoading();
                    isLoadCancelled = true;
                    return;
                }

                if (response.isSuccessful()) {
                    adapter.addAll(response.getPosts());
                    // Example: 20 posts leave paging open, while 7 posts end it.
                    hasReachedEnd = response.getPosts().size() < LOAD_COUNT;
                    loadSuccess(preservedCount, response.getPosts().size());
                } else if (adapter.getItemCount() > 0) {
                    showNoConnectionSnack();
                }
                hideAllLoadings(response.isSuccessful());
                syncNoPosts();
            }
        });
    }

    protected abstract void loadItems(int index, Response.Listener<SearchDiscussionResult> listener);

    protected void loadSuccess(int index, int postsCount) {

    }

    private void hideAllLoadings(boolean successfulResult) {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
        getAdapter().hideLoading();
        // Mode 2 is used only when the request failed and the list is empty; otherwise the loading
        // view goes to mode 0.
        loadingView.setMode(successfulResult || getAdapter().getRealCount() > 0
                ? 0 : 2);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Clears paging state and advances loadingId, so any request in flight is ignored and the
        // next loadMore can start at once from index 0.
        hasReachedEnd = false;
        isLoading = false;
        loadingView.setMode(0);
        getAdapter().hideLoading();
        loadingId++;
        getAdapter().reset();
    }

    protected void showSignInToPostDialog() {
        MessageDialog.create(getContext(), R.string.quiz_login_hint_title, R.string.forum_not_signed_in,
                R.string.action_login, R.string.action_not_now, new MessageDialog.Listener() {
            @Override
            public void onResult(int result) {
                // Only the positive button opens the login page; dismissing does nothing.
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    navigate(LoginFragment.createBackStackAware());
                }
            }
        }).show(getChildFragmentManager());
    }

    protected void showNoConnectionSnack() {
        // Does not stack snackbars while one is already shown or queued.
        if (currentSnackbar != null && currentSnackbar.isShownOrQueued()) return;
        View view = getView();
        if (view != null) {
            currentSnackbar = Snackbar.make(view, R.string.snackbar_no_connection, Snackbar.LENGTH_SHORT);
            currentSnackbar.show();
        }
    }
}
