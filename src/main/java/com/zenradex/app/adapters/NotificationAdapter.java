package com.zenradex.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenradex.app.R;
import com.zenradex.core.models.NotificationItem;
import com.zenradex.core.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification rows with an optional loading footer after the last one.
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int ITEM_LOAD = 1;

    public interface Listener {
        void onUserClick(User user);
        void onItemClick(NotificationItem item);
    }

    private Context context;
    private List<NotificationItem> items = new ArrayList<>();
    private boolean isLoadingVisible;
    private Listener listener;

    public NotificationAdapter(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The id of the last row, or -1 when there are none.
     */
    public int getLastId() {
        return items.isEmpty() ? -1 : items.get(items.size() - 1).getId();
    }

    public void addItems(List<NotificationItem> newItems) {
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void setItems(List<NotificationItem> newItems) {
        items = new ArrayList<>(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void showLoading() {
        if (!isLoadingVisible) {
            isLoadingVisible = true;
            notifyItemInserted(items.size());
        }
    }

    public void hideLoading() {
        if (isLoadingVisible) {
            isLoadingVisible = false;
            notifyItemRemoved(items.size());
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + (isLoadingVisible ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == items.size() ? ITEM_LOAD : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_LOAD)
            return new RecyclerView.ViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.forum_list_footer, parent, false)) {};
        throw new UnsupportedOperationException("J11: notification rows");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < items.size())
            throw new UnsupportedOperationException("J11: notification rows");
    }
}
