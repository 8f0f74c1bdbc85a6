/*
 * Signs in test accounts on the stub server and drives the Learn tab, lessons, the course picker,
 * course management, the certificate and the prompts, mostly by tapping visible text. Each test
 * sets activity from a Journey step, and the private helpers wrap Journey's find, await and tap
 * for that activity. Module progress is read from a row's own views: the bar's value, or -1 while
 * the lock shows. A lost connection is imitated by blanking the API URL in settings, and the saved
 * URL is put back before the steps that must reach the server.
 */
package com.zenradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenradex.app.adapters.FeedAdapter;
import com.zenradex.app.dialogs.LevelUpDialog;
import com.zenradex.app.fragments.CourseFragment;
import com.zenradex.app.fragments.LessonFragment;
import com.zenradex.app.fragments.SimilarFragment;
import com.zenradex.app.fragments.profile.FeedFragment;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.app.fragments.profile.ManageCoursesFragment;
import com.zenradex.core.ProgressManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The Learn tab, lessons and their progress, the certificate, the prompts. */
@RunWith(RobolectricTestRunner.class)
public class LearnTest extends Journey {
    /**
     * Set at the start of each test and replaced after recreate; every helper reads it, so it must
     * be set before any of them runs.
     */
    private ProfileActivity activity;

    private View find(String text) {
        return find(activity, text);
    }

    /**
     * Checks once, with no waiting, unlike await.
     */
    private boolean shows(String text) {
        return find(text) != null;
    }

    private void await(String text) throws Exception {
        await(activity, text);
    }

    private void tap(String text) throws Exception {
        tap(activity, text);
    }

    private void learnTab() throws Exception {
        // The tab layout belongs to home, so the wait for HomeFragment must come before the tab is
        // looked up; tab 0 is Learn.
        assertTrue(MainLooper.runFor(10000, () -> Journey.shown(activity) instanceof HomeFragment));
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        MainLooper.runFor(300, null);
    }

    /** The arguments of the level-up popup, once it shows. */
    private Bundle levelUp() throws Exception {
        // The popup is found by its class name as tag; its arguments carry fromLevel, fromXp and
        // toXp, which the tests compare.
        assertTrue("level-up", MainLooper.runFor(10000, () -> activity.getSupportFragmentManager()
                .findFragmentByTag(LevelUpDialog.class.getName()) != null));
        return activity.getSupportFragmentManager().findFragmentByTag(LevelUpDialog.class.getName()).getArguments();
    }

    private void answer(String typed) throws Exception {
        ((EditText) activity.findViewById(R.id.quiz_input)).setText(typed);
        // tap waits for "Check" to show, so the typed answer is in place before the check runs.
        tap("Check");
    }

    /** Row of the module (or the certificate) in the Learn tab: its progress, or -1 when locked. */
    private int progressOf(String name) throws Exception {
        await(name);
        return progress(name);
    }

    private int progress(String name) {
        // The row is the direct parent of the name's text view; the lock is checked first because
        // a locked row's bar is not read.
        View row = (View) find(name).getParent();
        if (row.findViewById(R.id.module_locked).getVisibility() == View.VISIBLE) return -1;
        // The values the tests expect are 0, 50 and 100 for modules not begun, half done and
        // finished.
        return ((ProgressBar) row.findViewById(R.id.module_progress)).getProgress();
    }

