/*
 * A service answer listing the discussion posts found; the list starts empty on a fresh object.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Post;

import java.util.ArrayList;
import java.util.List;

public class SearchDiscussionResult extends ServiceResult {
    private List<Post> posts = new ArrayList<>();

    public List<Post> getPosts() {
        return posts;
    }
}
