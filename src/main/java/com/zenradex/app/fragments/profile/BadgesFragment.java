/*
 * Fills a grid adapter with a loaded profile's achievements. When the parent profile screen hands
 * over a badge id, it marks that badge to glow, scrolls to it and collapses the header. Each icon
 * takes one of four columns, while the header row and, in the detailed view, every row span all
 * four. Taps come back through the adapter's listener: an icon opens a details dialog, and the
 * switch redraws the rows in the other layout.
 */
package com.zenradex.app.fragments.profile;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.R;
import com.zenradex.app.adapters.BadgeAdapter;
import com.zenradex.core.models.Achievement;
import com.zenradex.core.models.Profile;

/**
 * The badges tab of a profile: the user's achievements as icons in a grid or as a detailed list.
 * A tap on an icon shows the badge's details; a badge the profile was opened for glows.
 */
public class BadgesFragment extends ProfileDependentFragment implements BadgeAdapter.Listener {
    private static final int SPAN_COUNT = 4;

    private BadgeAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment rather than per view, so the achievements survive a rebuilt
        // view.
        adapter = new BadgeAdapter(getContext());
        adapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_badges, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), SPAN_COUNT);
        // The header and the detailed rows take a whole line.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup is asked again on every layout, so it follows the current view mode.
                return position == 0 || adapter.isDetailedView() ? SPAN_COUNT : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onProfileLoaded(Profile profile) {
        adapter.setAchievements(profile.getAchievements());
        // The cast holds because ProfileFragment's pager creates this fragment. Taking the id
        // clears it there, so the glow and scroll happen once; later loads get 0 unless showBadge
        // sets a new id.
        int badgeId = ((ProfileFragment) getParentFragment()).takeBadgeId();
        for (Achievement achievement : profile.getAchievements()) {
            if (achievement.getId() == badgeId) {
                int position = adapter.getItemPosition(achievement);
                adapter.scheduleGlow(position);
                recyclerView.scrollToPosition(position);
                collapseHeader();
            }
        }
    }

    @Override
    public void onItemClick(Achievement achievement) {
        new AlertDialog.Builder(getContext(), R.style.AppDialogAccentTheme)
                .setTitle(achievement.getTitle())
                .setMessage(achievement.getDescription() + "\n" + getString(R.string.achievement_points, achievement.getPoints()))
                .setPositiveButton(R.string.action_ok, null)
                .show();
    }

    @Override
    public void onSwitchViewClick(boolean detailed) {
        adapter.setDetailedView(detailed);
        // Every row changes its layout and span, so the whole set is redrawn rather than single
        // items.
        adapter.notifyDataSetChanged();
    }
}
