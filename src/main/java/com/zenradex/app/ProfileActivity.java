/*
 * Hosts the app's fragments in one container and keeps the app bar, toolbar, tabs and header views
 * in step with whichever AppFragment is current. It also turns incoming intent actions and file or
 * content URIs into fragment navigation. The app bar offset listener and syncFragmentState share
 * showTabs and appbarOffset, and both pass a page offset on to the current fragment. setViewPager
 * wires the tabs to a pager through an inner listener that tints tab icons. A user manager
 * listener is registered in onCreate and removed in onDestroy; a logout restarts the activity.
 */
package com.zenradex.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenradex.app.adapters.HeaderAdapter;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.fragments.challenge.ResultFragment;
import com.zenradex.app.fragments.discussion.DiscussionThreadFragment;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.app.fragments.profile.NotificationsFragment;
import com.zenradex.app.fragments.profile.OnboardingFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;
import com.zenradex.app.views.HorizontalListView;
import com.zenradex.core.UserManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class ProfileActivity extends AppActivity {

    /**
     * Whitelist read by canHandleIntentAction; handleIntentAction switches on these same strings,
     * and CheckAchievements navigates nowhere but is still reported as handled.
     */
    private static final String[] acceptableIntentActions = new String[] {
            "LoadContest",
            "LoadDiscussion",
            "LoadLessonComments",
            "LoadProfile",
            "LoadCode",
            "ShowAchievement",
            "OpenNotifications",
            "CheckAchievements"
    };

    private Toolbar toolbar;
    private AppBarLayout appbar;
    private TabLayout tabLayout;
    private HorizontalListView headerListView;
    private ViewGroup headerList;
    private ViewGroup headerExtra;
    /**
     * Last verticalOffset reported by the app bar, 0 until it first scrolls; syncFragmentState
     * hands it to a newly shown fragment.
     */
    private float appbarOffset;
    /**
     * Set in syncFragmentState and read by the offset listener, so toolbar fading follows
     * whichever fragment was synced last.
     */
    private boolean showTabs;
    private AppListeners appListeners;
    Runnable runnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getApp().initializeFromCache();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        appbar = (AppBarLayout) findViewById(R.id.app_bar_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        headerList = (ViewGroup) findViewById(R.id.header_list);
        headerListView = (HorizontalListView) findViewById(R.id.header_list_view);
        headerExtra = (ViewGroup) findViewById(R.id.header_extra);

        setSupportActionBar(toolbar);
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset runs from 0 down to -totalScrollRange, and the 1.5 factor fades
                // the toolbar out by two thirds of the scroll. Toolbar alpha only changes while
                // tabs are shown.
                float alpha = 1 + verticalOffset * 1.5f / appBarLayout.getTotalScrollRange();
                // With a scroll range of 300, an offset of -100 gives alpha 0.5 and -200 gives 0;
                // further offsets give values below 0.
                toolbar.setAlpha(showTabs ? alpha : 1);
                // Example: with a range of 300 and an offset of -100, the fragment receives -300 +
                // 100 = -200.
                appbarOffset = verticalOffset;
                // The fragment gets the remaining collapsible space as a negative value.
                setPageOffset(-appBarLayout.getTotalScrollRange() - appbarOffset);
            }
        });
        // The three layout transitions are only switched on API 16 and above; older devices keep
        // them as they are.
        if (Build.VERSION.SDK_INT >= 16) {
            switchToChangeTransition(tabLayout.getLayoutTransition());
            switchToChangeTransition(headerList.getLayoutTransition());
            switchToChangeTransition(headerExtra.getLayoutTransition());
        }

        appListeners = new AppListeners();
        // Registered here and removed in onDestroy; the pair must stay matched, or the user
        // manager keeps calling into a destroyed activity.
        getApp().getUserManager().addListener(appListeners);

        // Page 2 of the Home pager is preselected, the same page handleBackPressOnExit returns to
        // before allowing an exit.
        PagerFragment.storeSelection("Home", 2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApp().getUserManager().removeListener(appListeners);
    }

    @Override
    public int getToolbarOffset(int flags) {
        // Bit 0x10 adds the fixed header list height and bit 0x20 adds the current headerExtra
        // height.
        int offset = 0;
        // Flags combine: 0x30 returns the header list dimension plus the live headerExtra height,
        // and flags without either bit return 0.
        if ((flags & 0x10) == 0x10)
            offset += getResources().getDimensionPixelSize(R.dimen.header_list_height);
        if ((flags & 0x20) == 0x20)
            offset += headerExtra.getHeight();
        return offset;
    }

    @Override
    protected void initializeApp() {
        navigateHomeOnStart();
    }

    @Override
    protected void navigateHomeOnStart() {
        // Onboarding is chosen if any one of three checks fails: the cache does not load, the user
        // is not authenticated, or no course list exists. Only when a course list exists is it
        // refreshed, and only when onboarding is skipped is the profile refreshed before home
        // navigation.
        boolean needsOnboarding = !getApp().initializeFromCache();
        needsOnboarding |= !getApp().getUserManager().isAuthenticated();
        if (getApp().getCourseManager().getCourses() == null) {
            needsOnboarding = true;
        } else {
            getApp().getCourseManager().updateCourses(null);
        }

        if (needsOnboarding) {
            navigate(new OnboardingFragment());
        } else {
            getApp().getUserManager().updateProfile(null);
            super.navigateHomeOnStart();
        }
    }

    @Override
    protected AppFragment createHomeFragment() {
        return new HomeFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_profile) {
            navigate(ProfileLauncher.forUser());
        } else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void syncFragmentState(Fragment fragment) {
        // A null argument means the fragment currently in the container is synced.
        if (fragment == null)
            fragment = fragmentManager.findFragmentById(R.id.container);
        HeaderAdapter headerAdapter = null;
        // For anything but an AppFragment, the toolbar, tabs and extras keep their last state;
        // only the header list is hidden and the offset and keyboard are handled.
        if (fragment instanceof AppFragment) {
            AppFragment appFragment = (AppFragment) fragment;
            showTabs = appFragment.isEntryPoint() && appFragment.isToolbarEnabled();
            // Tabs stay visible for any PagerFragment, even one that is not an entry point;
            // showTabs alone controls toolbar fading and scrolling.
            tabLayout.setVisibility(showTabs || appFragment instanceof PagerFragment ? View.VISIBLE : View.GONE);
            // The app bar re-expands on every sync, animated only when tabs are shown.
            appbar.setExpanded(true, showTabs);
            appbar.setVisibility(appFragment.isToolbarEnabled() ? View.VISIBLE : View.GONE);
            // Zero height, besides GONE visibility, removes the app bar from the coordinated
            // layout for fragments that disable the toolbar.
            appbar.getLayoutParams().height = appFragment.isToolbarEnabled() ? AppBarLayout.LayoutParams.WRAP_CONTENT : 0;
            headerAdapter = appFragment.getHeaderAdapter();
            if (!appFragment.getName().isEmpty()) {
                getSupportActionBar().setTitle(appFragment.getName());
            }
            AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // The toolbar only scrolls away with content when tabs are shown; otherwise the scroll
            // flag is cleared, so it stays pinned.
            if (showTabs)
                lp.setScrollFlags(lp.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
            else
                lp.setScrollFlags(lp.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);

            ViewGroup.LayoutParams extraLP = headerExtra.getLayoutParams();
            // The fragment decides whether it placed views in headerExtra; if not, the container
            // collapses to 0 height, which getToolbarOffset(0x20) then reports.
            if (appFragment.inflateHeaderExtras(getLayoutInflater(), headerExtra))
                extraLP.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            else {
                extraLP.height = 0;
            }
            headerExtra.setLayoutParams(extraLP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                float elevation = appFragment.getHeaderElevation();
                // A negative elevation from the fragment means the default header elevation
                // dimension is used.
                if (elevation < 0)
                    elevation = getResources().getDimension(R.dimen.header_elevation);
                appbar.setElevation(elevation);
            }

            getSupportActionBar().setDisplayHomeAsUpEnabled(!appFragment.isEntryPoint());
        }
        headerListView.setVisibility(headerAdapter == null ? View.GONE : View.VISIBLE);
        headerListView.setAdapter(headerAdapter);
        // The header list scrolls to the adapter's selected item each time the fragment is synced.
        if (headerAdapter != null)
            headerListView.setSelection(headerAdapter.getSelectedPosition());
        // Passes the stored raw app bar offset so the new fragment starts aligned with the current
        // collapse state.
        setPageOffset(appbarOffset);

        getApp().hideSoftKeyboard();
    }

    @Override
    public void setTab(int page) {
        // Out-of-range pages, and calls made before onCreate has found the tab layout, are
        // ignored.
        if (tabLayout != null && page >= 0 && page < tabLayout.getTabCount())
            tabLayout.getTabAt(page).select();
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // Tabs are detached from any earlier pager first; with a null pager they stay detached.
        tabLayout.setupWithViewPager(null);
        if (viewPager != null) {
            // If the selected tab index is past the new adapter's page count, for example tab 4
            // with only 3 pages, tab 0 is selected before the tabs are rebuilt.
            if (tabLayout.getTabCount() > 0 && viewPager.getAdapter() != null && tabLayout.getSelectedTabPosition() >= viewPager.getAdapter().getCount()) {
                TabLayout.Tab tab = tabLayout.getTabAt(0);
                if (tab != null) {
                    tab.select();
                }
            }
            tabLayout.setupWithViewPager(viewPager);
            // Installed after setupWithViewPager so that tab selection also recolours icons and a
            // reselect scrolls to top.
            ViewPagerOnTabSelectedListener viewPagerOnTabSelectedListener = new ViewPagerOnTabSelectedListener(this, viewPager);
            tabLayout.setOnTabSelectedListener(viewPagerOnTabSelectedListener);
            if (viewPager.getAdapter() instanceof PagerFragment.Adapter) {
                PagerFragment.Adapter adapter = (PagerFragment.Adapter) viewPager.getAdapter();
                int count = tabLayout.getTabCount();
                for (int i = 0; i < count; i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab == null)
                        continue;
                    // Custom tab views come from the adapter and take the tab's current selected
                    // state, so selectors in them match at once.
                    View view = adapter.getTabView(i);
                    if (view != null) {
                        tab.setCustomView(view);
                        view.setSelected(tab.isSelected());
                    }
                }
                // Up to 5 pages share the width in fixed mode; 6 or more scroll.
                tabLayout.setTabMode(adapter.getCount() <= 5 ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    viewPagerOnTabSelectedListener.tintTabIcon(tabLayout.getTabAt(i));
                }

            }
        }
    }

    @Override
    protected boolean canHandleIntentAction(String intentAction) {
        return Arrays.asList(acceptableIntentActions).contains(intentAction);
    }

    @Override
    protected boolean handleIntentAction(String intentAction, String intentData) {
        // Non-numeric or missing data leaves id at 0.
        int id = 0;
        try {
            id = Integer.parseInt(intentData);
        } catch (NumberFormatException e) {
        }

        switch (intentAction) {
            case "LoadContest":
                // Contest and discussion links return false when id is 0, and return true only
                // after navigating.
                if (id != 0) {
                    navigate(ResultFragment.forNotifications(id));
                    return true;
                }
                return false;
            case "LoadDiscussion":
                if (id != 0) {
                    navigate(DiscussionThreadFragment.create(id));
                    return true;
                }
                return false;
            case "LoadLessonComments":
            case "OpenNotifications":
                navigate(new NotificationsFragment());
                break;
            // Profile and badge navigation run even when id stayed 0.
            case "LoadProfile":
                navigate(ProfileLauncher.forUser(id));
                break;
            case "LoadCode":
                // Code links pass the raw intent data, not the parsed number.
                navigate(CodeManager.createFragment(intentData));
                break;
            case "ShowAchievement":
                navigate(ProfileFragment.forBadge(id));
                break;
            case "CheckAchievements":
            default:
                break;
        }

        // Every action other than an id-less contest or discussion link counts as handled.
        return true;
    }

    @Override
    protected boolean handleBackPressOnExit() {
        // Pressing back on Home away from page 2 first returns to page 2 and consumes the press;
        // only from page 2 may the exit go ahead.
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment instanceof HomeFragment && ((HomeFragment) fragment).getPage() != 2) {
            setTab(2);
            return true;
        }
        return false;
    }

    @Override
    public void setViewPagerPage(int position, String actionBarTitle, String actionBarSubTitle) {
        super.setViewPagerPage(position, actionBarTitle, actionBarSubTitle);
        // The title is only replaced for entry-point fragments; other fragments keep the title set
        // during sync.
        AppFragment appFragment = (AppFragment) fragmentManager.findFragmentById(R.id.container);
        if (appFragment.isEntryPoint())
            getSupportActionBar().setTitle(actionBarTitle);
    }

    private void setPageOffset(float offset) {
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment instanceof AppFragment)
            ((AppFragment) fragment).setPageOffset(offset);
    }

    @Override
    protected boolean handleIntentAction(String intentAction, final Uri data) {
        // Only file and content URIs with a non-empty path are accepted; true is returned once the
        // permission prompt is started, whatever the read later gives.
        if (data.getPath().equals("") || !(data.getScheme().equals("file") || data.getScheme().equals("content")))
            return false;

        promptReadExternalStoragePermissions(new PermissionRequestCallback() {
            @Override
            public void onResponse(boolean readStorage, boolean showRationale) {
                if (readStorage) {
                    String fileName;
                    if (data.getScheme().equals("file"))
                        fileName = data.getPath().substring(data.getPath().lastIndexOf("/") + 1);
                    else
                        fileName = getContentName(getContentResolver(), data);
                    // A provider may give no display name: the path's last segment stands for it.
                    if (fileName == null)
                        fileName = new File(data.getPath()).getName();
                    String code = getFileContents(data);
                    // Takes the text after the last dot, so "main.py" gives "py" and a name with
                    // no dot, such as "Makefile", is used whole.
                    String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                    // A failed read gives null and nothing is opened.
                    if (code != null) {
                        navigate(CodeManager.createFragmentWithCode(code, extension));
                    }
                }
            }
        });
        return true;
    }

    /**
     * Reads the stream line by line and appends "\n" after each line, so CRLF endings become LF
     * and non-empty content always ends with a newline. Any exception, including a null stream
     * when a file path does not exist, makes the result null; an empty stream gives "".
     */
    private String getFileContents(Uri uri) {
        String fileContents = "";
        try {
            File file = new File(uri.getPath());
            InputStream inputStream = null;
            if (uri.getScheme().equals("file")) {
                if (file.exists())
                    inputStream = new FileInputStream(file);
            } else if (uri.getScheme().equals("content")) {
                inputStream = getContentResolver().openInputStream(uri);
            }
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            while ((line = buffreader.readLine()) != null) {
                fileContents += line + "\n";
            }
            inputStream.close();
        } catch (Exception e) {
            fileContents = null;
            e.printStackTrace();
        }
        return fileContents;
    }

    /**
     * Queries all columns and reads DISPLAY_NAME from the first row; null is returned when that
     * column is absent. The cursor is closed in the finally block whichever way the read ends.
     */
    public static String getContentName(ContentResolver resolver, Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        try {
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                return cursor.getString(nameIndex);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public void setHeaderShift(float shift) {
        headerExtra.setTranslationY(shift);
        headerList.setTranslationY(shift);
        tabLayout.setTranslationY(shift);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation fades as the header shifts up.
            int height = tabLayout.getHeight() + headerList.getHeight() + headerExtra.getHeight();
            if (height > 0) {
                // Example: a total height of 200 and a shift of -50 give scale 0.75; -250 clamps
                // to 0 and any positive shift clamps to 1.
                float scale = (height + shift) / height;
                scale = scale > 1 ? 1 : scale < 0 ? 0 : scale;
                headerExtra.setElevation(getResources().getDimension(R.dimen.header_extra_elevation) * scale);
                headerList.setElevation(getResources().getDimension(R.dimen.header_extra_elevation) * scale);
                tabLayout.setElevation(getResources().getDimension(R.dimen.header_elevation) * scale);
                toolbar.setElevation(getResources().getDimension(R.dimen.header_elevation) * scale);
            }
        }
    }

    /**
     * Extends the pager-driven tab listener so that selecting a tab also recolours its icon, and
     * reselecting a tab on a PagerFragment scrolls it to the top.
     */
    private class ViewPagerOnTabSelectedListener extends TabLayout.ViewPagerOnTabSelectedListener {
        private Context context;

        public ViewPagerOnTabSelectedListener(Context context, ViewPager viewPager) {
            super(viewPager);
            this.context = context;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            super.onTabSelected(tab);
            tintTabIcon(tab, true);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            super.onTabReselected(tab);
            AppFragment fragment = getCurrentAppFragment();
            if (fragment instanceof PagerFragment)
                fragment.scrollToTop();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            super.onTabUnselected(tab);
            tintTabIcon(tab, false);
        }

        public void tintTabIcon(TabLayout.Tab tab) {
            tintTabIcon(tab, tab.isSelected());
        }

        /**
         * The icon comes from the tab itself or, failing that, from the tab_icon image in its
         * custom view. It is tinted white when selected and with the overlay colour otherwise,
         * using SRC_IN so only the icon's shape is coloured.
         */
        private void tintTabIcon(TabLayout.Tab tab, boolean selected) {
            Drawable drawable = tab.getIcon();
            if (drawable == null) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    ImageView imageView = (ImageView) customView.findViewById(R.id.tab_icon);
                    drawable = imageView.getDrawable();
                }
            }
            if (drawable != null) {
                int color = ContextCompat.getColor(context, selected ? R.color.white : R.color.white_overlay_9);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Listens to user manager state for as long as the activity is registered in onCreate and
     * onDestroy.
     */
    private class AppListeners implements UserManager.Listener {
        @Override
        public void onStateChanged(UserManager userManager, int state) {
            // Logging out finishes this activity and starts a fresh one. Any other state refreshes
            // the notification count.
            if (state == UserManager.STATE_LOGGED_OUT) {
                finish();
                Intent intent = new Intent(ProfileActivity.this, ProfileActivity.class);
                startActivity(intent);
            } else
                getApp().getNotificationManager().updateCount();
        }
    }
}
