/*
 * Fluent builder for a showcase run: the id keys the stored shown flag, startDelay in milliseconds
 * defers the first overlay, and items show in insertion order.
 */
package com.zenradex.app.showcase;

import java.util.ArrayList;
import java.util.List;

public class ShowcaseSequence {
    String id;
    int startDelay;
    List<ShowcaseItem> items = new ArrayList<>();

    private ShowcaseSequence(String id) {
        this.id = id;
    }

    public static ShowcaseSequence create(String id) {
        return new ShowcaseSequence(id);
    }

    public ShowcaseSequence withStartDelay(int millis) {
        startDelay = millis;
        return this;
    }

    public ShowcaseSequence addItem(ShowcaseItem item) {
        items.add(item);
        return this;
    }
}
