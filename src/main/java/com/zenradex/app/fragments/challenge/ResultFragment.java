/*
 * Shows one contest: its course, its status and both players. The factories put in the arguments
 * either a contest id, or an opponent as JSON together with a course id. load picks
 * Challenge/GetContest or Challenge/CreateContest depending on whether the stored id is 0, then
 * writes the returned id back so that later loads fetch the contest instead of creating another.
 * The contest is kept in a field, so a recreated view shows it directly. showPlayers is static and
 * is shared with PlayFragment's rows.
 */
package com.zenradex.app.fragments.challenge;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.User;
import com.zenradex.core.models.challenge.Contest;
import com.zenradex.core.models.challenge.Player;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.web.ContestResult;
import com.zenradex.core.web.ParamMap;

/**
 * A contest's result, or a new challenge against an opponent in a course.
 */
public class ResultFragment extends AppFragment {
    private static final String ARG_CONTEST_ID = "contest_id";
    private static final String ARG_OPPONENT = "opponent";
    private static final String ARG_COURSE_ID = "course_id";

    /**
     * Null until a load succeeds and never cleared afterwards, so after a later failed load the
     * contest already held is still shown.
     */
    private Contest contest;
    private View content;
    private LoadingView loadingView;

    public static ResultFragment forNotifications(int contestId) {
        return create(new BundleBuilder().putInt(ARG_CONTEST_ID, contestId).toBundle());
    }

    public static ResultFragment forUser(User opponent, int courseId) {
        // No contest id is stored here, so getInt returns 0 for it and load creates the contest.
        return create(new BundleBuilder().putString(ARG_OPPONENT, new Gson().toJson(opponent)).putInt(ARG_COURSE_ID, courseId).toBundle());
    }

    private static ResultFragment create(Bundle args) {
        ResultFragment fragment = new ResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_challenge);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_result, container, false);
        content = rootView.findViewById(R.id.result_content);
        loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
        // A contest already held is shown again without a request; otherwise load runs.
        if (contest != null)
            show();
        else
            load();
        return rootView;
    }

    /** Loads the contest; a new challenge is created first, once, and then loaded by its id. */
    private void load() {
        loadingView.setMode(1);
        String action = "Challenge/GetContest";
        // The parameters for the get request are built first and replaced when the stored id is 0.
        ParamMap params = ParamMap.create().add("id", getArguments().getInt(ARG_CONTEST_ID));
        // An id of 0 means no contest yet, because forUser stores none and Bundle.getInt returns 0
        // for a missing key.
        if (getArguments().getInt(ARG_CONTEST_ID) == 0) {
            User opponent = new Gson().fromJson(getArguments().getString(ARG_OPPONENT), User.class);
            action = "Challenge/CreateContest";
            params = ParamMap.create().add("opponentId", opponent.getId()).add("courseId", getArguments().getInt(ARG_COURSE_ID));
        }
        getApp().getWebService().request(ContestResult.class, action, params, new Response.Listener<ContestResult>() {
            @Override
            public void onResponse(ContestResult response) {
                if (response.isSuccessful()) {
                    contest = response.getContest();
                    // Writing the new id into the arguments makes a retry or a recreated view
                    // fetch this contest rather than create a second one. Example:
                    // forUser(opponent, 3) creates contest 42, and the next load asks
                    // Challenge/GetContest for id 42.
                    getArguments().putInt(ARG_CONTEST_ID, contest.getId());
                }
                // The contest is kept even when the view is gone; only drawing it waits for a live
                // fragment.
                if (isAlive()) {
                    if (contest != null)
                        show();
                    else
                        loadingView.setMode(2);
                }
            }
        });
    }

    private void show() {
        // Sets mode 0 and reveals the content before its texts are filled.
        loadingView.setMode(0);
        content.setVisibility(View.VISIBLE);
        ((TextView) content.findViewById(R.id.result_course)).setText(getApp().getCourseManager().getCourseById(contest.getCourseId()).getName());
        ((TextView) content.findViewById(R.id.result_status)).setText(contest.isFinished() ? R.string.challenge_over : R.string.challenge_under_way);
        showPlayers(content, contest);
    }

    /** Fills a view_feed_challenge: both players' avatar, name and level, and the scores ("3 : 5") or "vs". */
    static void showPlayers(View view, Contest contest) {
        showPlayer(view, contest.getPlayer(), R.id.feed_player_avatar, R.id.feed_player_name, R.id.feed_player_level);
        showPlayer(view, contest.getOpponent(), R.id.feed_opponent_avatar, R.id.feed_opponent_name, R.id.feed_opponent_level);
        TextView status = (TextView) view.findViewById(R.id.feed_challenge_status);
        // The player's score goes left of the colon and the opponent's goes right of it.
        if (contest.isFinished())
            status.setText(contest.getPlayer().getScore() + " : " + contest.getOpponent().getScore());
        else
            status.setText(R.string.challenge_versus_text_small_letters);
    }

    private static void showPlayer(View view, final Player player, int avatarId, int nameId, int levelId) {
        ((TextView) view.findViewById(nameId)).setText(player.getName());
        ((TextView) view.findViewById(levelId)).setText(view.getContext().getString(R.string.profile_level_format, player.getLevel()));
        final ImageView avatar = (ImageView) view.findViewById(avatarId);
        // The placeholder is set first, so a reused view does not keep the previous player's
        // avatar while the new one loads.
        avatar.setImageResource(R.drawable.no_avatar);
        // A recycled row shows only the avatar of the player it now holds.
        avatar.setTag(player.getId());
        // A player without an avatar keeps the placeholder, and no request is made.
        if (player.hasAvatar()) {
            App.getInstance().getImageManager().getAvatar(player.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    // The tag is compared with the id set above, so a bitmap that arrives after
                    // the view was rebound to another player is dropped; a null bitmap leaves the
                    // placeholder.
                    if (result != null && avatar.getTag().equals(player.getId()))
                        avatar.setImageBitmap(result);
                }
            });
        }
    }
}
