/*
 * Drives a signed-in user's profile screens end to end under Robolectric, reached from the menu,
 * from a followers list, from a notification intent and from the add-friends search. Each test
 * starts with Journey's home sign-in and taps views. It then polls MainLooper.runFor until the
 * expected screen or text appears, so every check after a tap waits rather than reading at once.
 * The list helpers find the RecyclerView of whatever fragment Journey.shown reports, and go into
 * the profile's tab fragments when a profile is on screen. Tab index 3 of the profile tabs is the
 * badges tab, as the pager check in the notification test confirms.
 */
package com.zenradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zenradex.app.adapters.BadgeAdapter;
import com.zenradex.app.fragments.playground.CodesFragment;
import com.zenradex.app.fragments.profile.BadgesFragment;
import com.zenradex.app.fragments.profile.FeedFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.app.fragments.profile.follow.AddFriendsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A user's profile with its header, tabs and badges; follow and unfollow; adding friends. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends Journey {

    /** The rows of the list the screen shows (the badges tab's on a profile). */
    private static RecyclerView list(ProfileActivity activity) {
        return list(activity, BadgesFragment.class);
    }

    /**
     * Takes the RecyclerView by id from the fragment on show. On a profile it searches the tab
     * fragments instead, and if more than one is an instance of type, the last in the manager's
     * list wins because the loop keeps overwriting shown. Any other fragment, such as
     * AddFriendsFragment, is used as it is, and type is then ignored.
     */
    private static RecyclerView list(ProfileActivity activity, Class<? extends Fragment> type) {
        Fragment shown = Journey.shown(activity);
        if (shown instanceof ProfileFragment)
            for (Fragment tab : shown.getChildFragmentManager().getFragments())
                if (type.isInstance(tab))
                    shown = tab;
        return (RecyclerView) shown.getView().findViewById(R.id.recycler_view);
    }

    private static View row(ProfileActivity activity, int position) {
        // Idling first lets pending adapter updates and layout run. RecyclerView only has a view
        // holder for a position once that row is laid out, so without this the lookup could return
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Signs in as Ada, opens her profile from the menu and waits up to ten seconds for her name,
     * so callers start on a loaded profile.
     */
    private static ProfileActivity ownProfile() throws Exception {
        ProfileActivity activity = home("ada@example.com", "ada-pass-1");
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        assertTrue("own profile", MainLooper.runFor(10000, () -> showsText(activity, R.id.profile_name, "Ada Stone")));
        return activity;
    }

    /**
     * Waits for a visible badges fragment and for count + 1 items. The list holds one row ahead of
     * the badges (row 0, which carries the switch used later), so two badges mean three items.
     */
    private static void openBadges(ProfileActivity activity, int count) throws Exception {
        ((TabLayout) activity.findViewById(R.id.profile_tabs)).getTabAt(3).select();
        assertTrue("badges", MainLooper.runFor(5000, () -> Journey.shown(activity).getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BadgesFragment && f.isVisible()) && list(activity).getAdapter().getItemCount() == count + 1));
    }

    @Test
    public void ownProfileFromTheMenu() throws Exception {
        ProfileActivity activity = ownProfile();
        assertEquals("Level 4", text(activity.getWindow().getDecorView(), R.id.profile_level));
        assertEquals("Followers: 2", text(activity.getWindow().getDecorView(), R.id.profile_followers));
        assertFalse(activity.findViewById(R.id.profile_follow_button).isShown());
        openBadges(activity, 2);
        // With two badges, the badges sit at positions 1 and 2, and the one at position 2 reports
        // item id 2.
        assertEquals(2, list(activity).getAdapter().getItemId(2));
    }

    @Test
    public void anotherUsersProfileFollowUnfollowAndBadges() throws Exception {
        ProfileActivity activity = ownProfile();
        // Tapping the follower count opens the add-friends screen listing Ada's two followers,
        // with Ben first.
        activity.findViewById(R.id.profile_followers).performClick();
        assertTrue("Ada's followers", MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof AddFriendsFragment
                && list(activity).getAdapter().getItemCount() == 2));
        assertEquals("Ben Okafor", text(row(activity, 0), R.id.user_name));
        row(activity, 0).performClick();
        assertTrue("Ben's profile", MainLooper.runFor(10000, () -> showsText(activity, R.id.profile_name, "Ben Okafor")));
        assertTrue(showsText(activity, R.id.profile_level, "Level 2"));
        assertTrue(showsText(activity, R.id.profile_followers, "Followers: 2"));
        assertTrue(showsText(activity, R.id.profile_follow_button, "Following"));

        // Unfollowing flips the button to Follow and drops Ben's count from 2 to 1, and both must
        // hold in the same poll.
        activity.findViewById(R.id.profile_follow_button).performClick();
        assertTrue("unfollowed", MainLooper.runFor(5000, () -> showsText(activity, R.id.profile_follow_button, "Follow")
                && showsText(activity, R.id.profile_followers, "Followers: 1")));
        // Ben's follower list is loaded again after the unfollow. Waiting for the loading view to
        // go means the count of 1 is read after that load, not before it.
        activity.findViewById(R.id.profile_followers).performClick();
        assertTrue("Dana is left", MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof AddFriendsFragment
                && activity.findViewById(R.id.loading_view).getVisibility() == View.GONE));
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("Dana Reyes", text(row(activity, 0), R.id.user_name));
        // Back returns to Ben's profile, which still shows Follow, and following again restores
        // the count to 2.
        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> showsText(activity, R.id.profile_follow_button, "Follow")));
        activity.findViewById(R.id.profile_follow_button).performClick();
        assertTrue("followed", MainLooper.runFor(5000, () -> showsText(activity, R.id.profile_follow_button, "Following")
                && showsText(activity, R.id.profile_followers, "Followers: 2")));

        // The tabs show Ben's feed and his public codes (his posts: DiscussionTest), and his three badges; a tap tells of one.
        assertTrue("Ben's feed", MainLooper.runFor(5000, () -> list(activity, FeedFragment.class).getChildCount() > 0
                && text(list(activity, FeedFragment.class).getChildAt(0), R.id.feed_title).equals("Ben Okafor completed a challenge")));
        ((TabLayout) activity.findViewById(R.id.profile_tabs)).getTabAt(1).select();
        // Tab 1 holds Ben's public codes, and exactly three rows must be laid out.
        assertTrue("Ben's codes", MainLooper.runFor(5000, () -> list(activity, CodesFragment.class).getChildCount() == 3));
        // A badge row bound again, to another badge, before its first icon came: that icon is dropped.
        Bitmap icon = image(listener -> App.getInstance().getImageManager().getAchievement(1, listener));
        ((TabLayout) activity.findViewById(R.id.profile_tabs)).getTabAt(3).select();
        BadgeAdapter badges = (BadgeAdapter) list(activity).getAdapter();
        // Three badges plus the leading row give 4 items.
        assertEquals(4, badges.getItemCount());
        rebind(badges, badges.createViewHolder(list(activity), badges.getItemViewType(1)), 2, 1, R.id.achievement_icon, icon);

        // Waits until the badges list is visible and complete before rows are tapped.
        openBadges(activity, 3);
        // Tapping the leading row leaves the list as it is. Tapping row 1, the first badge, opens
        // a dialog with the badge's description and its XP on two lines.
        row(activity, 0).performClick();
        assertEquals("Ben's badges stay", 4, list(activity).getAdapter().getItemCount());
        row(activity, 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Complete your first lesson\n10 XP", text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.dismiss();
        // The switch in the leading row changes what the list shows, and afterwards row 2 holds
        // the Module Master badge.
        row(activity, 0).findViewById(R.id.switch_view).performClick();
        assertEquals("Module Master", text(row(activity, 2), R.id.achievement_title));
    }

    @Test
    public void badgeFromANotificationGlows() throws Exception {
        // Sign-in comes first so that the activity built straight from the intent has a user.
        home("ada@example.com", "ada-pass-1");
        // The action ShowAchievement with data "2" makes the profile open on the badges tab and
        // mark badge id 2.
        Intent intent = new Intent(App.getInstance(), ProfileActivity.class)
                .putExtra(AppActivity.EXTRA_INTENT_ACTION, "ShowAchievement")
                .putExtra(AppActivity.EXTRA_INTENT_DATA, "2");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // Rows are looked up by stable item id, so the check does not depend on the leading row
        // taking position 0.
        assertTrue("the badge glows", MainLooper.runFor(10000, () -> Journey.shown(activity) instanceof ProfileFragment
                && list(activity).findViewHolderForItemId(2) != null && list(activity).findViewHolderForItemId(2).itemView.isSelected()));
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.profile_pager)).getCurrentItem());
        assertFalse(list(activity).findViewHolderForItemId(1).itemView.isSelected());
        // The mark is temporary: badge 2 must be unselected again within three seconds, so it
        // glows only once.
        assertTrue("once", MainLooper.runFor(3000, () -> !list(activity).findViewHolderForItemId(2).itemView.isSelected()));
    }

    @Test
    public void addFriendsFindsUsersByNameAndFollows() throws Exception {
        ProfileActivity activity = home("ada@example.com", "ada-pass-1");
        // The home screen's no-activity button leads to add friends. The search field exists only
        // once that fragment's view is built, hence the null check.
        activity.findViewById(R.id.no_activity_button).performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof AddFriendsFragment
                && activity.findViewById(R.id.search_input) != null));
        EditText search = (EditText) activity.findViewById(R.id.search_input);
        search.setText("zz");
        // The search runs on the editor's search action, not on typing.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With "zz" nobody matches. The loading view going away marks the finished search, after
        // which the list is empty.
        assertTrue("nobody", MainLooper.runFor(5000, () -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE));
        assertEquals(0, list(activity).getAdapter().getItemCount());

        // The uppercase "EN" matches Ben Okafor and Chen Liu, so matching ignores case. Ben is
        // already followed.
        search.setText("EN");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue("Ben and Chen", MainLooper.runFor(5000, () -> list(activity).getAdapter().getItemCount() == 2));
        assertEquals("Ben Okafor", text(row(activity, 0), R.id.user_name));
        assertEquals("Following", text(row(activity, 0), R.id.user_follow_button));
        assertEquals("Chen Liu", text(row(activity, 1), R.id.user_name));
        // Following Chen from his row flips his button in place.
        row(activity, 1).findViewById(R.id.user_follow_button).performClick();
        assertTrue("Chen followed", MainLooper.runFor(5000, () -> "Following".equals(text(row(activity, 1), R.id.user_follow_button))));

        // His profile then shows Following and a follower count of 2.
        row(activity, 1).performClick();
        assertTrue("Chen's profile", MainLooper.runFor(10000, () -> showsText(activity, R.id.profile_name, "Chen Liu")
                && showsText(activity, R.id.profile_follow_button, "Following")
                && showsText(activity, R.id.profile_followers, "Followers: 2")));
    }
}
