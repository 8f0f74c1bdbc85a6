package com.zenradex.app.fragments.discussion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.core.models.Post;

/**
 * A question with its answers, opened by post id or with the post already at hand.
 */
public class DiscussionThreadFragment extends AppFragment {
    private static final String ARG_POST_ID = "post_id";
    private static final String ARG_POST = "post";
    private static final String ARG_BACKSTACK_AWARE = "backstack_aware";

    public static DiscussionThreadFragment create(int postId) {
        Bundle args = new Bundle();
        args.putInt(ARG_POST_ID, postId);
        return create(args);
    }

    public static DiscussionThreadFragment create(Post post, boolean isBackstackAware) {
        Bundle args = new Bundle();
        args.putString(ARG_POST, new Gson().toJson(post));
        args.putBoolean(ARG_BACKSTACK_AWARE, isBackstackAware);
        return create(args);
    }

    private static DiscussionThreadFragment create(Bundle args) {
        DiscussionThreadFragment fragment = new DiscussionThreadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("J17: discussion thread");
    }
}
