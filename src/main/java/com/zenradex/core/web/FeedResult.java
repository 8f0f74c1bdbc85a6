/*
 * A service answer with feed entries; the list starts empty on a fresh object.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class FeedResult extends ServiceResult {
    private List<FeedItem> feed = new ArrayList<>();

    public List<FeedItem> getFeed() {
        return feed;
    }
}