    @Test
    public void learnTabPicksCourseShowsModulesAndManagesCourses() throws Exception {
        activity = Journey.home("ada@example.com", "ada-pass-1");
        learnTab();
        await("Python Basics");
        // The stub server's starting progress for the first account: the first module finished,
        // the second not begun, the certificate half way.
        assertEquals(100, progressOf("Getting Started"));
        assertEquals(0, progressOf("Control Flow"));
        assertEquals(50, progressOf("Certificate"));

        // JavaScript picked, and Python again before JavaScript came: Python's modules stay, and open.
        CourseFragment learn = page(activity, CourseFragment.class);
        learn.onClick(null, 1);
        learn.onClick(null, 0);
        // Two seconds lets both loads finish, so a late answer for the first pick would show by
        // now; "Functions" staying absent proves it was dropped.
        MainLooper.runFor(2000, null);
        assertEquals(100, progressOf("Getting Started"));
        assertFalse(shows("Functions"));
        tap("Getting Started");
        await("print()");
        // Back leaves the module's lessons for home, and learnTab selects the Learn tab again.
        activity.onBackPressed();
        learnTab();

        // "Change" opens the course picker, where the course names are tapped.
        tap("Change");
        tap("JavaScript Essentials");
        assertEquals(-1, progressOf("Functions"));
        assertEquals(50, progressOf("Basics"));
        tap("Functions");
        // A locked module only raises a toast; the next line checks that no lesson screen opened.
        assertEquals(activity.getString(R.string.module_locked_message), ShadowToast.getTextOfLatestToast());
        assertFalse(Journey.shown(activity) instanceof LessonFragment);

        tap("Change");
        tap("Python Basics");
        tap("Change");
        tap("Manage");
        assertTrue(MainLooper.runFor(10000, () -> Journey.shown(activity) instanceof ManageCoursesFragment));
        // tapInRow presses the add, remove and reset buttons of each course row on the manage
        // screen.
        tapInRow("C++ Fundamentals", R.id.course_add_button);
        tapInRow("JavaScript Essentials", R.id.course_remove_button);
        tapInRow("Python Basics", R.id.course_reset_button);
        // The reset asks for confirmation first, and the second it is given lets the server's
        // answer come back.
        tap("Reset");
        MainLooper.runFor(1000, null);
        activity.onBackPressed();

        learnTab();
        await("Python Basics");
        ProgressBar header = activity.findViewById(R.id.course_progress);
        // The header bar shows the whole course's progress; waiting for 0 means the reset has been
        // applied.
        assertTrue(MainLooper.runFor(10000, () -> header.getProgress() == 0));
        assertEquals(0, progressOf("Getting Started"));
        // With the first module reset, the second is locked again.
        assertEquals(-1, progressOf("Control Flow"));
        // The reset keeps Ada's level: the lessons taken again offline cross level 5 at the next sync.
        String url = App.getInstance().getSettings().getApiUrl();
        // An empty URL makes every request fail, so the lessons below are recorded only on the
        // device.
        App.getInstance().getSettings().setApiUrl("");
        tap("Getting Started");
        tap("print()");
        tap("Check");
        tap("Continue");
        answer("6");
        tap("Continue");
        // Restored before the course change, whose load pushes the pending changes to the server.
        App.getInstance().getSettings().setApiUrl(url);
        tap("Change");
        tap("C++ Fundamentals");
        // The push happens at the course change, so the level-up popup comes after it, from level
        // 4.
        assertEquals(4, levelUp().getInt("fromLevel"));
        tap("Change");
        // In the picker: the Play tab beside Learn shows a contest in JavaScript.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // C++ was added on the manage screen, and the picker ends with the manage entry.
        assertTrue(find(picker, "C++ Fundamentals") != null && find(picker, "Manage your courses") != null);
        // JavaScript was removed on the manage screen, so the picker no longer lists it.
        assertNull(find(picker, "JavaScript Essentials"));

        // Turned with the picker open: the screen is made again, on the Learn tab.
        activity.recreate();
        // recreate destroys this activity and builds a new one; the old reference is stale, so the
        // current one is taken from App.
        MainLooper.runFor(500, null);
        activity = (ProfileActivity) App.getInstance().getActivity();
        learnTab();
        // The course picked before the recreation is still the one shown.
        await("C++ Fundamentals");
    }

    private void tapInRow(String name, int buttonId) throws Exception {
        await(name);
        // The course row is the grandparent of the name's text view, and the buttons sit inside
        // it.
        View row = (View) find(name).getParent().getParent();
        row.findViewById(buttonId).performClick();
        // A second for the server's answer before the next row is pressed.
        MainLooper.runFor(1000, null);
    }

    /** Home's Feed tab, with its first page. */
    private RecyclerView feedTab() throws Exception {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Tab 2 is the Feed; the wait ends once the adapter holds at least one item of the first
        // page.
        RecyclerView feed = page(activity, FeedFragment.class).getView().findViewById(R.id.recycler_view);
        assertTrue(MainLooper.runFor(10000, () -> ((FeedAdapter) feed.getAdapter()).getCount() > 0));
        return feed;
    }

    @Test
    public void coursePreviewOpensTheCourseInTheLearnTab() throws Exception {
        activity = Journey.home("ada@example.com", "ada-pass-1");
        learnTab();
        await("Getting Started");
        // Ada's feed row of the course she started.
        RecyclerView feed = feedTab();
        FeedAdapter items = (FeedAdapter) feed.getAdapter();
        // Scans for the first course-started item of course id 2; the loop has no end other than a
        // match.
        int row = 0;
        while (items.getItem(row).getType() != FeedAdapter.TYPE_COURSE_STARTED || items.getItem(row).getCourse().getId() != 2) row++;
        // row scrolls the item into view; the click opens the course's preview.
        row(feed, row).performClick();
        await("Open course");
        tap("Open course");
        await("Basics");
        // Page 0 is the Learn tab, so the course opened from the feed shows there, with its module
        // "Basics".
        assertEquals(0, ((HomeFragment) Journey.shown(activity)).getPage());
    }

