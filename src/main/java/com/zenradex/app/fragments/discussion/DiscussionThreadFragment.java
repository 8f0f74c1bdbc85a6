/*
 * Shows a discussion thread through the paging of DiscussionFragmentBase, for which this class
 * supplies the adapter, the shouldLoad rule, loadItems against Discussion/GetPost and the
 * end-of-list check. A post passed in as JSON shows at once as the adapter's only item, and the
 * first page replaces it. postAnswer and onVoteClick require a signed-in user and send their
 * requests to the server; taps on a user or a tag navigate, and the other adapter callbacks do
 * nothing here. getEntry names the post editor, so a freshly saved question replaces the editor.
 */
package com.zenradex.app.fragments.discussion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.DiscussionAdapter;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.core.models.Post;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.PostResult;
import com.zenradex.core.web.SearchDiscussionResult;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A question with its answers, opened by post id or with the post already at hand. The thread is
 * one list, the question first, paged as DiscussionFragmentBase pages; below it the user writes an
 * answer.
 */
public class DiscussionThreadFragment extends DiscussionFragmentBase implements DiscussionAdapter.Listener {
    private static final String ARG_POST_ID = "post_id";
    private static final String ARG_POST = "post";

    /**
     * Created in onCreate and kept for the fragment's life, so the loaded thread survives view
     * recreations.
     */
    private DiscussionAdapter adapter;
    /**
     * The id of the thread's question. It comes from ARG_POST_ID, or from the post at hand when
     * one is given, and then the post's id is used instead.
     */
    private int postId;
    private EditText answerInput;

    public static DiscussionThreadFragment create(int postId) {
        return create(new BundleBuilder().putInt(ARG_POST_ID, postId).toBundle());
    }

    public static DiscussionThreadFragment create(Post post, boolean isBackstackAware) {
        // Uses WebService's Gson, so that onCreate reads the post back with the same settings.
        return create(new BundleBuilder().putString(ARG_POST, WebService.getGson().toJson(post)).putBoolean(ARG_BACKSTACK_AWARE, isBackstackAware).toBundle());
    }

    private static DiscussionThreadFragment create(Bundle args) {
        DiscussionThreadFragment fragment = new DiscussionThreadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_discussion);

        // Every row, whether the question or an answer, uses one layout and view type 0.
        adapter = new DiscussionAdapter(getContext(), getApp().getUserManager().getId(), false) {
            @Override
            protected int getPostLayoutRes(int viewType) {
                return R.layout.view_discussion_post;
            }

            @Override
            protected int getViewType(int position) {
                return 0;
            }

            @Override
            protected int getTagLayoutRes() {
                return R.layout.view_discussion_tag_preview;
            }
        };
        adapter.setListener(this);

