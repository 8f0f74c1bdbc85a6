/*
 * Shows the Play tab's contests from Challenge/GetContests in a RecyclerView. onCreateView wires
 * up the list, the loading view (whose retry runs load again) and the quiz-builder button. It
 * loads only for a signed-in user and otherwise reveals the sign-in panel and its login button.
 * load replaces the adapter's list with the response, and ContestAdapter binds each row through
 * ResultFragment.showPlayers.
 */
package com.zenradex.app.fragments.challenge;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.quiz_builder.CreateQuizFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.models.challenge.Contest;
import com.zenradex.core.web.ContestsResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The Play tab: the signed-in user's contests, newest first, each opening its result; signed
 * out, a prompt to log in. Its button opens the quiz builder.
 */
public class PlayFragment extends AppFragment {

    /**
     * Created with the fragment and not replaced, so a rebuilt view shows the last loaded list
     * until load returns.
     */
    private final ContestAdapter adapter = new ContestAdapter();
    private LoadingView loadingView;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_play, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        emptyView = rootView.findViewById(R.id.play_empty);
        loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
        rootView.findViewById(R.id.create_quiz_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(new CreateQuizFragment());
            }
        });

        // When signed out no request is made, and the sign-in panel is the only part this code
        // makes visible.
        if (getApp().getUserManager().isAuthenticated()) {
            load();
        } else {
            rootView.findViewById(R.id.play_sign_in).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.play_login_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigate(LoginFragment.createBackStackAware());
                }
            });
        }
        return rootView;
    }

    private void load() {
        // Mode 1 is set before each request; the response sets mode 0 on success or mode 2 on
        // failure.
        loadingView.setMode(1);
        getApp().getWebService().request(ContestsResult.class, "Challenge/GetContests", null, new Response.Listener<ContestsResult>() {
            @Override
            public void onResponse(ContestsResult response) {
                // A response that arrives after the view is gone is dropped, since loadingView and
                // emptyView belong to that view.
                if (!isAlive())
                    return;
                if (response.isSuccessful()) {
                    // The response list replaces the adapter's list outright, and then a full
                    // refresh redraws every row.
                    adapter.contests = response.getContests();
                    adapter.notifyDataSetChanged();
                    loadingView.setMode(0);
                    // The empty view shows only when a successful load returns no contests, never
                    // on failure.
                    emptyView.setVisibility(adapter.contests.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    loadingView.setMode(2);
                }
            }
        });
    }

    /** Rows of contests: the course, both players, and the scores or "vs". */
    private class ContestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Starts empty so that getItemCount works before the first load.
         */
        private List<Contest> contests = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract; row
            // views are looked up by id at bind time rather than cached.
            return new RecyclerView.ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.view_contest_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Contest contest = contests.get(position);
            ((TextView) holder.itemView.findViewById(R.id.contest_course))
                    .setText(getApp().getCourseManager().getCourseById(contest.getCourseId()).getName());
            ResultFragment.showPlayers(holder.itemView, contest);
            // The click listener is set again on every bind, so a recycled row opens the contest
            // it now holds.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opened by id, so ResultFragment loads the contest again rather than using
                    // this row's copy.
                    navigate(ResultFragment.forNotifications(contest.getId()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return contests.size();
        }
    }
}
