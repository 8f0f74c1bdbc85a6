/*
 * Checks that the action and data extras of an intent route ProfileActivity to the right fragment.
 * It covers both paths: an activity built fresh from the intent, and an intent delivered to the
 * running activity through onNewIntent. The shared scenario takes a Start that turns an intent
 * into the activity to inspect, so one list of actions runs on both paths. For each action, opens
 * waits until the shown fragment has the expected class and a view, and its view passes the given
 * predicate.
 */
package com.zenradex.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zenradex.app.fragments.challenge.ResultFragment;
import com.zenradex.app.fragments.discussion.DiscussionThreadFragment;
import com.zenradex.app.fragments.playground.CodeEditorFragment;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.app.fragments.profile.NotificationsFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

/** The actions a notification hands the launcher open their screens, on a later start and on the running app. */
@RunWith(RobolectricTestRunner.class)
public class IntentActionsTest extends Journey {

    /**
     * Produces the activity to inspect for an intent, either a newly built one or the same running
     * instance.
     */
    private interface Start {
        ProfileActivity with(Intent intent);
    }

    /**
     * Puts the action and data as extras on an intent aimed at ProfileActivity; a null data extra
     * is used for actions that take none.
     */
    private static Intent action(String action, String data) {
        return new Intent(App.getInstance(), ProfileActivity.class)
                .putExtra(AppActivity.EXTRA_INTENT_ACTION, action).putExtra(AppActivity.EXTRA_INTENT_DATA, data);
    }

    /**
     * Matches a view tree that contains the given text anywhere, using the inherited find.
     */
    private static Predicate<View> text(String text) {
        return view -> find(view, text) != null;
    }

    /**
     * The first 300 ms let the start settle. The check then waits up to 10 s, and its failure
     * message names the action and data.
     */
    private static void opens(Start start, String action, String data, Class<?> screen, Predicate<View> sees) throws Exception {
        ProfileActivity activity = start.with(action(action, data));
        MainLooper.runFor(300, null);
        assertTrue(action + " " + data, MainLooper.runFor(10000, () -> {
            Fragment shown = Journey.shown(activity);
            return screen.isInstance(shown) && shown.getView() != null && sees.test(shown.getView());
        }));
    }

    /** Seeded data: contest 1 (Ben 3 : 5 Ada), question 3, Ben (user 2), Ben's code "Greeting", Ada's badge 2. */
    private static void eachActionOpensItsScreen(Start start) throws Exception {
        // Nothing to open: these leave the app at home.
        opens(start, "CheckAchievements", null, HomeFragment.class, view -> true);
        // LoadContest without data, and LoadDiscussion with "0", stay on home.
        opens(start, "LoadContest", null, HomeFragment.class, view -> true);
        opens(start, "LoadDiscussion", "0", HomeFragment.class, view -> true);

        opens(start, "LoadContest", "1", ResultFragment.class, text("3 : 5"));
        opens(start, "LoadDiscussion", "3", DiscussionThreadFragment.class, text("What is the difference between let and const?"));
        // LoadLessonComments opens the notifications screen rather than comments.
        opens(start, "LoadLessonComments", "1021", NotificationsFragment.class, text("Ben Okafor started following you"));
        opens(start, "LoadProfile", "2", ProfileFragment.class, text("Ben Okafor"));
        opens(start, "LoadCode", "cHq4Zt8mKe2a", CodeEditorFragment.class, text("Greeting"));
        // The badge action opens the signed-in user's own profile, with its pager on page 3.
        opens(start, "ShowAchievement", "2", ProfileFragment.class,
                view -> find(view, "Ada Stone") != null && ((ViewPager) view.findViewById(R.id.profile_pager)).getCurrentItem() == 3);
        opens(start, "OpenNotifications", null, NotificationsFragment.class, text("Dana Reyes started following you"));
    }

    /**
     * Signs in once; each start clears the app's state and builds a new activity from the intent,
     * as a launch without a running app would.
     */
    @Test
    public void eachActionOpensItsScreenOnALaterStart() throws Exception {
        Journey.signIn("ada@example.com", "ada-pass-1");
        eachActionOpensItsScreen(intent -> {
            App.getInstance().uninitialize();
            return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        });
    }

    @Test
    public void eachActionOpensItsScreenOnTheRunningApp() throws Exception {
        // Every action goes to this one activity instance, so each check starts from the screen
        // left by the previous action.
        ProfileActivity activity = Journey.signIn("ada@example.com", "ada-pass-1");
        eachActionOpensItsScreen(intent -> {
            activity.onNewIntent(intent);
            return activity;
        });
    }
}
