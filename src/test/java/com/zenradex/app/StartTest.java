/*
 * Runs two start-up journeys against the stub server. In the first, the server is down at launch,
 * and the no-connection dialog's positive button is pressed once a fresh server is up. In the
 * second, a first launch reaches sign-in, and a later launch must then reach onboarding with the
 * server stopped. signInShown is the check both use for the sign-in screen.
 */
package com.zenradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zenradex.app.fragments.SplashLoginFragment;
import com.zenradex.app.fragments.profile.OnboardingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher starts; courses come from the server, or the cache; the sign-in screen or onboarding follows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Journey {

    /**
     * The sign-in layout counts only while it exists in the current view tree and is VISIBLE; a
     * layout that is absent or hidden reads as not shown.
     */
    private static boolean signInShown(ProfileActivity activity) {
        View login = activity.findViewById(R.id.login_layout);
        return login != null && login.getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstStartShowsSplashRetriesUntilServerAnswersThenSignIn() throws Exception {
        // Stopped before launch, so the app's first requests find no server.
        server.stop();

        ProfileActivity activity = launch();
        assertTrue(shown(activity) instanceof SplashLoginFragment);
        assertTrue("no-connection dialog", MainLooper.runFor(10000, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing();
        }));
        // While the dialog is up, the app must neither count as initialized nor show sign-in.
        assertTrue(!App.getInstance().isInitialized() && !signInShown(activity));

        // A new server must be up before the button is pressed, or the retry meets no server
        // again.
        server = server();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("sign-in screen", MainLooper.runFor(10000, () -> signInShown(activity)));
        assertEquals(3, App.getInstance().getCourseManager().getCourses().size());
    }

    @Test
    public void laterStartWithCachedCoursesSkipsSplashToOnboarding() throws Exception {
        ProfileActivity first = launch();
        assertTrue(MainLooper.runFor(10000, () -> signInShown(first)));
        // From here no server answers, so the later launch can only use what the first left
        // behind.
        server.stop();

        // Resets the app's state so that the next launch goes through start-up again.
        App.getInstance().uninitialize();
        ProfileActivity later = launch();
        assertTrue(MainLooper.runFor(10000, () -> shown(later) instanceof OnboardingFragment));
        assertEquals(3, App.getInstance().getCourseManager().getCourses().size());
    }
}
