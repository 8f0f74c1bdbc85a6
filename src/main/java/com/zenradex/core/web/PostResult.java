/*
 * A service answer carrying one discussion post.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Post;

public class PostResult extends ServiceResult {
    private Post post;

    public Post getPost() {
        return post;
    }
}
