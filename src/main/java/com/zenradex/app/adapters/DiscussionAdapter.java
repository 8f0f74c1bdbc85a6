package com.zenradex.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.R;
import com.zenradex.core.models.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts followed by at most one footer: loading, or the end of the list. Item rows take their view
 * type from getViewType; the footers use types of their own.
 */
public abstract class DiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int ITEM_END = 0x62;
    private static final int ITEM_LOAD = 0x63;

    public interface Listener {
        void onClick(Post post);
        void onUserClick(Post item);
        void onSaveApply(Post item);
        void onSaveCancel(Post item);
        void onMoreClick(View view, Post post);
        void onVoteClick(Post item, int vote);
        void onTagClick(String tag);
        void onFollowClick(Post post);
    }

    protected Context context;
    protected int userId;
    protected boolean isPreview;
    private Listener listener;
    private List<Post> posts = new ArrayList<>();
    private boolean isLoadingVisible;
    private boolean reachedEnd;

    public DiscussionAdapter(Context context, int userId, boolean isPreview) {
        this.context = context;
        this.userId = userId;
        this.isPreview = isPreview;
    }

    protected abstract int getPostLayoutRes(int viewType);

    protected abstract int getViewType(int position);

    protected abstract int getTagLayoutRes();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getRealCount() {
        return posts.size();
    }

    protected Post get(int position) {
        return posts.get(position);
    }

    public void addAll(List<Post> items) {
        int start = posts.size();
        posts.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public void reset() {
        posts.clear();
        isLoadingVisible = false;
        reachedEnd = false;
        notifyDataSetChanged();
    }

    public void showLoading() {
        if (!isLoadingVisible) {
            setReachedEnd(false);
            isLoadingVisible = true;
            notifyItemInserted(posts.size());
        }
    }

    public void hideLoading() {
        if (isLoadingVisible) {
            isLoadingVisible = false;
            notifyItemRemoved(posts.size());
        }
    }

    public void setReachedEnd(boolean reachedEnd) {
        if (this.reachedEnd != reachedEnd) {
            this.reachedEnd = reachedEnd;
            if (reachedEnd) {
                hideLoading();
                notifyItemInserted(posts.size());
            } else {
                notifyItemRemoved(posts.size());
            }
        }
    }

    @Override
    public int getItemCount() {
        return posts.size() + (isLoadingVisible || reachedEnd ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < posts.size())
            return getViewType(position);
        return isLoadingVisible ? ITEM_LOAD : ITEM_END;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_LOAD || viewType == ITEM_END) {
            int layout = viewType == ITEM_LOAD ? R.layout.forum_list_footer : R.layout.view_fab_placeholder;
            return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {};
        }
        throw new UnsupportedOperationException("J17: post rows");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footers and rows made by subclasses (such as a divider) have nothing to bind here.
        if (position < posts.size() && getViewType(position) == 0)
            throw new UnsupportedOperationException("J17: post rows");
    }
}
