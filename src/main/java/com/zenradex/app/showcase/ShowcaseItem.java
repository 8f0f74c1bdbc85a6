/*
 * Fluent builder for one overlay target. Its fields are package-private so Showcase reads them
 * directly, and a title or message left at 0 is skipped when the overlay is built.
 */
package com.zenradex.app.showcase;

import android.support.annotation.StringRes;
import android.view.View;

/**
 * One highlighted view of a sequence; the title is optional.
 */
public class ShowcaseItem {
    View view;
    int titleRes;
    int messageRes;
    /**
     * At 1 the ring's diameter equals the view's larger side.
     */
    float radiusScale = 1f;

    private ShowcaseItem(View view) {
        this.view = view;
    }

    public static ShowcaseItem forView(View view) {
        return new ShowcaseItem(view);
    }

    public ShowcaseItem withTitle(@StringRes int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public ShowcaseItem withMessage(@StringRes int messageRes) {
        this.messageRes = messageRes;
        return this;
    }

    public ShowcaseItem withRadiusScale(float radiusScale) {
        this.radiusScale = radiusScale;
        return this;
    }
}