        postId = getArguments().getInt(ARG_POST_ID);
        String postJson = getArguments().getString(ARG_POST);
        if (postJson != null) {
            // The post at hand shows at once; the thread is loaded after it.
            Post post = WebService.getGson().fromJson(postJson, Post.class);
            postId = post.getId();
            adapter.addAll(new ArrayList<>(Collections.singletonList(post)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discussion_thread, container, false);
        answerInput = (EditText) rootView.findViewById(R.id.answer_input);
        rootView.findViewById(R.id.answer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postAnswer();
            }
        });
        return rootView;
    }

    private void postAnswer() {
        // When signed out, the sign-in dialog shows and the typed answer stays in the field.
        if (!getApp().getUserManager().isAuthenticated()) {
            showSignInToPostDialog();
            return;
        }
        String message = answerInput.getText().toString();
        if (StringUtils.isNullOrWhitespace(message)) {
            answerInput.setError(getString(R.string.discussion_field_empty));
            return;
        }
        getApp().getWebService().request(PostResult.class, "Discussion/CreatePost",
                ParamMap.create().add("parentId", postId).add("message", message),
                new Response.Listener<PostResult>() {
                    @Override
                    public void onResponse(PostResult response) {
                        if (!isAlive())
                            return;
                        if (response.isSuccessful()) {
                            // The field is cleared only on success, so a failed send keeps the
                            // text for another try.
                            answerInput.setText("");
                            // Loaded again from the question, so the new answer takes its place
                            // among the others.
                            reload(false);
                        } else {
                            showNoConnectionSnack();
                        }
                    }
                });
    }

    @Override
    protected DiscussionAdapter getAdapter() {
        return adapter;
    }

    /** Also when only the post at hand is shown: its answers are still to come. */
    @Override
    protected boolean shouldLoad() {
        // True for counts 0 and 1. With only the post at hand the count is 1 and loading goes on;
        // a loaded question with no answers also counts 1.
        return adapter.getRealCount() <= 1;
    }

    /**
     * With only the post at hand shown, the question is asked for too and takes the copy's place,
     * whose votes may be old.
     */
    @Override
    protected void loadItems(final int index, final Response.Listener<SearchDiscussionResult> listener) {
        // Index 1 is asked for only after the post at hand: a thread's first page starts at 0.
        final boolean atHand = index == 1;
        // Example: after the post at hand, paging asks for index 1, the request goes out with
        // index 0, and the whole first page comes back, question included.
        getApp().getWebService().request(SearchDiscussionResult.class, "Discussion/GetPost",
                ParamMap.create().add("id", postId).add("index", atHand ? 0 : index).add("count", LOAD_COUNT),
                new Response.Listener<SearchDiscussionResult>() {
                    @Override
                    public void onResponse(SearchDiscussionResult response) {
                        // The reset happens only while the single copy is still all the adapter
                        // holds, so a page that was already loaded is not wiped; the response then
                        // goes on to the base class's listener.
                        if (atHand && response.isSuccessful() && adapter.getRealCount() == 1)
                            adapter.reset();
                        listener.onResponse(response);
                    }
                });
    }

    @Override
    protected void loadSuccess(int index, int postsCount) {
        super.loadSuccess(index, postsCount);
        // A page shorter than LOAD_COUNT means nothing more follows; for example, with LOAD_COUNT
        // at 20, a page of 7 posts ends the thread.
        if (postsCount < LOAD_COUNT)
            adapter.setReachedEnd(true);
    }

    @Override
    public void onVoteClick(Post item, int vote) {
        if (!getApp().getUserManager().isAuthenticated()) {
            showSignInToPostDialog();
            return;
        }
        getApp().getWebService().request(ServiceResult.class, "Discussion/VotePost",
                ParamMap.create().add("id", item.getId()).add("vote", vote),
                new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                        // Success changes nothing here; a failure only shows the no-connection
                        // snack.
                        if (!response.isSuccessful())
                            showNoConnectionSnack();
                    }
                });
    }

    @Override
    public void onUserClick(Post item) {
        // Goes by the author's id, so ProfileLauncher builds the profile without a User object.
        navigate(ProfileLauncher.forUser(item.getUserId()));
    }

    @Override
    public void onTagClick(String tag) {
        // Opens a back-stack-aware discussion list that searches for the tapped tag.
        navigate(DiscussionFragment.createBackstackAwareWithQuery(tag));
    }

    /**
     * A tap on a post inside its own thread does nothing.
     */
    @Override
    public void onClick(Post post) {
    }

    @Override
    public void onSaveApply(Post item) {
    }

    @Override
    public void onSaveCancel(Post item) {
    }

    @Override
    public void onMoreClick(View view, Post post) {
    }

    @Override
    public void onFollowClick(Post post) {
    }

    /** A question saved in the editor opens in its thread in the editor's place. */
    @Override
    public Entry getEntry(Fragment from) {
        return new Entry(Collections.singletonList(DiscussionPostFragment.ENTRY_DISCUSSION_POST));
    }

    @Override
    public String getEntryName() {
        return ENTRY_DISCUSSION_THREAD;
    }
}
