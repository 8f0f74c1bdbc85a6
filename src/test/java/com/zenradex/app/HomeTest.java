/*
 * Drives the signed-in home screen end to end under Robolectric. Each test signs in through home,
 * clicks views found by id, and advances the main looper with MainLooper.runFor, whose boolean
 * result the asserts check against a condition and a time limit. The helpers list, badge, pull and
 * highlighted act on whatever fragment Journey.shown reports, so every check depends on the screen
 * that the clicks and back presses before it reached. All network steps go to the shared server,
 * and stopping it partway through a test is what produces the connection errors that the later
 * asserts expect.
 */
package com.zenradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenradex.app.adapters.FeedAdapter;
import com.zenradex.app.dialogs.NotificationsDialog;
import com.zenradex.app.fragments.CourseFragment;
import com.zenradex.app.fragments.challenge.PlayFragment;
import com.zenradex.app.fragments.challenge.ResultFragment;
import com.zenradex.app.fragments.discussion.DiscussionFragment;
import com.zenradex.app.fragments.discussion.DiscussionThreadFragment;
import com.zenradex.app.fragments.playground.CodesFragment;
import com.zenradex.app.fragments.profile.FeedFragment;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.app.fragments.profile.NotificationsFragment;
import com.zenradex.app.fragments.profile.settings.SettingsFragment;
import com.zenradex.app.fragments.quiz_builder.CreateQuizFragment;
import com.zenradex.core.models.FeedItem;
import com.zenradex.core.models.User;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Home with its tabs and badge, the feed, the notifications, the Play tab and
 * challenges; from the launcher, signed in through the real form. Dana has no courses, so her
 * Learn tab shows its empty state rather than module rows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Journey {

    /**
     * Every list screen used here keeps its rows under the same recycler_view id, so this works
     * for the feed, Play, notifications and thread fragments alike. The fragment's view must
     * already exist, or getView() returns null and the lookup throws.
     */
    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    /**
     * Returns the badge text, or an empty string when the count view is not shown. A hidden badge
     * therefore compares equal to "" rather than to any number.
     */
    private static String badge(ProfileActivity activity) {
        // The notifications action view is a group whose child at index 1 is the count text; a
        // group with fewer children would make this throw.
        TextView count = (TextView) ((ViewGroup) activity.findViewById(R.id.action_notifications)).getChildAt(1);
        return count.isShown() ? count.getText().toString() : "";
    }

    /**
     * Pull to refresh: the gesture's end, whose animation Robolectric does not draw, hands the
     * refresh to the layout's listener, as here.
     */
    private static void pull(Fragment fragment) throws Exception {
        // The layout is looked up in the given fragment's own view, so the same helper refreshes
        // the feed or the notifications list.
        SwipeRefreshLayout layout = fragment.getView().findViewById(R.id.refresh_layout);
        // mListener is a private field of the support SwipeRefreshLayout; reflection reaches the
        // listener the fragment registered, which no public getter returns.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set before the listener runs, matching the layout's state at the end of a
        // real pull.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Uses the account with no courses, so the Learn tab can be checked for its empty state.
     */
    @Test
    public void homeSwitchesFiveTabsKeepsTheSelectionAndBackReturnsToTheFeed() throws Exception {
        ProfileActivity activity = home("dana@example.com", "dana-pass-4");
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // titles[i] and pages[i] describe tab i, so their order must match the pager's tab order.
        String[] titles = {"Learn", "Play", "Feed", "Playground", "Discussion"};
        Class<?>[] pages = {CourseFragment.class, PlayFragment.class, FeedFragment.class, CodesFragment.class, DiscussionFragment.class};
        assertEquals(5, tabs.getTabCount());
        // The feed, at index 2, is the page selected when home first appears.
        assertEquals(2, pager.getCurrentItem());
        // Two unseen notifications are counted for this account at sign-in.
        assertEquals("2", badge(activity));
        for (int i = 0; i < 5; i++) {
            tabs.getTabAt(i).select();
            // Gives the tab change and the pager's fragment transactions time to settle before the
            // title and page are checked.
            MainLooper.runFor(1000, null);
            assertEquals(titles[i], tabs.getTabAt(i).getText());
            assertEquals(titles[i], activity.getSupportActionBar().getTitle());
            // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position,
            // so with i = 2 the tag finds the feed's child fragment.
            assertTrue(pages[i].isInstance(((HomeFragment) Journey.shown(activity)).getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i)));
            if (i == 0)
                assertTrue("no courses yet", Journey.isShown(activity, R.id.no_courses));
        }

        // Leaves the Playground tab selected, so the return from notifications can show that the
        // page is kept.
        tabs.getTabAt(3).select();
        activity.findViewById(R.id.action_notifications).performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof NotificationsFragment));
        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof HomeFragment));
        assertEquals(3, ((HomeFragment) Journey.shown(activity)).getPage());
        // Opening the notifications screen marks them seen, so the badge is empty on return.
        assertEquals("", badge(activity));

        // Back on a tab other than the feed returns to the feed (page 2) instead of closing the
        // activity.
        activity.onBackPressed();
        MainLooper.runFor(500, null);
        assertEquals(2, ((HomeFragment) Journey.shown(activity)).getPage());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof SettingsFragment));
    }

    /**
     * The Play tab lists this account's two contests: one finished, then one still under way.
     */
    @Test
    public void playTabListsContestsOpensAResultAndTheQuizBuilder() throws Exception {
        ProfileActivity activity = home("dana@example.com", "dana-pass-4");
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView contests = list(page(activity, PlayFragment.class));
        // Contests arrive from the server asynchronously, so the count is awaited before any row
        // is read.
        assertTrue(MainLooper.runFor(5000, () -> contests.getAdapter().getItemCount() == 2));
        View finished = row(contests, 0);
        assertEquals("JavaScript Essentials", text(finished, R.id.contest_course));
        assertEquals("Ben Okafor", text(finished, R.id.feed_player_name));
        assertEquals("Dana Reyes", text(finished, R.id.feed_opponent_name));
        // A finished contest shows its score as player : opponent, while the unfinished row below
        // shows "vs".
        assertEquals("2 : 4", text(finished, R.id.feed_challenge_status));
        View underWay = row(contests, 1);
        assertEquals("vs", text(underWay, R.id.feed_challenge_status));

        // Clicking the unfinished contest opens its result; result_content being shown marks the
        // load as done.
        underWay.performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.isShown(activity, R.id.result_content)));
        assertTrue(Journey.shown(activity) instanceof ResultFragment);
        assertEquals("Python Basics", text(activity.getWindow().getDecorView(), R.id.result_course));
        // On the result screen, ids are looked up from the window's decor view, because the row
        // views no longer hold them.
        assertEquals("Dana Reyes", text(activity.getWindow().getDecorView(), R.id.feed_player_name));
        assertEquals("Level 4", text(activity.getWindow().getDecorView(), R.id.feed_opponent_level));
        assertEquals("Under way", text(activity.getWindow().getDecorView(), R.id.result_status));

        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof HomeFragment));
        // The quiz button is awaited again because the Play page's view is shown anew after the
        // back press.
        assertTrue(MainLooper.runFor(5000, () -> Journey.isShown(activity, R.id.create_quiz_button)));
        activity.findViewById(R.id.create_quiz_button).performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof CreateQuizFragment));
    }

    /**
     * Checks the first page of 20 items, the icon and avatar binds on a reused holder, paging to
     * 22 items, and a refresh back to 20.
     */
    @Test
    public void feedShowsTheOwnCardPagesOlderItemsAndRefreshesFromTheNewest() throws Exception {
        ProfileActivity activity = home("ada@example.com", "ada-pass-1");
        FeedFragment feed = page(activity, FeedFragment.class);
        RecyclerView list = list(feed);
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        // The first page holds 20 items; the profile card above them is checked next.
        assertTrue(MainLooper.runFor(5000, () -> adapter.getCount() == 20));
        assertEquals("Ada Stone", text(feed.getView(), R.id.profile_name));
        assertEquals("Level 4", text(feed.getView(), R.id.profile_level));
        assertEquals("2", text(feed.getView(), R.id.profile_codes));
        assertEquals("0", text(feed.getView(), R.id.profile_posts));
        View newest = row(list, 0);
        assertEquals("Ben Okafor completed a challenge", text(newest, R.id.feed_title));
        assertEquals("2 : 4", text(newest, R.id.feed_challenge_status));
        assertFalse(Journey.isShown(activity, R.id.no_activity));

        // A row bound again, to another achievement, before its first icon came: that icon is dropped.
        int graduate = 0, firstSteps = 0;
        while (adapter.getItem(graduate).getType() != FeedAdapter.TYPE_ACHIEVEMENT_UNLOCKED || adapter.getItem(graduate).getAchievement().getId() != 3) graduate++;
        while (adapter.getItem(firstSteps).getType() != FeedAdapter.TYPE_ACHIEVEMENT_UNLOCKED || adapter.getItem(firstSteps).getAchievement().getId() != 1) firstSteps++;
        // Fetches achievement 1's icon through the image manager. One fresh holder is bound to
        // both positions, so the second bind reuses the views of the first.
        Bitmap icon = image(listener -> App.getInstance().getImageManager().getAchievement(1, listener));
        rebind(adapter, adapter.createViewHolder(list, FeedAdapter.TYPE_ACHIEVEMENT_UNLOCKED), graduate, firstSteps, R.id.feed_achievement_icon, icon);
        // So with a challenge row, whose players have avatars: Ben's, then another player's.
        int ben = 0, other = 0;
        while (adapter.getItem(ben).getType() / 100 != 4 || adapter.getItem(ben).getContest().getPlayer().getId() != 2) ben++;
        while (adapter.getItem(other).getType() / 100 != 4 || adapter.getItem(other).getContest().getPlayer().getId() == 2) other++;
        // Both players are marked as having avatars before binding, so each bind has an avatar to
        // ask for.
        adapter.getItem(ben).getContest().getPlayer().setHasAvatar(true);
        User player = adapter.getItem(other).getContest().getPlayer();
        player.setHasAvatar(true);
        Bitmap avatar = image(listener -> App.getInstance().getImageManager().getAvatar(player.getId(), listener));
        // As with the icon, ben is bound before other on the same holder, and the check is made
        // against the avatar fetched for other's player.
        rebind(adapter, adapter.createViewHolder(list, FeedAdapter.TYPE_STARTED_CHALLENGE), ben, other, R.id.feed_player_avatar, avatar);

        // Scrolling far beyond the end reaches the last row, which loads the older items and
        // raises the count from 20 to 22; the last of them is at index 21.
        list.scrollBy(0, 100000);
        assertTrue(MainLooper.runFor(5000, () -> adapter.getCount() == 22));
        assertEquals("Ben Okafor joined", text(row(list, 21), R.id.feed_title));

        // Back at the top, a pull reloads from the newest, so the 22 loaded items give way to a
        // first page of 20.
        list.scrollBy(0, -100000);
        pull(feed);
        assertTrue(MainLooper.runFor(5000, () -> adapter.getCount() == 20));
        assertEquals("Ben Okafor completed a challenge", text(row(list, 0), R.id.feed_title));
    }

    /**
     * Covers an optimistic vote, the 30 s poll that finds the resulting news, polling across
     * navigation and pause, vote state shared with the thread, and rollback when the server is
     * gone.
     */
    @Test
    public void feedVotesAreKeptPolledAsNewActivityAndRolledBackOnFailure() throws Exception {
        ProfileActivity activity = home("ada@example.com", "ada-pass-1");
        FeedFragment feed = page(activity, FeedFragment.class);
        RecyclerView list = list(feed);
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        assertTrue(MainLooper.runFor(5000, () -> adapter.getCount() == 20));
        int code = 0;
        while (adapter.getItem(code).getType() != FeedAdapter.TYPE_POSTED_CODE) code++;
        View row = row(list, code);
        assertEquals("Ben Okafor shared a code", text(row, R.id.feed_title));
        // Counts are shown unsigned at zero and with a plus sign when positive, so one upvote
        // turns "0" into "+1".
        assertEquals("0", text(row, R.id.vote_number));
        row.findViewById(R.id.vote_up).performClick();
        MainLooper.runFor(1000, null);
        assertEquals("+1", text(row, R.id.vote_number));

        // Ada's vote is news in her feed at the next poll, 30 s on; polling goes on when the feed
        // comes back with that news unread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The poll's result shows the new-items banner rather than moving the list.
        assertTrue("new activity", MainLooper.runFor(5000, () -> Journey.isShown(activity, R.id.feed_new_items)));
        // The vote's news is already at index 0 of the adapter while the banner is shown.
        FeedItem liked = adapter.getItem(0);
        assertEquals("Ada Stone liked a code", liked.getUser().getName() + " " + liked.getTitle());
        activity.findViewById(R.id.action_notifications).performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof NotificationsFragment));
        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof HomeFragment));
        // The list is looked up again after returning from notifications, and the later row
        // lookups use this instance.
        RecyclerView back = list(feed);
        // A poll answered while the app is away (its screen kept) is followed by the next one.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // While paused, 30 s of looper time pass so that a poll can be answered away from the
        // screen; after resume, the next 30 s must still bring a poll.
        instrumentation.callActivityOnPause(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        MainLooper.runFor(1000, null);
        instrumentation.callActivityOnResume(activity);
        int question = 0;
        while (adapter.getItem(question).getType() != FeedAdapter.TYPE_POSTED_QUESTION) question++;
        // A second vote, on a question, gives the next poll an upvote item to put at the top.
        row(back, question).findViewById(R.id.vote_up).performClick();
        MainLooper.runFor(1000, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue("polled again", MainLooper.runFor(5000, () -> adapter.getItem(0).getType() == FeedAdapter.TYPE_UPVOTE_POST));
        assertTrue(Journey.isShown(activity, R.id.feed_new_items));
        // Clicking the banner shows the new items and hides the banner.
        activity.findViewById(R.id.feed_new_items).performClick();
        assertFalse(Journey.isShown(activity, R.id.feed_new_items));

        // The question's row opens its thread, where the vote is the same one.
        row(list(feed), question + 1).performClick();
        // The question row is at question + 1 because the shown upvote item now sits above it. The
        // thread's count includes the vote cast in the feed, and its up arrow is selected.
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof DiscussionThreadFragment
                && list(Journey.shown(activity)).getChildCount() > 0));
        View thread = list(Journey.shown(activity)).getChildAt(0);
        assertEquals("+2", text(thread, R.id.vote_number));
        assertTrue(thread.findViewById(R.id.vote_up).isSelected());
        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof HomeFragment));

        // The refresh keeps 20 items and puts the two upvote items on top, so the code row moves
        // from code to code + 2; it still shows +1 with up selected.
        pull(feed);
        assertTrue(MainLooper.runFor(5000, () -> adapter.getCount() == 20 && adapter.getItem(0).getType() == FeedAdapter.TYPE_UPVOTE_POST));
        View voted = row(list(feed), code + 2);
        assertEquals("+1", text(voted, R.id.vote_number));
        assertTrue(voted.findViewById(R.id.vote_up).isSelected());

        // With the server stopped, a down vote first moves the item from +1 to -1 locally; the
        // failed request then restores +1 and up-selected, and shows a No connection message.
        server.stop();
        voted.findViewById(R.id.vote_down).performClick();
        assertEquals(-1, adapter.getItem(code + 2).getVotes());
        assertTrue("rolled back", MainLooper.runFor(5000, () -> "+1".equals(text(voted, R.id.vote_number))));
        assertTrue(voted.findViewById(R.id.vote_up).isSelected());
        assertTrue("no connection", find(activity.getWindow().getDecorView(), "No connection") != null);
    }

    /**
     * Opening a follow notification leads to that user's profile. Following back becomes news in
     * the follower's feed and a notification for the followed account after its next sign-in.
     */
    @Test
    public void aFollowIsTheFollowersNewsAndTellsTheFollowed() throws Exception {
        ProfileActivity activity = home("ada@example.com", "ada-pass-1");
        activity.findViewById(R.id.action_notifications).performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof NotificationsFragment
                && list(Journey.shown(activity)).getAdapter().getItemCount() == 5));
        // Row 3 of the five is the follow notification from the account that is followed back.
        View followed = row(list(Journey.shown(activity)), 3);
        assertEquals("Dana Reyes started following you", text(followed, R.id.notification_text));
        followed.performClick();
        // The profile has to load both the name and the follow button state, so this wait is
        // longer.
        assertTrue("Dana's profile", MainLooper.runFor(10000, () -> showsText(activity, R.id.profile_name, "Dana Reyes")
                && showsText(activity, R.id.profile_follow_button, "Follow")));
        activity.findViewById(R.id.profile_follow_button).performClick();
        assertTrue(MainLooper.runFor(5000, () -> showsText(activity, R.id.profile_follow_button, "Following")));
        // Two back presses leave the profile and then the notifications screen.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof HomeFragment));
        FeedFragment feed = page(activity, FeedFragment.class);
        // A refresh brings in the new follow item, which must be at index 0.
        pull(feed);
        FeedAdapter items = (FeedAdapter) list(feed).getAdapter();
        assertTrue(MainLooper.runFor(5000, () -> items.getCount() > 0 && items.getItem(0).getType() == FeedAdapter.TYPE_FOLLOWING));
        assertEquals("Ada Stone started following Dana Reyes", text(row(list(feed), 0), R.id.feed_title));

        // Ada logs out; Dana, who logs in on the screen that follows, is told.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertTrue(MainLooper.runFor(5000, () -> Journey.isShown(activity, R.id.settings_logout)));
        activity.findViewById(R.id.settings_logout).performClick();
        // Logout finishes this activity and starts another; the next started intent builds the
        // activity used for the second sign-in.
        assertTrue(MainLooper.runFor(5000, activity::isFinishing));
        ProfileActivity dana = Robolectric.buildActivity(ProfileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(MainLooper.runFor(5000, () -> Journey.isShown(dana, R.id.login_button)));
        dana.findViewById(R.id.login_button).performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.isShown(dana, R.id.input_email)));
        logIn(dana, "dana@example.com", "dana-pass-4");
        // Before home, this sign-in passes through a follow screen whose continue button has to be
        // pressed.
        assertTrue(MainLooper.runFor(10000, () -> Journey.isShown(dana, R.id.follow_continue)));
        dana.findViewById(R.id.follow_continue).performClick();
        // The badge now counts 3, with the new follow among them, and that notification is first
        // in the list.
        assertTrue(MainLooper.runFor(5000, () -> "3".equals(badge(dana))));
        dana.findViewById(R.id.action_notifications).performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(dana) instanceof NotificationsFragment
                && list(Journey.shown(dana)).getAdapter().getItemCount() == 3));
        assertEquals("Ada Stone started following you", text(row(list(Journey.shown(dana)), 0), R.id.notification_text));
    }

    /**
     * Keeps the signed-in session but clears the app's state and its held count, so the badge can
     * only reach 5 if the later start asks the server.
     */
    @Test
    public void aLaterSignedInStartAsksForTheUnseenCount() throws Exception {
        home("ada@example.com", "ada-pass-1");
        App.getInstance().uninitialize();
        // As in a new process, which holds no count.
        App.getInstance().getNotificationManager().resetCount();
        ProfileActivity later = Journey.launch();
        assertTrue(MainLooper.runFor(10000, () -> Journey.shown(later) instanceof HomeFragment && "5".equals(badge(later))));
    }

    /**
     * Unread rows have a solid glow background. The cast assumes a ColorDrawable and throws for
     * any other background type.
     */
    private static boolean highlighted(View row) {
        return ((ColorDrawable) row.getBackground()).getColor() == row.getContext().getResources().getColor(R.color.glow);
    }

    /**
     * Five notifications, all unread at first: opening one marks only it read, and mark-read
     * clears the rest; both are kept across a reload.
     */
    @Test
    public void notificationsCountListOpenMarkReadAndOpenTheUser() throws Exception {
        ProfileActivity activity = home("ada@example.com", "ada-pass-1");
        assertEquals("5", badge(activity));
        activity.findViewById(R.id.action_notifications).performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof NotificationsFragment));
        RecyclerView list = list(Journey.shown(activity));
        assertTrue(MainLooper.runFor(5000, () -> list.getAdapter().getItemCount() == 5));
        View challenge = row(list, 0);
        assertEquals("Dana Reyes challenged you", text(challenge, R.id.notification_text));
        assertEquals("Ben Okafor started following you", text(row(list, 4), R.id.notification_text));
        // The challenge row is unread, so it is drawn highlighted.
        assertTrue(highlighted(challenge));

        challenge.performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.isShown(activity, R.id.result_content)));
        assertEquals("Dana Reyes", text(activity.getWindow().getDecorView(), R.id.feed_player_name));
        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof NotificationsFragment));
        RecyclerView back = list(Journey.shown(activity));
        // Only the opened row lost its highlight; row 1 is still unread.
        assertFalse(highlighted(row(back, 0)));
        assertTrue(highlighted(row(back, 1)));

        // Mark-read clears the remaining highlight without leaving the screen.
        shadowOf(activity).clickMenuItem(R.id.action_mark_read);
        MainLooper.runFor(1000, null);
        assertFalse(highlighted(row(back, 1)));

        // Seen and read are kept: home shows no count, and the list comes again all read.
        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof HomeFragment));
        // Seen is kept too: returning home shows no count.
        assertEquals("", badge(activity));
        activity.findViewById(R.id.action_notifications).performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof NotificationsFragment));
        RecyclerView again = list(Journey.shown(activity));
        assertTrue(MainLooper.runFor(5000, () -> again.getAdapter().getItemCount() == 5));
        for (int i = 0; i < 5; i++)
            assertFalse(highlighted(row(again, i)));

        // The avatar, not the row, opens the user's profile.
        row(again, 4).findViewById(R.id.notification_avatar).performClick();
        assertTrue(MainLooper.runFor(10000, () -> showsText(activity, R.id.profile_name, "Ben Okafor")));
    }

    /**
     * The dialog routes a row to its contest and closes. A failed refresh shows the error view
     * instead of the empty view, and an open dialog survives recreation.
     */
    @Test
    public void notificationsDialogRowsOpenTheContestAndAFailedRefreshShowsTheError() throws Exception {
        ProfileActivity activity = home("ada@example.com", "ada-pass-1");
        activity.findViewById(R.id.action_notifications).performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof NotificationsFragment));
        NotificationsFragment notifications = (NotificationsFragment) Journey.shown(activity);
        assertTrue(MainLooper.runFor(5000, () -> list(notifications).getAdapter().getItemCount() == 5));

        // Nothing opens the dialog yet; shown, it lists the loaded notifications and routes them.
        new NotificationsDialog().show(activity.getSupportFragmentManager());
        MainLooper.runFor(1000, null);
        // The dialog is reached through Robolectric's record of the latest dialog, because it is
        // shown from the fragment manager.
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.recycler_view);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Ben Okafor completed a challenge with you", text(row(rows, 1), R.id.notification_text));
        row(rows, 1).performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.isShown(activity, R.id.result_content)));
        // Opening a contest from the dialog also dismisses the dialog.
        assertFalse(dialog.isShowing());
        assertEquals("3 : 5", text(activity.getWindow().getDecorView(), R.id.feed_challenge_status));
        assertEquals("Over", text(activity.getWindow().getDecorView(), R.id.result_status));

        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.isShown(activity, R.id.notification_text)));
        // With the server stopped, the pull fails; loading_view then holds the connection error,
        // and empty_view stays hidden.
        server.stop();
        pull(notifications);
        assertTrue("error", MainLooper.runFor(5000, () -> Journey.isShown(activity, R.id.loading_view)));
        assertTrue(find(activity.getWindow().getDecorView(), "Could not connect. Check your connection.") != null);
        assertFalse(Journey.isShown(activity, R.id.empty_view));

        // Turned with the dialog open: the screen is made again, with the dialog.
        new NotificationsDialog().show(activity.getSupportFragmentManager());
        MainLooper.runFor(1000, null);
        // Recreating the activity must bring the dialog back. App's current activity must then be
        // the new instance rather than the old one.
        activity.recreate();
        MainLooper.runFor(1000, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(App.getInstance().getActivity() != activity);
    }

    /**
     * Tapping the opponent on a finished contest opens a preview with their stats. From it a
     * challenge can be started, and a second attempt fails once the server stops.
     */
    @Test
    public void previewFromAFinishedContestShowsStatsAndStartsAChallenge() throws Exception {
        ProfileActivity activity = home("ada@example.com", "ada-pass-1");
        RecyclerView feed = list(page(activity, FeedFragment.class));
        assertTrue(MainLooper.runFor(5000, () -> feed.getAdapter().getItemCount() >= 20));
        // Row 0 is the newest feed item, a finished contest; its opponent name opens the preview
        // dialog.
        row(feed, 0).findViewById(R.id.feed_opponent_name).performClick();
        // "1 won" appearing marks the stats as loaded; the name and course are checked only after
        // that.
        assertTrue(MainLooper.runFor(5000, () -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1 won") != null));
        View preview = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Dana Reyes", text(preview, R.id.user_name));
        assertEquals("JavaScript", text(preview, R.id.challenge_course));
        assertEquals("0 lost", text(preview, R.id.profile_challenge_loses));

        // Starting a challenge opens its result, still under way and shown as "vs".
        preview.findViewById(R.id.start_challenge_button).performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.isShown(activity, R.id.result_content)));
        View result = activity.getWindow().getDecorView();
        assertEquals("Ada Stone", text(result, R.id.feed_player_name));
        assertEquals("Dana Reyes", text(result, R.id.feed_opponent_name));
        assertEquals("JavaScript Essentials", text(result, R.id.result_course));
        assertEquals("Under way", text(result, R.id.result_status));
        assertEquals("vs", text(result, R.id.feed_challenge_status));

        // The new challenge is in Ada's feed; a second one, sent with no connection, shows the error.
        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof HomeFragment));
        FeedFragment home = page(activity, FeedFragment.class);
        FeedAdapter adapter = (FeedAdapter) list(home).getAdapter();
        pull(home);
        // After the refresh, the new challenge is at index 0 and the count stays 20.
        assertTrue(MainLooper.runFor(5000, () -> adapter.getCount() == 20 && adapter.getItem(0).getType() == FeedAdapter.TYPE_STARTED_CHALLENGE));
        assertEquals("Ada Stone started a challenge", text(row(list(home), 0), R.id.feed_title));
        // The contest clicked earlier has moved to row 1 because of the new item above it.
        row(list(home), 1).findViewById(R.id.feed_opponent_name).performClick();
        assertTrue(MainLooper.runFor(5000, () -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1 won") != null));
        // The server stops while the preview is open, so starting fails with the error and no
        // result screen opens.
        server.stop();
        ShadowDialog.getLatestDialog().findViewById(R.id.start_challenge_button).performClick();
        assertTrue(MainLooper.runFor(5000, () -> find(activity.getWindow().getDecorView(), "Could not connect. Check your connection.") != null));
        assertFalse(Journey.isShown(activity, R.id.result_content));
    }
}
