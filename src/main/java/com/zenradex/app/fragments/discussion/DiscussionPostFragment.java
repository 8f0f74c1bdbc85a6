package com.zenradex.app.fragments.discussion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.fragments.AppFragment;
import com.zenradex.core.util.BundleBuilder;

/**
 * Editor for a new question, started with the given text.
 */
public class DiscussionPostFragment extends AppFragment {
    private static final String ARG_TAGLINE = "tagline";

    public static DiscussionPostFragment withTagline(String tagline) {
        DiscussionPostFragment fragment = new DiscussionPostFragment();
        fragment.setArguments(new BundleBuilder().putString(ARG_TAGLINE, tagline).toBundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("J17: write a post");
    }
}
