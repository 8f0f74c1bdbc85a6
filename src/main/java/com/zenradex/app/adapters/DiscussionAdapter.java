/*
 * Feeds a RecyclerView with forum posts plus one trailing footer row, either a loading indicator
 * or an end marker. Callers append pages with addAll and switch the footer with showLoading,
 * hideLoading and setReachedEnd. These keep at most one footer and notify the exact position
 * inserted or removed. Subclasses choose each post's view type and layout. PostViewHolder binds
 * whatever views that layout contains and reports taps to the Listener, updating a signed-in
 * user's vote locally before the listener is called.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Post;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts followed by at most one footer: loading, or the end of the list. Item rows take their view
 * type from getViewType; the footers use types of their own.
 */
public abstract class DiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Footer view types; the types subclasses return from getViewType must not take these values,
     * or onCreateViewHolder would build a footer instead.
     */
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
    /**
     * A value above 0 lets a vote tap update the row at once; setUserId changes it for later taps.
     */
    protected int userId;
    private Listener listener;
    private List<Post> posts = new ArrayList<>();
    /**
     * At most one of these two flags is true; the footer, when present, sits at position
     * posts.size().
     */
    private boolean isLoadingVisible;
    private boolean reachedEnd;

    /** A list's preview rows and a thread's posts differ by their layouts alone (getPostLayoutRes). */
    public DiscussionAdapter(Context context, int userId, boolean isPreview) {
        this.context = context;
        this.userId = userId;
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
        // New posts go before the footer, which moves down by the number inserted.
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
        // An end footer is removed first, then the loading footer is inserted at the same
        // position: with 10 posts, position 10 is removed and then inserted.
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
        // Acts only on a real change, so repeated calls send no extra notifications.
        if (this.reachedEnd != reachedEnd) {
            this.reachedEnd = reachedEnd;
            if (reachedEnd) {
                // The loading footer is removed before the end footer is inserted in its place.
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
        // Past the posts there is only a footer, with loading taking precedence.
        return isLoadingVisible ? ITEM_LOAD : ITEM_END;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_LOAD || viewType == ITEM_END) {
            // The end footer inflates view_fab_placeholder; both footers use a plain holder with
            // nothing to bind.
            int layout = viewType == ITEM_LOAD ? R.layout.forum_list_footer : R.layout.view_fab_placeholder;
            return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {};
        }
        // Any other type is a post row, inflated from the subclass's layout for that type.
        return new PostViewHolder(LayoutInflater.from(context).inflate(getPostLayoutRes(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footers and rows made by subclasses (such as a divider) have nothing to bind here.
        if (holder instanceof PostViewHolder)
            ((PostViewHolder) holder).bind(posts.get(position));
    }

    /**
     * A post's row. The preview (a list) shows the title and the number of answers; a thread's row
     * the message and the vote buttons. A view that the row's layout leaves out stays unbound.
     */
    private class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView avatar;
        private final TextView title;
        private final TextView message;
        private final TextView user;
        private final TextView date;
        private final TextView voteNumber;
        private final TextView answers;
        private final View voteUp;
        private final View voteDown;
        private final ViewGroup tags;
        private Post post;

        PostViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.post_avatar);
            title = (TextView) itemView.findViewById(R.id.post_title);
            message = (TextView) itemView.findViewById(R.id.post_message);
            user = (TextView) itemView.findViewById(R.id.post_user);
            date = (TextView) itemView.findViewById(R.id.post_date);
            voteNumber = (TextView) itemView.findViewById(R.id.vote_number);
            answers = (TextView) itemView.findViewById(R.id.post_answers);
            voteUp = itemView.findViewById(R.id.vote_up);
            voteDown = itemView.findViewById(R.id.vote_down);
            tags = (ViewGroup) itemView.findViewById(R.id.post_tags);
            // The whole row, the avatar, the user name and the vote buttons share this click
            // handler; views missing from the layout are skipped.
            for (View view : new View[]{itemView, avatar, user, voteUp, voteDown}) {
                if (view != null)
                    view.setOnClickListener(this);
            }
        }

        void bind(Post item) {
            post = item;
            showText(title, item.getTitle());
            showText(message, item.getMessage());
            // user, date, avatar, tags and the vote number are used without a null check, so every
            // post layout must contain them.
            user.setText(item.getUserName());
            date.setText(DateTimeUtils.getDateString(item.getDate()));
            if (answers != null)
                answers.setText(context.getString(R.string.discussion_answers_format, item.getAnswers()));

            // The placeholder is set first so a recycled row never keeps the previous user's avatar.
            avatar.setImageResource(R.drawable.no_avatar);
            if (item.hasAvatar()) {
                // The id is captured because the row may be rebound to another post before the
                // avatar arrives; the callback sets the avatar only if the row still shows that
                // user.
                final int loadUserId = item.getUserId();
                App.getInstance().getImageManager().getAvatar(loadUserId, new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap result) {
                        if (result != null && post.getUserId() == loadUserId)
                            avatar.setImageBitmap(result);
                    }
                });
            }

            // Tag views from a previous binding are cleared, since recycled rows keep their
            // children.
            tags.removeAllViews();
            for (final String tag : item.getTags()) {
                TextView tagView = (TextView) LayoutInflater.from(context).inflate(getTagLayoutRes(), tags, false);
                tagView.setText(tag);
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onTagClick(tag);
                    }
                });
                tags.addView(tagView);
            }
            updateVotes();
        }

        private void showText(TextView view, String text) {
            if (view != null) {
                view.setText(text);
                // Null or empty text hides the view, so a post without a title or message leaves
                // no blank line.
                view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }

        private void updateVotes() {
            // Positive totals get a plus sign: 3 shows "+3", 0 shows "0" and -2 shows "-2".
            voteNumber.setText((post.getVotes() > 0 ? "+" : "") + post.getVotes());
            // voteDown is assumed present whenever voteUp is.
            if (voteUp != null) {
                voteUp.setSelected(post.getVote() > 0);
                voteDown.setSelected(post.getVote() < 0);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener == null)
                return;
            switch (v.getId()) {
                case R.id.vote_up:
                case R.id.vote_down:
                    // The same button again takes the vote back.
                    int vote = v.getId() == R.id.vote_up ? (post.getVote() == 1 ? 0 : 1) : (post.getVote() == -1 ? 0 : -1);
                    // Only a signed-in user's vote shows at once.
                    if (userId > 0) {
                        // The total moves by the difference between the new and old vote: with a
                        // total of 5 and a vote of 1, tapping down gives -1, and 5 + (-1) - 1 = 3.
                        post.setVotes(post.getVotes() + vote - post.getVote());
                        post.setVote(vote);
                        updateVotes();
                    }
                    // The listener hears of every vote tap, even when the row was not updated.
                    listener.onVoteClick(post, vote);
                    break;
                case R.id.post_avatar:
                case R.id.post_user:
                    listener.onUserClick(post);
                    break;
                // Any other registered view, the row itself included, opens the post; tag taps
                // have their own listener.
                default:
                    listener.onClick(post);
                    break;
            }
        }
    }
}
