package com.zenradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zenradex.app.fragments.SplashLoginFragment;
import com.zenradex.app.fragments.profile.OnboardingFragment;
import com.zenradex.stub.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J1: the launcher starts; courses come from the server, or the cache; the sign-in screen or onboarding follows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ApiServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    private static ProfileActivity launch() {
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    private static boolean signInShown(ProfileActivity activity) {
        View login = activity.findViewById(R.id.login_layout);
        return login != null && login.getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstStartShowsSplashRetriesUntilServerAnswersThenSignIn() throws Exception {
        server = ApiServer.start();
        App.getInstance().getSettings().setApiUrl(server.getUrl());
        server.stop();

        ProfileActivity activity = launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SplashLoginFragment);
        assertTrue("no-connection dialog", MainLooper.runFor(10000, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing();
        }));
        assertTrue(!App.getInstance().isInitialized() && !signInShown(activity));

        server = ApiServer.start();
        App.getInstance().getSettings().setApiUrl(server.getUrl());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("sign-in screen", MainLooper.runFor(10000, () -> signInShown(activity)));
        assertEquals(3, App.getInstance().getCourseManager().getCourses().size());
    }

    @Test
    public void laterStartWithCachedCoursesSkipsSplashToOnboarding() throws Exception {
        server = ApiServer.start();
        App.getInstance().getSettings().setApiUrl(server.getUrl());
        ProfileActivity first = launch();
        assertTrue(MainLooper.runFor(10000, () -> signInShown(first)));
        server.stop();
        server = null;

        App.getInstance().uninitialize();
        ProfileActivity later = launch();
        assertTrue(MainLooper.runFor(10000,
                () -> later.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OnboardingFragment));
        assertEquals(3, App.getInstance().getCourseManager().getCourses().size());
    }
}
