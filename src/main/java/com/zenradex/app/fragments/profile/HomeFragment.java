/*
 * Home screen: a pager with five tabs (learn, play, feed, playground, discussion) that opens on
 * the feed, plus a toolbar with a notifications badge and a settings item. While resumed, the
 * fragment is the notification manager's listener and pushes count changes into the badge, which
 * also takes the current count when the menu is built.
 */
package com.zenradex.app.fragments.profile;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zenradex.app.R;
import com.zenradex.app.fragments.CourseFragment;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.fragments.challenge.PlayFragment;
import com.zenradex.app.fragments.discussion.DiscussionFragment;
import com.zenradex.app.fragments.playground.CodesFragment;
import com.zenradex.app.fragments.profile.settings.SettingsFragment;
import com.zenradex.app.views.ActionMenuItemBadgeView;
import com.zenradex.core.NotificationManager;

public class HomeFragment extends PagerFragment implements View.OnClickListener, NotificationManager.Listener {

    private ActionMenuItemBadgeView notificationsBadge;

    public HomeFragment() {
    }

    @Override
    public boolean isEntryPoint() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Index 2 is the third page added below, the feed.
        setDefaultPage(2);
        setHasOptionsMenu(true);
        setSelectionStore("Home");

        // Pages are added only when there is no saved state, so a recreated fragment doesn't add
        // them a second time.
        if (savedInstanceState == null) {
            addFragment(R.string.page_title_learn, R.drawable.tab_learn, CourseFragment.class);
            addFragment(R.string.page_title_play, R.drawable.tab_play, PlayFragment.class);
            addFragment(R.string.page_title_feed, R.drawable.tab_home, FeedFragment.class);
            addFragment(R.string.page_title_playground, R.drawable.tab_practice, CodesFragment.class);
            addFragment(R.string.page_title_discussion, R.drawable.tab_discuss, DiscussionFragment.class);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.home, menu);

        MenuItem item = menu.findItem(R.id.action_notifications);
        notificationsBadge = new ActionMenuItemBadgeView(getContext());
        notificationsBadge.initialize(item);
        // The badge replaces the menu item's own view, so its taps go to onClick rather than
        // onOptionsItemSelected.
        item.setActionView(notificationsBadge);
        notificationsBadge.setOnClickListener(this);
        notificationsBadge.setCount(getApp().getNotificationManager().getCount());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_notifications:
                navigate(new NotificationsFragment());
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getNotificationManager().setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause so the manager stops updating this badge while the fragment isn't
        // shown.
        getApp().getNotificationManager().setListener(null);
    }

    @Override
    public void onCountChanged(int count) {
        // The badge is null until onCreateOptionsMenu has run.
        if (notificationsBadge != null)
            notificationsBadge.setCount(count);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            navigate(new SettingsFragment());
        } else {
            // Unhandled items go to the base class; settings is consumed by returning true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public int getPage() {
        // Index of the page currently in view.
        return viewPager.getCurrentItem();
    }

}
