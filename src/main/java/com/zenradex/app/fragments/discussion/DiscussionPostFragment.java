/*
 * Collects a title, a message and tags for a new question and sends them to Discussion/CreatePost.
 * The tagline argument seeds the title field only on first creation. onClick validates the fields
 * and splits the tags; on success it navigates to the thread built from the returned post.
 * getEntryName returns ENTRY_DISCUSSION_POST, the name that DiscussionThreadFragment.getEntry
 * refers to.
 */
package com.zenradex.app.fragments.discussion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.PostResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for a new question, started with the given text as its title. A question needs a title
 * and a message; its tags are the words of the tags field. Once saved it opens in its thread.
 */
public class DiscussionPostFragment extends AppFragment implements View.OnClickListener {
    private static final String ARG_TAGLINE = "tagline";
    /**
     * Package-private because DiscussionThreadFragment.getEntry reads it.
     */
    static final String ENTRY_DISCUSSION_POST = "discussion_post";

    private EditText titleInput;
    private EditText messageInput;
    private EditText tagsInput;

    public static DiscussionPostFragment withTagline(String tagline) {
        DiscussionPostFragment fragment = new DiscussionPostFragment();
        fragment.setArguments(new BundleBuilder().putString(ARG_TAGLINE, tagline).toBundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_new_question);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discussion_post, container, false);
        titleInput = (EditText) rootView.findViewById(R.id.post_title_input);
        messageInput = (EditText) rootView.findViewById(R.id.post_message_input);
        tagsInput = (EditText) rootView.findViewById(R.id.post_tags_input);
        // On restore the title field keeps the text it saved itself, so the tagline does not
        // overwrite the user's edits.
        if (savedInstanceState == null)
            titleInput.setText(getArguments().getString(ARG_TAGLINE));
        rootView.findViewById(R.id.post_button).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        String title = titleInput.getText().toString();
        String message = messageInput.getText().toString();
        boolean isValid = true;
        // Both fields are checked before returning, so every empty field gets its error on the
        // same tap.
        for (EditText input : new EditText[]{titleInput, messageInput}) {
            if (StringUtils.isNullOrWhitespace(input.getText().toString())) {
                input.setError(getString(R.string.discussion_field_empty));
                isValid = false;
            }
        }
        if (!isValid)
            return;

        List<String> tags = new ArrayList<>();
        // Trimming first matters because splitting " a b" on whitespace yields a leading empty
        // string. The isEmpty check also drops the single "" that a blank field splits into. So "
        // java  android " gives [java, android], and a blank field gives no tags.
        for (String tag : tagsInput.getText().toString().trim().split("\\s+")) {
            if (!tag.isEmpty())
                tags.add(tag);
        }
        // The title and the message are sent untrimmed; only the validity check ignores the
        // whitespace around them.
        getApp().getWebService().request(PostResult.class, "Discussion/CreatePost",
                ParamMap.create().add("title", title).add("message", message).add("tags", tags),
                new Response.Listener<PostResult>() {
                    @Override
                    public void onResponse(PostResult response) {
                        if (!isAlive())
                            return;
                        // Every failure shows the no-connection dialog, whatever the error was.
                        if (response.isSuccessful())
                            navigate(DiscussionThreadFragment.create(response.getPost(), false));
                        else
                            MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                    }
                });
    }

    @Override
    public String getEntryName() {
        return ENTRY_DISCUSSION_POST;
    }
}
