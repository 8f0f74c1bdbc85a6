/*
 * Shows a list of achievements as one header row followed by one row per achievement, so every
 * adapter position is the list index plus one. The header's switch button reports a request to
 * change between a compact icon layout and a detailed layout, and the current mode decides which
 * layout new badge rows get. Badge rows load their icons asynchronously and ignore results that
 * arrive after the row has been rebound. A position set through scheduleGlow is highlighted
 * briefly the next time that row is bound, and then cleared.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.views.CircleImageView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Achievement;

import java.util.ArrayList;
import java.util.List;

public class BadgeAdapter extends RecyclerView.Adapter<BadgeAdapter.ViewHolder> {

    public interface Listener {
        void onItemClick(Achievement achievement);
        void onSwitchViewClick(boolean detailed);
    }

    /**
     * View types: the header exists only at position 0, and every other row is either icon or full
     * depending on detailedView.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ICON = 2;
    private static final int TYPE_FULL = 3;

    private Context context;

    /**
     * Replaced by reference in setAchievements, not copied; adapter position p maps to index p -
     * 1.
     */
    private List<Achievement> achievements = new ArrayList<>();
    private Listener listener;
    private String pointFormat;
    private boolean detailedView;
    /**
     * -1 means no glow is pending; the first bind at this adapter position uses the glow and
     * resets it.
     */
    private int glowPosition = -1;

    public BadgeAdapter(Context context) {
        this.context = context;
        pointFormat = context.getString(R.string.achievement_points);
        // Stable ids: the header reports 0 and each badge reports its achievement's own id.
        setHasStableIds(true);
    }

    /**
     * Takes an adapter position, which already counts the header, such as a value from
     * getItemPosition.
     */
    public void scheduleGlow(int position) {
        glowPosition = position;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Swaps the whole list reference and rebinds every row, header included.
     */
    public void setAchievements(List<Achievement> achievements) {
        this.achievements = achievements;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        if (viewType == TYPE_HEADER) {
            layout = R.layout.view_bagdes_header;
        } else if (viewType == TYPE_ICON) {
            layout = R.layout.view_badge_icon;
        } else {
            layout = R.layout.view_badge;
        }

        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position 0 binds null for the header; position 3 binds achievements.get(2).
        holder.bind(position == 0 ? null : achievements.get(position - 1));
    }

    @Override
    public int getItemCount() {
        // Adds one for the header, so an empty list still shows one row.
        return achievements.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position == 0 ? 0 : achievements.get(position - 1).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Read at bind time, so the layout of a badge row follows whatever detailedView is when it
        // is bound.
        return position == 0 ? TYPE_HEADER : detailedView ? TYPE_FULL : TYPE_ICON;
    }

    public boolean isDetailedView() {
        return detailedView;
    }

    /**
     * No notify call here, so the caller must trigger a rebind for rows to pick up the new layout.
     */
    public void setDetailedView(boolean enable) {
        this.detailedView = enable;
    }

    /**
     * indexOf returns -1 for an absent achievement, which makes the result 0, the header's
     * position; index 4 gives position 5.
     */
    public int getItemPosition(Achievement achievement) {
        return achievements.indexOf(achievement) + 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        private TextView name, desc, points;
        private CircleImageView icon;
        private ImageButton switchView;
        private Achievement achievement;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.achievement_title);
            desc = (TextView) itemView.findViewById(R.id.achievement_desc);
            points = (TextView) itemView.findViewById(R.id.achievement_points);
            icon = (CircleImageView) itemView.findViewById(R.id.achievement_icon);
            switchView = (ImageButton) itemView.findViewById(R.id.switch_view);

            // Item clicks are wired only for badge holders created in icon mode; the header
            // reports its switch only. Rows created in detailed mode do not report item clicks.
            if (switchView != null) {
                switchView.setOnClickListener(this);
            } else if (!detailedView) {
                itemView.setOnClickListener(this);
            }
        }

        public void bind(Achievement achievement) {
            if (switchView != null) {
                // The header only refreshes its switch icon (grid while detailed, list otherwise)
                // and returns, because it is bound with a null achievement.
                switchView.setImageResource(detailedView ?
                        R.drawable.view_icon_grid : R.drawable.view_icon_list);
                return;
            }

            this.achievement = achievement;

            //icon
            icon.setImageResource(android.R.color.transparent);
            App.getInstance().getImageManager().getAchievement(achievement.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    // The row may have been bound to another achievement meanwhile.
                    if (result != null && ViewHolder.this.achievement == achievement)
                        icon.setImageBitmap(result);
                }
            });

            int color;
            // Color.parseColor throws IllegalArgumentException when the achievement's color string
            // cannot be parsed.
            color = Color.parseColor(achievement.getColor());
            icon.setFillColor(color);

            // Only layouts that contain a title view fill text; the description and points views
            // are expected to be present with it.
            if (name != null) {
                name.setText(achievement.getTitle());
                desc.setText(achievement.getDescription());
                points.setText(String.format(pointFormat, achievement.getPoints()));
            }

            // Marks the row selected for 1500 ms, and resetting glowPosition makes the glow happen
            // once, not on every later rebind.
            if (getAdapterPosition() == glowPosition) {
                itemView.setSelected(true);
                itemView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        itemView.setSelected(false);
                    }
                }, 1500);
                glowPosition = -1;
            }
        }

        @Override
        public void onClick(View v) {
            // The switch asks for the opposite of the current mode; the listener must be set
            // before any click, since it is called without a check.
            switch (v.getId()) {
                case R.id.switch_view:
                    listener.onSwitchViewClick(!detailedView);
                    break;
                default:
                    listener.onItemClick(achievement);
                    break;
            }
        }
    }
}
