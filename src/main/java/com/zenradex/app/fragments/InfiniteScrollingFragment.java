/*
 * Base for list screens that fetch more items as the user nears the end of the RecyclerView with
 * id recycler_view. checkLoad compares the last visible position with the item count and calls the
 * subclass's loadMore. It runs after view creation for top-level or visible child fragments, when
 * the fragment becomes visible, and on each downward scroll. Because of this, loadMore can be
 * called many times while the list stays near its end.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenradex.app.R;

public abstract class InfiniteScrollingFragment extends AppFragment {

    private RecyclerView recyclerView;
    private ScrollListener scrollListener;
    private LinearLayoutManager linearlayoutManager;
    private boolean visibleInParent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scrollListener = new ScrollListener();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view);
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            linearlayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        }
        recyclerView.addOnScrollListener(scrollListener);
        // A child fragment held by a parent waits for setUserVisibleHint(true) instead.
        if (getParentFragment() == null || visibleInParent)
            checkLoad();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleInParent = isVisibleToUser;
        if (visibleInParent && recyclerView != null)
            checkLoad();
    }

    /**
     * A load is triggered once the last visible item is within five of the end.
     */
    protected int getLoadTriggerItem() {
        return -5;
    }

    protected void checkLoad() {
        int totalItemCount = linearlayoutManager.getItemCount();
        int lastVisibleItem = linearlayoutManager.findLastVisibleItemPosition();

        // With 20 items, -5 + 20 = 15, so a load starts once position 15 or later is visible.
        if (getLoadTriggerItem() + totalItemCount <= lastVisibleItem) {
            loadMore();
        }
    }

    protected abstract void loadMore();

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (dy > 0)
                checkLoad();
        }
    }
}
