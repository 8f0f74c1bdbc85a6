package com.zenradex.app.showcase;

import android.app.Activity;

import com.zenradex.app.App;

/**
 * Runs intro sequences over an activity. A sequence that was shown or dismissed once is not shown
 * again; that state is kept in storage under "showcase_" + sequence id.
 */
public class Showcase {
    private Activity activity;

    public Showcase(Activity activity) {
        this.activity = activity;
    }

    public boolean isDismissed(String sequenceId) {
        return App.getInstance().getStorage().getBoolean("showcase_" + sequenceId, false);
    }

    public void startSequence(ShowcaseSequence sequence) {
        throw new UnsupportedOperationException("J14, J17: intro showcase");
    }
}