    @Test
    public void moduleTakenToTheEndPushesProgressLevelsUpAndUnlocksAnAchievement() throws Exception {
        activity = Journey.home("ada@example.com", "ada-pass-1");
        learnTab();
        tap("Control Flow");
        await("Which keyword starts a condition?");
        // A wrong answer first, then Retry and the right one, so both the wrong and the correct
        // sound are played.
        tap("when");
        tap("Check");
        await("Wrong answer");
        tap("Retry");
        tap("if");
        tap("Check");
        await("Correct!");
        tap("Continue");

        // The two typed answers finish the module's last lessons.
        answer("012");
        tap("Continue");
        answer("break");
        tap("Continue");
        assertTrue(MainLooper.runFor(10000, () -> Journey.shown(activity) instanceof HomeFragment));
        // Online, the progress was pushed as the module ended, so no change is left pending.
        assertFalse(App.getInstance().getProgressManager().hasChanges());
        assertEquals(100, progressOf("Control Flow"));

        // "Graduate" is the achievement the finished module unlocks.
        await("Graduate");
        // The module-completed prompt: share it, or (play being on) at random the prompt to play.
        assertTrue(MainLooper.runFor(10000, () -> shows("Module completed!") || shows("Ready to play?")));
        Bundle levelUp = levelUp();
        // The SoundService's pool, whose Robolectric shadow records every sound resource played.
        SoundPool sounds = sounds();
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sound_wrong));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sound_correct));
        assertEquals(4, levelUp.getInt("fromLevel"));
        // The popup goes from level 4 at 140 XP to 250 XP, the values the stub server gives for
        // this push.
        assertEquals(140, levelUp.getInt("fromXp"));
        assertEquals(250, levelUp.getInt("toXp"));

        // The push is news in Ada's feed, the newest first.
        FeedAdapter feed = (FeedAdapter) feedTab().getAdapter();
        // The feed may load before the push reaches it, so the first item is waited for.
        assertTrue(MainLooper.runFor(10000, () -> feed.getItem(0).getType() == FeedAdapter.TYPE_LEVELED_UP));
        assertEquals("reached level 5", feed.getItem(0).getTitle());
        assertEquals("Graduate", feed.getItem(1).getAchievement().getTitle());
        assertEquals(FeedAdapter.TYPE_COURSE_COMPLETED, feed.getItem(2).getType());
        assertEquals(FeedAdapter.TYPE_MODULE_COMPLETED, feed.getItem(3).getType());
    }

    @Test
    public void lessonDoneOfflineIsKeptAcrossARestartAndPushedAtTheNextSync() throws Exception {
        activity = Journey.home("ada@example.com", "ada-pass-1");
        learnTab();
        App app = App.getInstance();
        String url = app.getSettings().getApiUrl();
        // Blanking the URL makes the lesson below be kept only on the device.
        app.getSettings().setApiUrl("");
        tap("Control Flow");
        tap("if");
        tap("Check");
        tap("Continue");
        // The next lesson's code showing means the first lesson is done, and back leaves the
        // module.
        await("for i in range(3):\n    print(i, end='')");
        activity.onBackPressed();
        assertEquals(50, progressOf("Control Flow"));
        // The finished lesson waits in the progress manager as an unpushed change.
        assertTrue(app.getProgressManager().hasChanges());

        // A new start reads the progress from the cache.
        ProgressManager restarted = new ProgressManager(app.getWebService(), app.getStorage(), app.getCourseManager(),
                app.getUserManager(), app.getAchievementManager());
        restarted.initializeFromCache();
        // Read from storage alone, it still has the pending change and knows the lesson is done.
        assertTrue(restarted.hasChanges() && restarted.isLessonCompleted(1021));

        // Back online, loading a course syncs: the change is pushed, then the server's progress taken.
        app.getSettings().setApiUrl(url);
        tap("Change");
        tap("JavaScript Essentials");
        await("Functions");
        // Loading JavaScript syncs: the wait ends once the change has been pushed.
        assertTrue(MainLooper.runFor(10000, () -> !app.getProgressManager().hasChanges()));
        tap("Change");
        tap("Python Basics");
        // Back on Python, the progress now comes from the server, and it matches the 50 recorded
        // offline.
        assertTrue(MainLooper.runFor(10000, () -> shows("Control Flow") && progress("Control Flow") == 50));
    }

    @Test
    public void certificateOfAFinishedCourseIsSharedAndSavedAndSimilarCoursesFollow() throws Exception {
        // The second account has finished Python, so its certificate is complete.
        activity = Journey.home("ben@example.com", "ben-pass-2");
        learnTab();
        assertEquals(100, progressOf("Certificate"));
        tap("Certificate");
        await("You completed Python Basics.");
        ImageView image = activity.findViewById(R.id.certificate_image);
        // Full opacity marks the certificate image as shown; until then sharing and saving are not
        // tested.
        assertTrue(MainLooper.runFor(10000, () -> image.getAlpha() == 1f));
        // A finished course offers no Continue button on its certificate.
        assertFalse(shows("Continue"));

        tap("Share");
        // Share starts a chooser; the intent inside it carries the picture.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is handed over through the app's file provider, not as a file path.
        assertEquals("com.zenradex.app.fileprovider", uri.getAuthority());

        // Mounted storage makes the public pictures folder available to the save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Zenradex/Certificate.jpg");
        tap("Save");
        // Without the write permission the save is refused with a message, and no file is written.
        await("Storage access was denied.");
        assertFalse(saved.exists());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap("Save");
        // Once the permission is granted, the same button writes a non-empty file.
        assertTrue(saved.length() > 0);
        assertEquals("Certificate saved to Gallery", ShadowToast.getTextOfLatestToast());

        // The one-app build hides Continue on a finished course; other builds open this from it.
        activity.navigate(new SimilarFragment());
        await("JavaScript Essentials");
        tap("C++ Fundamentals");
        // "Introduction" shows once the tapped course has opened.
        await("Introduction");
        tap("Certificate");
        // An unfinished course's certificate shows the incomplete text instead of the picture,
        // with no Share.
        await(activity.getString(R.string.incomplete_course_text));
        assertFalse(shows("Share"));
        tap("Continue");
        // Continue returns home.
        assertTrue(MainLooper.runFor(10000, () -> Journey.shown(activity) instanceof HomeFragment));
    }

    @Test
    public void oneAppDialogAtTheFirstHomeAndTheNavigationTutorialAtTheSecond() throws Exception {
        // signIn rather than home, so the one-app offer is still open.
        activity = Journey.signIn("ada@example.com", "ada-pass-1");
        tap("Get the app");
        // "Get the app" opens the store entry of the one-app package by its market link.
        assertEquals(Uri.parse("market://details?id=com.zenradex"), shadowOf(activity).getNextStartedActivity().getData());
        // The key holds -1 until the popup is answered; a positive value means it was recorded.
        assertTrue(App.getInstance().getStorage().getLong(ExperienceManager.LAUNCH_POPUP_GET_ONE_APP, -1) > 0);
        // The offer closes after its button is pressed.
        assertFalse(shows("All courses in one app"));

        learnTab();
        tap("Certificate");
        tap("Continue");
        // Coming home a second time shows the navigation tutorial, and the offer does not come
        // back.
        await("Find your way around");
        assertFalse(shows("All courses in one app"));
    }

    @Test
    public void progressPromptAsksToRateTheAppAfterALesson() throws Exception {
        // The device has the One App, so no promotion opens on home.
        ComponentName oneApp = new ComponentName("com.zenradex", "com.zenradex.Main");
        ShadowPackageManager packages = shadowOf(App.getInstance().getPackageManager());
        packages.addActivityIfNotPresent(oneApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity under the one-app package makes the app find it installed.
        packages.addIntentFilterForActivity(oneApp, launcher);

        activity = Journey.signIn("ada@example.com", "ada-pass-1");
        learnTab();
        tap("Control Flow");
        // With the one-app package present, no promotion shows before the lesson.
        assertFalse(shows("All courses in one app"));
        tap("if");
        tap("Check");
        // A prompt waits 30 s from the last dialog, here the sign-in's loading dialog.
        MainLooper.runFor(30000, null);
        // Continue ends the lesson, and the rate prompt shows.
        tap("Continue");
        // Signed in, in the one-app build: the rate prompt is the only one offered. With no store
        // app on the device, only a browser, the store's web page opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // The only activity that handles https views stands for the browser.
        packages.addIntentFilterForActivity(browser, web);
        tap("Rate");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.zenradex.app"), shadowOf(activity).getNextStartedActivity().getData());
        // The storage flag records that the rate prompt was answered.
        assertTrue(App.getInstance().getStorage().getBoolean("ProgressPopupRate", false));
    }
}
