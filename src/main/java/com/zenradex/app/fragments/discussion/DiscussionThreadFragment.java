package com.zenradex.app.fragments.discussion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.core.models.Post;
import com.zenradex.core.util.BundleBuilder;

/**
 * A question with its answers, opened by post id or with the post already at hand.
 */
public class DiscussionThreadFragment extends AppFragment {
    private static final String ARG_POST_ID = "post_id";
    private static final String ARG_POST = "post";
    private static final String ARG_BACKSTACK_AWARE = "backstack_aware";

    public static DiscussionThreadFragment create(int postId) {
        return create(new BundleBuilder().putInt(ARG_POST_ID, postId).toBundle());
    }

    public static DiscussionThreadFragment create(Post post, boolean isBackstackAware) {
        return create(new BundleBuilder().putString(ARG_POST, new Gson().toJson(post)).putBoolean(ARG_BACKSTACK_AWARE, isBackstackAware).toBundle());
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
