/*
 * Lists user profiles in a RecyclerView, each row with a follow button, plus an optional loading
 * row at the end. A row binds the user's name, avatar, follower stats and follow state, and a
 * "follow" payload redraws only the stats and button. Clicks go to the Listener: the follow button
 * reports onFollowClick, and the row reports onItemClick only when the adapter was built with
 * userClickable. showLoading and hideLoading toggle the footer, which sits at position
 * users.size().
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Profile;
import com.zenradex.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FollowersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of the footer; every other position uses type 0.
     */
    private static final int ITEM_LOAD = -99;

    /**
     * Fixed at construction; decides whether tapping a row opens that profile.
     */
    private final boolean userClickable;
    private ArrayList<Profile> users;

    private boolean isLoadingVisible = false;

    private Context context;
    private Listener listener;
    /**
     * The row whose profile id equals this value hides its follow button.
     */
    private int userId;

    public FollowersAdapter(Context context, int userId, boolean userClickable) {
        this.context = context;
        this.userId = userId;
        this.userClickable = userClickable;
        users = new ArrayList<>();
    }

    /**
     * isLoadingVisible is left as it is, so a shown footer ends up at position 0 after clearing.
     */
    public void clear() {
        users.clear();
        notifyDataSetChanged();
    }

    public int getAdapterPosition(Profile profile){
        return users.indexOf(profile);
    }

    /**
     * Appends after the current users and notifies just that range. With 4 users and 3 new ones,
     * positions 4 to 6 are reported, and a shown footer moves behind them.
     */
    public void addUsers(ArrayList<Profile> users) {
        int index = this.users.size();
        this.users.addAll(users);
        notifyItemRangeInserted(index, users.size());
    }

    /**
     * Copies into the existing list rather than keeping the caller's list.
     */
    public void setUsers(List<Profile> users) {
        this.users.clear();
        this.users.addAll(users);
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == ITEM_LOAD) {
            holder = new LoadingViewHolder(LayoutInflater.from(context).inflate(R.layout.forum_list_footer, parent, false));
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_follower_item, parent, false);
            holder = new ViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder is not a ViewHolder, so it is never bound.
        if (holder instanceof ViewHolder)
            ((ViewHolder) holder).bind(users.get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // A "follow" payload refreshes only the stats and the follow button. Any other payload
        // falls back to a full bind.
        if (holder instanceof ViewHolder && payloads.contains("follow"))
            ((ViewHolder) holder).bindFollowers();
        else
            super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return users.size() + (isLoadingVisible ? 1 : 0);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public final int getItemViewType(int position) {
        return isLoadingVisible && position == users.size() ? ITEM_LOAD : 0;
    }

    public void showLoading() {
        if (!isLoadingVisible) {
            isLoadingVisible = true;
            notifyItemInserted(users.size());
        }
    }

    public void hideLoading() {
        if (isLoadingVisible) {
            isLoadingVisible = false;
            notifyItemRemoved(users.size());
        }
    }

    public interface Listener {
        void onItemClick(Profile profile);
        void onFollowClick(Profile profile);
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Profile profile;
        public TextView userName;
        private TextView userStats;
        public ImageView userAvatar;
        private AppCompatButton followButton;

        public ViewHolder(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            userStats = (TextView) itemView.findViewById(R.id.user_stats);
            userAvatar = (ImageView) itemView.findViewById(R.id.user_avatar);
            followButton = (AppCompatButton) itemView.findViewById(R.id.user_follow_button);
            if (userClickable) {
                itemView.setOnClickListener(this);
            }
            itemView.setClickable(userClickable);
            followButton.setOnClickListener(this);
        }

        public void bind(Profile profile) {
            this.profile = profile;
            userName.setText(profile.getName());
            userAvatar.setImageResource(R.drawable.no_avatar);
            // The avatar is reset to the placeholder and replaced only if the holder still shows
            // the same profile id when the bitmap arrives.
            if (profile.hasAvatar()) {
                final int loadingId = profile.getId();
                App.getInstance().getImageManager().getAvatar(profile.getId(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap result) {
                        // The row may have been bound to another user meanwhile.
                        if (loadingId == ViewHolder.this.profile.getId() && result != null)
                            userAvatar.setImageBitmap(result);
                    }
                });
            }
            // The viewer's own row gets no follow button.
            followButton.setVisibility(profile.getId() == userId ? View.GONE : View.VISIBLE);
            bindFollowers();
        }

        public void bindFollowers(){
            // Fills profile_follow_details with the follower count, formatted by
            // StringUtils.toBoldNumberString, and the level.
            userStats.setText(context.getString(R.string.profile_follow_details, StringUtils.toBoldNumberString(profile.getFollowers(), false), profile.getLevel()));
            followButton.setText(profile.isFollowing() ? R.string.profile_following: R.string.profile_follow);
            // The button is tinted with the accent color while following and a primary shade
            // otherwise, and its label switches the same way.
            int color = ContextCompat.getColor(context, profile.isFollowing() ? R.color.app_accent_color : R.color.app_primary_color_700);
            ViewCompat.setBackgroundTintList(followButton, ColorStateList.valueOf(color));
        }

        @Override
        public void onClick(View v) {
            // Only the follow button has its own case. The row itself reaches default only when
            // userClickable registered the listener.
            switch (v.getId()) {
                case R.id.user_follow_button :{
                    listener.onFollowClick(profile);
                    break;
                }
                default:{
                    listener.onItemClick(profile);
                }
            }
        }
    }
}
