package com.zenradex.app;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.stub.ApiServer;

import org.robolectric.Robolectric;

/** The ways a user takes into the app, from its launcher, for the tests of what lies beyond. */
public final class Journey {

    private Journey() {
    }

    /** Starts the stub server and points the app's web service at it. */
    public static ApiServer server() throws Exception {
        ApiServer server = ApiServer.start();
        App.getInstance().getSettings().setApiUrl(server.getUrl());
        return server;
    }

    public static ProfileActivity launch() {
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    /** The fragment the activity shows. */
    public static Fragment shown(ProfileActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static boolean isShown(ProfileActivity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** First start: the sign-in form, filled in and sent; then the follow suggestions, and Continue to home. */
    public static ProfileActivity signIn(String email, String password) throws Exception {
        ProfileActivity activity = launch();
        assertTrue("sign-in form", MainLooper.runFor(10000, () -> isShown(activity, R.id.login_button)));
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        assertTrue("follow suggestions", MainLooper.runFor(10000, () -> isShown(activity, R.id.follow_continue)));
        activity.findViewById(R.id.follow_continue).performClick();
        assertTrue("home", MainLooper.runFor(10000, () -> shown(activity) instanceof HomeFragment));
        return activity;
    }
}
