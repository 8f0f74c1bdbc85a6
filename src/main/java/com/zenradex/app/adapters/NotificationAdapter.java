/*
 * Shows notifications in a RecyclerView, with a loading footer row added after them while more are
 * being fetched. addItems appends a page, setItems replaces the list and clear empties it.
 * getLastId gives the id of the last loaded notification. showLoading and hideLoading toggle the
 * footer at the position just past the last notification. Each row puts the actor's name in bold,
 * is highlighted until clicked, and fetches its avatar asynchronously from the ImageManager.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.NotificationItem;
import com.zenradex.core.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification rows with an optional loading footer after the last one.
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type of the footer; notification rows use 0.
     */
    private static final int ITEM_LOAD = 1;

    public interface Listener {
        void onUserClick(User user);
        void onItemClick(NotificationItem item);
    }

    private Context context;
    private List<NotificationItem> items = new ArrayList<>();
    /**
     * Whether the footer counts as a row; when shown it is always at index items.size().
     */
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
        // New rows begin at the old size, before the footer, so a visible footer is pushed down
        // after them.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void setItems(List<NotificationItem> newItems) {
        // Copied, so later addItems and clear calls change the adapter's own list and not the
        // caller's.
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
            // The footer's position is items.size(), one past the last notification; the flag
            // check keeps a repeated call from announcing it twice.
            notifyItemInserted(items.size());
        }
    }

    public void hideLoading() {
        if (isLoadingVisible) {
            // The flag is cleared before notifying, so getItemCount already excludes the footer
            // when RecyclerView asks.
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
        // Only the position just past the notifications is the footer: with 5 items and the footer
        // shown, positions 0 to 4 are notifications and 5 is the footer.
        return position == items.size() ? ITEM_LOAD : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_LOAD)
            return new RecyclerView.ViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.forum_list_footer, parent, false)) {};
        return new NotificationViewHolder(LayoutInflater.from(context).inflate(R.layout.view_notification_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer has nothing to bind, so only positions below items.size() are cast to
        // NotificationViewHolder.
        if (position < items.size())
            ((NotificationViewHolder) holder).bind(items.get(position));
    }

    /**
     * The avatar of the user who acted, opening that user; the name and what was done. A row not
     * yet clicked is highlighted.
     */
    private class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView avatar;
        private final TextView text;
        private NotificationItem item;

        NotificationViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.notification_avatar);
            text = (TextView) itemView.findViewById(R.id.notification_text);
            itemView.setOnClickListener(this);
            avatar.setOnClickListener(this);
        }

        void bind(NotificationItem item) {
            this.item = item;
            final User user = item.getActionUser();
            // The actor's name prefixes the title, and the bold span covers exactly its
            // characters: for the name "Ann" the span runs from 0 to 3.
            SpannableString title = new SpannableString(user.getName() + " " + item.getTitle());
            title.setSpan(new StyleSpan(Typeface.BOLD), 0, user.getName().length(), 0);
            text.setText(title);
            // Set on every bind because recycled rows keep their old color; rows not yet clicked
            // use the glow color.
            itemView.setBackgroundColor(ContextCompat.getColor(context, item.isClicked() ? R.color.white : R.color.glow));
            // The placeholder is set first, so a recycled row never shows the previous user's
            // avatar while this one loads.
            avatar.setImageResource(R.drawable.no_avatar);
            if (user.hasAvatar()) {
                App.getInstance().getImageManager().getAvatar(user.getId(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap result) {
                        // The holder may be rebound before the image arrives, so the result is
                        // applied only if the bound item's actor is still this same User instance.
                        if (result != null && NotificationViewHolder.this.item.getActionUser() == user)
                            avatar.setImageBitmap(result);
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {
            // The row and the avatar both use this holder as their listener, so the clicked view
            // tells them apart.
            if (v == avatar)
                listener.onUserClick(item.getActionUser());
            else
                listener.onItemClick(item);
        }
    }
}
