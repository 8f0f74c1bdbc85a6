/*
 * Shows a paged list of code entries with at most one extra footer row at index codes.size(): a
 * loading row while more data is fetched, or an end placeholder once no more exists. addAll
 * appends pages, and showLoading, hideLoading and setReachedEnd switch the footer while sending
 * matching insert and remove notifications, so these flags must change only through those methods.
 * Each code row loads its author's avatar asynchronously and colors the language label from an
 * optional map. Vote clicks by a user with a positive id update the row's counts locally before
 * the vote is passed to the listener.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.views.CircleImageView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Code;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class CodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Footer view types, kept different from 0, which is used for code rows.
     */
    protected static final int ITEM_END = 0x62;
    protected static final int ITEM_LOAD = 0x63;
    /**
     * Compared with each item's owner to show that owner's menu; a value above 0 also enables
     * local vote updates.
     */
    protected int userId;
    /**
     * At most one footer flag is true: showLoading clears reachedEnd first, and
     * setReachedEnd(true) hides loading first.
     */
    private boolean isLoadingVisible = false;
    private boolean reachedEnd = false;
    protected List<Code> codes = new ArrayList<>();
    protected Context context;

    private Listener listener;
    /**
     * Maps a language name to a color int for the language label; it is used only while coloring
     * is enabled.
     */
    private HashMap<String,Integer> colorMap;
    private boolean isColoringEnabled;

    public int getUserId() {
        return userId;
    }

    public void setColoringEnabled(boolean coloringEnabled) {
        isColoringEnabled = coloringEnabled;
    }

    public interface Listener {
        void onClick(Code code);
        void onShareClick(Code code);
        void onVoteClick(Code code, int vote);
        void onMenuClick(Code code, View v);
    }

    public CodeAdapter(Context context, int userId) {
        this.context = context;
        setUserId(userId);
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Both footer kinds use a holder with no binding, so only the inflated layout differs.
        if (viewType == ITEM_LOAD) {
            holder = new LoadingViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.forum_list_footer, parent, false));
        } else if (viewType == ITEM_END) {
            holder = new LoadingViewHolder(LayoutInflater.from(context).inflate(R.layout.view_fab_placeholder, parent, false));
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.view_playground_code, parent, false);
            holder = new ViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders are skipped because they show nothing item-specific.
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).bind(codes.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // With 10 codes and loading shown the count is 11, and the footer sits at position 10.
        int count = (isLoadingVisible || reachedEnd ? 1 : 0);
        if (codes != null) {
            count += codes.size();
        }
        return count;
    }

    /**
     * Counts only code entries, without the footer row.
     */
    public int getRealCount() {
        return codes.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Loading is checked before the end placeholder; every position before codes.size() is a
        // code row of type 0.
        return isLoadingVisible && position == codes.size() ? ITEM_LOAD :  ( reachedEnd && position == codes.size() ? ITEM_END : 0);
    }

    public void addAll(Collection<Code> newCodes) {
        // The start is taken before adding so the notified range matches.
        int start = getRealCount();
        codes.addAll(newCodes);
        // The inserted range starts right after the old last code, ahead of any footer.
        notifyItemRangeInserted(start, newCodes.size());
    }

    public void showLoading() {
        if (!isLoadingVisible) {
            // Removes any end footer first, which notifies its removal, so the loading row then
            // inserted at the same index is not a duplicate.
            setReachedEnd(false);
            isLoadingVisible = true;
            notifyItemInserted(codes.size());
        }
    }

    public void hideLoading() {
        if (isLoadingVisible) {
            isLoadingVisible = false;
            // The footer sits at codes.size(), so that index is the one removed.
            notifyItemRemoved(codes.size());
        }
    }

    public void setReachedEnd(boolean reachedEnd) {
        // Acts only on a real change, so repeated calls send no extra notifications.
        if (this.reachedEnd != reachedEnd) {
            this.reachedEnd = reachedEnd;
            if (reachedEnd) {
                // Removes the loading row before inserting the end row at the same index, keeping
                // a single footer.
                hideLoading();
                notifyItemInserted(codes.size());
            }
            else{
                notifyItemRemoved(codes.size());
            }
        }
    }

    /**
     * Clears both footer flags without per-row notifications and then refreshes the whole list.
     */
    public void reset() {
        codes.clear();
        isLoadingVisible = false;
        reachedEnd = false;
        notifyDataSetChanged();
    }

    public void remove(Code item) {
        // Matches by equals; an item that is not in the list is ignored.
        int position = codes.indexOf(item);
        if (position != -1) {
            codes.remove(position);
            notifyItemRangeRemoved(position, 1);
        }
    }

    public Code get(int index) {
        return codes.get(index);
    }

    /**
     * Later rows shift down by one; index may be from 0 to codes.size().
     */
    public void insert(int index, Code code) {
        codes.add(index, code);
        notifyItemInserted(index);
    }

    public int indexOf(Code code) {
        return codes.indexOf(code);
    }



    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView codeName;
        private TextView codeDate;
        private TextView codeLanguage;

        private ImageView avatar;
        private TextView user;
        private ImageButton voteUpButton;
        private ImageButton voteDownButton;
        private TextView voteNumber;
        private View menuButton;

        private Code code;

        public ViewHolder(View itemView) {
            super(itemView);

            codeName = (TextView) itemView.findViewById(R.id.code_name);
            codeDate = (TextView) itemView.findViewById(R.id.code_date);
            codeLanguage = (TextView) itemView.findViewById(R.id.code_language);

            avatar = (CircleImageView) itemView.findViewById(R.id.post_avatar);
            user = (TextView) itemView.findViewById(R.id.post_user);
            voteUpButton = (ImageButton) itemView.findViewById(R.id.vote_up);
            voteDownButton = (ImageButton) itemView.findViewById(R.id.vote_down);
            voteNumber = (TextView) itemView.findViewById(R.id.vote_number);

            voteUpButton.setEnabled(false);
            voteDownButton.setEnabled(false);
            voteUpButton.setClickable(false);
            voteDownButton.setClickable(false);

            menuButton = itemView.findViewById(R.id.menu_button);
            menuButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        public void bind(Code item) {
            code = item;

            codeName.setText(item.getName());
            codeLanguage.setText(item.getLanguage());
            // The formatted modification date is inserted into the code_date_format string
            // resource.
            codeDate.setText(context.getString(R.string.code_date_format, DateTimeUtils.getDateString(item.getModifiedDate())));

            user.setText(item.getUserName());
            // The placeholder is set first so a recycled row never shows the previous author's
            // avatar while loading.
            avatar.setImageResource(R.drawable.no_avatar);
            if (item.hasAvatar()) {
                // The owner id is captured so the callback can check that the row still shows a
                // code by the same user before setting the bitmap.
                final int loadUserId = item.getUserId();
                App.getInstance().getImageManager().getAvatar(item.getUserId(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap result) {
                        if (code.getUserId() == loadUserId)
                            avatar.setImageBitmap(result);
                    }
                });
            }

            // The menu is shown only for codes owned by the current user.
            menuButton.setVisibility(item.getUserId() == userId ? View.VISIBLE : View.GONE);
            updateVotes();

            // Falls back to the default label color when there is no map, coloring is disabled, or
            // the language has no entry.
            Integer color = null;
            if (colorMap != null && isColoringEnabled) {
                color = colorMap.get(item.getLanguage());
            }
            if (color == null) {
                color = ContextCompat.getColor(context, R.color.code_extension_background);
            }
            codeLanguage.setBackgroundColor(color);
        }

        private void updateVotes() {
            // The count shows a sign only when positive: 3 becomes "+3", 0 stays "0", and -2 stays
            // "-2"; the selected state mirrors the user's own vote.
            int vote = code.getVote();
            int votesCount = code.getVotes();
            String votesCountStr = Integer.toString(votesCount);
            if (votesCount > 0) {
                votesCountStr = "+" + votesCountStr;
            }
            voteNumber.setText(votesCountStr);
            if (voteUpButton != null)
                voteUpButton.setSelected(vote > 0);
            if (voteDownButton != null)
                voteDownButton.setSelected(vote < 0);
        }

        @Override
        public void onClick(View v) {

            // Without a listener every click is ignored, including the local vote update.
            if (listener == null)
                return;

            switch (v.getId()) {
                case R.id.vote_up:
                case R.id.vote_down:
                    boolean upVote = v.getId() == R.id.vote_up;
                    int vote = 0;
                    // Up when already 1 toggles to 0, and up otherwise gives 1; down when already
                    // -1 gives 0, and down otherwise gives -1.
                    if (!upVote || code.getVote() != 1)
                        vote = upVote ? 1 : code.getVote() == -1 ? 0 : -1;

                    if (userId > 0) {
                        // The total shifts by the difference between the new and old vote; going
                        // from -1 to 1 adds 2.
                        code.setVotes(code.getVotes() + vote - code.getVote());
                        code.setVote(vote);
                        updateVotes();
                    }
                    // The listener gets the new vote even when userId is not positive and nothing
                    // was changed locally.
                    listener.onVoteClick(code, vote);
                    break;
                case R.id.share_button:
                    listener.onShareClick(code);
                    break;
                case R.id.menu_button:
                    listener.onMenuClick(code, v);
                    break;
                default:
                    listener.onClick(code);
                    break;
            }
        }
    }

    public void setColorMap(HashMap<String, Integer> map) {
        this.colorMap = map;
    }
}
