/*
 * Supplies a RecyclerView with feed rows built from FeedItem objects, plus an optional loading row
 * after the last item. getItemViewType maps each item's type code to a holder. onCreateViewHolder
 * inflates a shared row shell and, for most types, attaches a type-specific body into its
 * feed_container. Each holder's bind fills the shared title, date, avatar and vote views, then its
 * own fields. Images arrive through ImageManager callbacks that check the holder still shows the
 * same content. Clicks go to the one Listener given to setListener, which has to be set before
 * rows can be tapped; the loading row is toggled by showLoading and hideLoading and sits at
 * position items.size().
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.app.views.LevelProgressBar;
import com.zenradex.app.views.TextViewFixTouchConsume;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.FeedItem;
import com.zenradex.core.models.User;
import com.zenradex.core.models.challenge.Contest;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

    /**
     * View type for the loading row; being negative, it differs from every feed type code listed
     * below.
     */
    public static final int TYPE_LOAD = -1;

    /**
     * Type codes as returned by FeedItem.getType, grouped by hundreds: 1xx courses, 2xx posts, 3xx
     * code, 4xx challenges. Codes with no case in onCreateViewHolder get the bare shell.
     */
    public static final int TYPE_JOINED = 1;
    public static final int TYPE_ACHIEVEMENT_UNLOCKED = 2;
    public static final int TYPE_LEVELED_UP = 3;
    public static final int TYPE_FOLLOWING = 5;
    public static final int TYPE_UPVOTE = 6;

    public static final int TYPE_COURSE_STARTED = 101;
    public static final int TYPE_MODULE_COMPLETED = 102;
    public static final int TYPE_COURSE_COMPLETED = 103;

    public static final int TYPE_POSTED_QUESTION = 201;
    public static final int TYPE_POSTED_ANSWER = 202;
    public static final int TYPE_POSTED_COMMENT = 203;
    public static final int TYPE_POSTED_COMMENT_REPLY = 204;
    public static final int TYPE_UPVOTE_POST = 205;
    public static final int TYPE_UPVOTE_COMMENT = 206;

    public static final int TYPE_POSTED_CODE = 301;
    public static final int TYPE_UPVOTE_CODE = 302;

    public static final int TYPE_STARTED_CHALLENGE = 401;
    public static final int TYPE_COMPLETED_CHALLENGE = 402;

    /**
     * When true, getItemCount reports one extra row after the items, and that position is drawn as
     * the loading footer.
     */
    private boolean isLoadingVisible = false;

    /**
     * setItems stores the given list itself, so later addItems and reset calls change that same
     * list object.
     */
    private List<FeedItem> items;
    private Context context;
    private Listener listener;
    private ImageManager imageManager;

    /**
     * Stable ids let RecyclerView match rows by item id rather than position across full
     * refreshes.
     */
    public FeedAdapter(Context context, ImageManager imageManager) {
        this.context = context;
        this.imageManager = imageManager;
        items = new ArrayList<>();
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // The footer lies past the end of items and so gets -1; with 10 items and the footer
        // shown, position 10 yields -1.
        return position < items.size() ? items.get(position).getId() : -1;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Drops the footer flag and the items together, then one full refresh redraws an empty list.
     */
    public void reset() {
        isLoadingVisible = false;
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public FeedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FeedAdapter.ViewHolder holder;
        if (viewType == TYPE_LOAD) {
            holder = new LoadingViewHolder(LayoutInflater.from(context).inflate(R.layout.forum_list_footer, parent, false));
        } else {
            // All content rows share view_feed_item. The type decides which body layout is
            // inflated into feed_container (attached at once) and which holder subclass looks up
            // its views.
            LayoutInflater lf = LayoutInflater.from(context);
            View itemView = lf.inflate(R.layout.view_feed_item, parent, false);
            FrameLayout feedContainer = (FrameLayout) itemView.findViewById(R.id.feed_container);
            switch (viewType) {
                case TYPE_COURSE_STARTED:
                case TYPE_COURSE_COMPLETED: {
                    lf.inflate(R.layout.view_feed_course, feedContainer, true);
                    holder = new CourseViewHolder(itemView);
                    break;
                }
                case TYPE_POSTED_CODE: {
                    lf.inflate(R.layout.view_feed_code, feedContainer, true);
                    holder = new CodeViewHolder(itemView);
                    break;
                }
                case TYPE_POSTED_QUESTION:
                case TYPE_POSTED_ANSWER:
                case TYPE_POSTED_COMMENT:
                case TYPE_POSTED_COMMENT_REPLY: {
                    lf.inflate(R.layout.view_feed_post, feedContainer, true);
                    holder = new PostViewHolder(itemView);
                    break;
                }
                case TYPE_ACHIEVEMENT_UNLOCKED: {
                    lf.inflate(R.layout.view_feed_achievement, feedContainer, true);
                    holder = new AchievementViewHolder(itemView);
                    break;
                }
                case TYPE_STARTED_CHALLENGE:
                case TYPE_COMPLETED_CHALLENGE : {
                    lf.inflate(R.layout.view_feed_challenge, feedContainer, true);
                    holder = new ContestViewHolder(itemView);
                    break;
                }
                // Level-ups use the shell alone, with no body layout.
                case TYPE_LEVELED_UP: {
                    holder = new LevelViewHolder(itemView);
                    break;
                }
                // Any other type gets an anonymous base holder that binds only the shared title,
                // date, avatar and votes.
                default: {
                    holder = new ViewHolder(itemView) { };
                }
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(FeedAdapter.ViewHolder holder, int position) {
        // Skips only the footer position. With 3 items and the footer shown, position 3 has no
        // item, so items.get is never reached for it.
        if (!isLoadingVisible || position != items.size()) {
            holder.bind(items.get(position));
            Log.i("rw", "bind");
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        Log.i("rw", "bind-tokem");
        // A partial update carrying the payload "vote" redraws only the counter and arrows,
        // leaving title, avatar and body as they are. Any other or empty payload list takes the
        // full bind through super.
        if (payloads.contains("vote"))
            holder.updateVotes();
        else
            super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check comes first, so items.get is never called with items.size().
        return isLoadingVisible && position == items.size() ? TYPE_LOAD : items.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return items.size() + (isLoadingVisible ? 1 : 0);
    }

    /**
     * Counts feed items only; unlike getItemCount, it excludes the footer.
     */
    public int getCount() {
        return items.size();
    }

    public FeedItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Matches through FeedItem.equals and returns -1 when absent. The footer is always last, so an
     * item's list index equals its adapter position.
     */
    public int adapterIndexOf(FeedItem item) {
        return items.indexOf(item);
    }

    /**
     * isLoadingVisible is left as it is, so a shown footer stays after the new list.
     */
    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> items) {
        addItems(this.items.size(), items);
    }

    /**
     * index must lie in 0..items.size(). Only the inserted range is notified, so existing rows
     * keep their state, and a shown footer shifts down behind the new rows.
     */
    public void addItems(int index, List<FeedItem> items) {
        this.items.addAll(index, items);
        notifyItemRangeInserted(index, items.size());
    }

    public void showLoading() {
        if (!isLoadingVisible) {
            isLoadingVisible = true;
            // The footer's position is items.size(), so that is where its insertion is reported;
            // the guard keeps it from being reported twice.
            notifyItemInserted(items.size());
        }
    }

    public void hideLoading() {
        if (isLoadingVisible) {
            isLoadingVisible = false;
            notifyItemRemoved(items.size());
        }
    }

    /**
     * Receives clicks from every row. onVoteClick gets the requested new vote: 1, -1, or 0 to
     * withdraw the current one.
     */
    public interface Listener {
        void onItemClick(FeedItem item);

        void onUserClick(FeedItem item, User user);

        void onVoteClick(FeedItem item, int vote);
    }

    /**
     * Base for all row holders. Every shared view is looked up by id and null-checked, so a layout
     * without one of them just skips that part. The holder is itself the click listener for the
     * row, the avatar and the vote arrows.
     */
    public abstract class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The FeedItem last bound. Click handling reads it, and image callbacks compare against it
         * to detect that the row was reused.
         */
        protected FeedItem item;
        private ImageView avatarView;
        private TextView titleView, dateView, voteNumber;
        private View voteUpButton, voteDownButton;

        public ViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.feed_avatar);
            titleView = (TextView) itemView.findViewById(R.id.feed_title);
            if (titleView != null) {
                // A link movement method is installed so the clickable username span in the title
                // reacts to taps.
                titleView.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
            }
            dateView = (TextView) itemView.findViewById(R.id.feed_date);
            itemView.setOnClickListener(this);
            if (avatarView != null) {
                avatarView.setOnClickListener(this);
            }
            voteNumber = (TextView) itemView.findViewById(R.id.vote_number);
            voteUpButton = itemView.findViewById(R.id.vote_up);
            voteDownButton = itemView.findViewById(R.id.vote_down);
            if (voteUpButton != null) {
                voteUpButton.setOnClickListener(this);
            }
            if (voteDownButton != null) {
                voteDownButton.setOnClickListener(this);
            }
            // This runs inside the base constructor, before a subclass's own fields are assigned,
            // so overrides of enableVotes must not depend on them. The code and post holders
            // return true.
            if (!enableVotes()) {
                View votesParent = itemView.findViewById(R.id.votes_parent);
                if (votesParent != null) {
                    votesParent.setVisibility(View.GONE);
                }
            }
        }

        protected boolean enableVotes() {
            return false;
        }

        /**
         * The title is the username, a space, then the item title, and the span covers the
         * username only. For example, "Kim" plus "joined" gives "Kim joined" with the span over
         * characters 0 to 3.
         */
        public void bind(FeedItem item) {
            this.item = item;
            if (titleView != null) {
                String username = item.getUser().getName();
                SpannableString title = new SpannableString(username + " " + item.getTitle());
                title.setSpan(new UserLinkSpan(item), 0, username.length(), 0);
                titleView.setText(title);
            }

            if (dateView != null) {
                dateView.setText(DateTimeUtils.getDateString(item.getDate()));
            }

            if (avatarView != null) {
                // The placeholder is set first, so a recycled row never keeps the previous user's
                // avatar while the new one loads.
                avatarView.setImageResource(R.drawable.no_avatar);
                if (item.getUser().hasAvatar()) {
                    // Captures whom this request was for. The callback draws only if the holder
                    // still shows that user, so a late result arriving after recycling is dropped.
                    final int requestUserId = item.getUser().getId();
                    imageManager.getAvatar(item.getUser().getId(), new ImageManager.Listener() {
                        @Override
                        public void onResult(Bitmap result) {
                            if (result != null && ViewHolder.this.item.getUser().getId() == requestUserId)
                                avatarView.setImageBitmap(result);
                        }
                    });
                }
            }

            // Runs at the end of every full bind, so the votes always come from the same item as
            // the rest of the row.
            updateVotes();
        }

        /**
         * Shows the total with a plus sign when it is positive: 5 gives "+5", 0 gives "0", and -2
         * gives "-2". The up arrow is selected for a positive own vote, and the down arrow for a
         * negative one.
         */
        public void updateVotes() {
            if (voteNumber != null) {
                int vote = item.getVote();
                int votes = item.getVotes();
                String number = Integer.toString(votes);
                if (votes > 0) number = "+" + number;
                voteNumber.setText(number);
                if (voteUpButton != null) {
                    voteUpButton.setSelected(vote > 0);
                }
                if (voteDownButton != null) {
                    voteDownButton.setSelected(vote < 0);
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.vote_up:
                case R.id.vote_down: {
                    boolean isUp = v.getId() == R.id.vote_up;
                    int vote = 0;
                    // Tapping the arrow that matches the current vote sends 0 to withdraw it;
                    // otherwise that arrow's value is sent. With a current vote of 1, up sends 0
                    // and down sends -1; with a current vote of 0, up sends 1.
                    if (!((isUp && item.getVote() == 1) || (!isUp && item.getVote() == -1))) {
                        vote = isUp ? 1 : -1;
                    }
                    listener.onVoteClick(item, vote);
                    break;
                }
                case R.id.feed_avatar: {
                    listener.onUserClick(item, item.getUser());
                    break;
                }
                // Any other registered view, in practice the row itself, opens the item.
                default: {
                    listener.onItemClick(item);
                }
            }
        }
    }

    /**
     * Adds the course name and icon. The icon is requested by course id and drawn only if the
     * bound item still has that course when it arrives.
     */
    private class CourseViewHolder extends ViewHolder {
        private ImageView icon;
        private TextView name;

        public CourseViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.feed_course_icon);
            name = (TextView) itemView.findViewById(R.id.feed_course_title);
        }

        @Override
        public void bind(FeedItem feedItem) {
            super.bind(feedItem);
            name.setText(item.getCourse().getName());
            final int loadingId = item.getCourse().getId();
            imageManager.getCourseIcon(item.getCourse().getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    if (loadingId == item.getCourse().getId() && result != null) {
                        icon.setImageBitmap(result);
                    }
                }
            });
        }
    }

    /**
     * Uses only the shared shell. Every tap on it, whether on the row or the avatar, opens the
     * author's profile instead of the item.
     */
    private class LevelViewHolder extends ViewHolder {

        private LevelProgressBar levelProgressBar;

        public LevelViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);
        }

        @Override
        public void onClick(View v) {
            listener.onUserClick(item, item.getUser());
        }
    }

    /**
     * Shows the language and source text of the posted code, and keeps the vote controls visible.
     */
    private class CodeViewHolder extends ViewHolder {
        private TextView codeLanguage, codeText;

        @Override
        protected boolean enableVotes() {
            return true;
        }

        public CodeViewHolder(View itemView) {
            super(itemView);
            codeLanguage = (TextView) itemView.findViewById(R.id.feed_code_language);
            codeText = (TextView) itemView.findViewById(R.id.feed_code);
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);
            codeLanguage.setText(item.getCode().getLanguage());
            codeText.setText(item.getCode().getSourceCode());
        }
    }

    private class PostViewHolder extends ViewHolder {
        private TextView postText;

        @Override
        protected boolean enableVotes() {
            return true;
        }

        public PostViewHolder(View itemView) {
            super(itemView);
            postText = (TextView) itemView.findViewById(R.id.feed_post);
        }

        /**
         * The text depends on the type: questions show the post title, answers the post message,
         * and comments and replies the comment message. Any other type leaves the text empty.
         */
        @Override
        public void bind(FeedItem item) {
            super.bind(item);
            String post = "";
            switch (item.getType()) {
                case TYPE_POSTED_QUESTION:
                    post = item.getPost().getTitle();
                    break;
                case TYPE_POSTED_ANSWER:
                    post = item.getPost().getMessage();
                    break;
                case TYPE_POSTED_COMMENT:
                case TYPE_POSTED_COMMENT_REPLY:
                    post = item.getComment().getMessage();
                    break;
            }

            postText.setText(post);

        }
    }

    /**
     * Two-player row showing each side's name, level and avatar, plus a status line. Votes stay
     * hidden.
     */
    private class ContestViewHolder extends ViewHolder {
        private ImageView playerAvatar, opponentAvatar;
        private TextView playerName, playerLevel, opponentName, opponentLevel, status;

        public ContestViewHolder(View itemView) {
            super(itemView);
            playerAvatar = (ImageView) itemView.findViewById(R.id.feed_player_avatar);
            playerName = (TextView) itemView.findViewById(R.id.feed_player_name);
            playerLevel = (TextView) itemView.findViewById(R.id.feed_player_level);
            opponentAvatar = (ImageView) itemView.findViewById(R.id.feed_opponent_avatar);
            opponentName = (TextView) itemView.findViewById(R.id.feed_opponent_name);
            opponentLevel = (TextView) itemView.findViewById(R.id.feed_opponent_level);
            status = (TextView) itemView.findViewById(R.id.feed_challenge_status);

            // Avatars and names are extra click targets. onClick below maps them to the right
            // player before falling back to the base handling.
            playerAvatar.setOnClickListener(this);
            opponentAvatar.setOnClickListener(this);
            playerName.setOnClickListener(this);
            opponentName.setOnClickListener(this);
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);
            Contest contest = item.getContest();
            playerName.setText(contest.getPlayer().getName());
            // Both levels are formatted through the same profile_level_format string.
            playerLevel.setText(context.getString(R.string.profile_level_format, contest.getPlayer().getLevel()));
            opponentName.setText(contest.getOpponent().getName());
            opponentLevel.setText(context.getString(R.string.profile_level_format, contest.getOpponent().getLevel()));

            playerAvatar.setImageResource(R.drawable.no_avatar);
            opponentAvatar.setImageResource(R.drawable.no_avatar);

            // Each side starts on the placeholder and is replaced only if the holder still holds
            // this exact item object when the bitmap arrives.
            if (contest.getPlayer().hasAvatar()) {
                imageManager.getAvatar(contest.getPlayer().getId(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap result) {
                        // The row may have been bound to another contest meanwhile.
                        if (ContestViewHolder.this.item == item)
                            playerAvatar.setImageBitmap(result);
                    }
                });
            }

            if (contest.getOpponent().hasAvatar()) {
                imageManager.getAvatar(contest.getOpponent().getId(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap result) {
                        // The row may have been bound to another contest meanwhile.
                        if (ContestViewHolder.this.item == item)
                            opponentAvatar.setImageBitmap(result);
                    }
                });
            }

            // A completed challenge shows the player's score, then the opponent's, for example 3
            // and 1 give "3 : 1". Otherwise the row shows the versus label.
            if (item.getType() == TYPE_COMPLETED_CHALLENGE) {
                String statusText = contest.getPlayer().getScore() + " : " + contest.getOpponent().getScore();
                status.setText(statusText);
            } else {
                status.setText(R.string.challenge_versus_text_small_letters);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.feed_player_avatar:
                case R.id.feed_player_name: {
                    listener.onUserClick(item, item.getContest().getPlayer());
                    break;
                }
                case R.id.feed_opponent_avatar:
                case R.id.feed_opponent_name: {
                    listener.onUserClick(item, item.getContest().getOpponent());
                    break;
                }
                default: {
                    super.onClick(v);
                }
            }
        }
    }

    /**
     * Shows an achievement's title, description and icon, with the icon's background tinted by the
     * achievement's color.
     */
    private class AchievementViewHolder extends ViewHolder {

        private ImageView icon;
        private TextView name, description;

        public AchievementViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.feed_achievement_icon);
            name = (TextView) itemView.findViewById(R.id.feed_achievement_title);
            description = (TextView) itemView.findViewById(R.id.feed_achievement_description);
        }

        @Override
        public void bind(FeedItem item) {
            super.bind(item);
            name.setText(item.getAchievement().getTitle());
            description.setText(item.getAchievement().getDescription());

            // Cleared first, and a late icon of the achievement this row showed before is dropped.
            icon.setImageResource(android.R.color.transparent);
            // The image callback compares item objects, so an icon arriving after the row was
            // rebound is ignored.
            imageManager.getAchievement(item.getAchievement().getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    if (AchievementViewHolder.this.item == item)
                        icon.setImageBitmap(result);
                }
            });

            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB. It throws
            // IllegalArgumentException for any other string, which would abort this bind.
            int color = Color.parseColor(item.getAchievement().getColor());
            icon.setBackgroundColor(color);
        }
    }

    /**
     * Footer holder. It binds nothing and ignores clicks, although the base constructor still
     * registers it as the row's click listener.
     */
    private class LoadingViewHolder extends ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(FeedItem item) {

        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Span over the username in a title. Tapping it opens that item's user, and it is drawn bold
     * without the default link underline.
     */
    private class UserLinkSpan extends ClickableSpan {

        private FeedItem item;

        public UserLinkSpan(FeedItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View widget) {
            listener.onUserClick(item, item.getUser());
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setFakeBoldText(true);
            ds.setUnderlineText(false);
        }
    }
}
