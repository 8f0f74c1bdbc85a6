/*
 * Runs the app's single-container navigation. Every screen is a fragment placed in R.id.container
 * by show, which keeps a back stack whose fragments are tagged by depth, while showHome reuses or
 * replaces the root. Start-up either shows the splash and waits for navigateHome() to clear
 * isStartPending, or calls initializeApp at once; both paths end by showing home and handling the
 * launching intent. Navigation requests pass through runNavigation so the current AppFragment can
 * prompt first. Permission prompts keep their callback by request code until
 * onRequestPermissionsResult answers.
 */
package com.zenradex.app;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;

import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.fragments.SplashLoginFragment;
import com.zenradex.core.models.User;

import java.util.List;

/**
 * Base activity: shows one AppFragment at a time in R.id.container with a back stack, starts the
 * app (splash until the app is initialized, then initializeApp), asks for runtime permissions and
 * hands actions given by intent to the subclass.
 */
public abstract class AppActivity extends AppCompatActivity {

    /** Intent extras of an action handed in by intent, e.g. from a notification. */
    public static final String EXTRA_INTENT_ACTION = "intent_action";
    public static final String EXTRA_INTENT_DATA = "intent_data";

    /**
     * Saved and restored with the instance state, so an activity recreated while the splash is up
     * still continues the start when navigateHome() is called.
     */
    private static final String STATE_START_PENDING = "start_pending";
    /**
     * Root fragments get the tag "container_0"; a pushed fragment gets "container_" plus the
     * back-stack count it leaves, so the fragment below the current one is tagged with the count
     * minus one.
     */
    private static final String TAG_PREFIX = "container_";
    private static final String ONE_APP_PACKAGE = "com.zenradex";
    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_READ_STORAGE = 2;
    private static final int REQUEST_STORAGE = 3;
    /**
     * In setCustomAnimations order: enter, exit, pop enter, pop exit.
     */
    private static final int[] DEFAULT_ANIMATIONS = {
            android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out};

    public interface PermissionRequestCallback {
        void onResponse(boolean granted, boolean showRationale);
    }

    protected FragmentManager fragmentManager;
    /**
     * One waiting callback per request code; a second prompt with the same code before an answer
     * replaces the first callback.
     */
    private final SparseArray<PermissionRequestCallback> permissionCallbacks = new SparseArray<>();
    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    private boolean isActive;
    private boolean isStartPending;
    /**
     * False until the first fragment is shown; show treats that first fragment as a root.
     */
    private boolean hasContent;
    /**
     * The window's own soft input mode, captured in onCreate so releaseInputResize can restore it
     * after requestInputResize.
     */
    private int softInputMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        softInputMode = getWindow().getAttributes().softInputMode;
        // The chrome follows the fragment whose view was just created in the container, on
        // navigation, back and restore alike.
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f.getId() == R.id.container)
                    syncFragmentState(f);
            }
        }, false);
        // Registered before any navigation, so code that reaches the activity through the App,
        // such as the achievement dialogs, finds this instance.
        getApp().setActivity(this);

        // On recreation the fragment manager restores the container and back stack itself, so
        // nothing is navigated here; only the pending start flag is brought back.
        if (savedInstanceState != null) {
            hasContent = true;
            isStartPending = savedInstanceState.getBoolean(STATE_START_PENDING);
            return;
        }
        if (!getApp().isInitialized()) {
            // The splash initializes the app and hands back through navigateHome().
            isStartPending = true;
            navigate(new SplashLoginFragment());
        } else {
            initializeApp();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_START_PENDING, isStartPending);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getApp().getExperience().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent that arrives before the app is initialized, or while the splash is up, is not
        // handled here.
        if (getApp().isInitialized() && !isStartPending)
            handleIntent(intent);
    }

    public App getApp() {
        return (App) getApplication();
    }

    public boolean isActive() {
        return isActive;
    }

    /** Called once the app is initialized. */
    protected void initializeApp() {
        navigateHomeOnStart();
    }

    protected void navigateHomeOnStart() {
        // -1 leaves the home page as it is; the launching intent is then handled on top of home.
        showHome(-1);
        handleIntent(getIntent());
    }

    protected abstract AppFragment createHomeFragment();

    /** Updates the activity's chrome for the fragment; null means the one in the container. */
    protected abstract void syncFragmentState(Fragment fragment);

    public abstract void setTab(int page);

    public abstract void setViewPager(ViewPager viewPager);

    public abstract void setHeaderShift(float shift);

    /** Height the activity's header covers above the content; flags pick the header parts. */
    public abstract int getToolbarOffset(int flags);

    public void setViewPagerPage(int position, String actionBarTitle, String actionBarSubTitle) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(actionBarSubTitle);
    }

    protected abstract boolean canHandleIntentAction(String intentAction);

    protected abstract boolean handleIntentAction(String intentAction, String intentData);

    /** A file handed over by ACTION_VIEW or ACTION_SEND. */
    protected abstract boolean handleIntentAction(String intentAction, Uri data);

    /** Back pressed with an empty back stack; true keeps the activity open. */
    protected abstract boolean handleBackPressOnExit();

    /**
     * A custom action in the extras wins; otherwise ACTION_VIEW with a data Uri or ACTION_SEND
     * with an EXTRA_STREAM Uri is handed on. Anything else is ignored, but the intent is still
     * cleared.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getStringExtra(EXTRA_INTENT_ACTION);
        if (action != null) {
            // An action the subclass cannot handle is dropped without a call to
            // handleIntentAction.
            if (canHandleIntentAction(action))
                handleIntentAction(action, intent.getStringExtra(EXTRA_INTENT_DATA));
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            handleIntentAction(intent.getAction(), intent.getData());
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            handleIntentAction(intent.getAction(), (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // Handled once: a later start of the same activity must not repeat it.
        setIntent(new Intent());
    }

    public AppFragment getCurrentAppFragment() {
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        return fragment instanceof AppFragment ? (AppFragment) fragment : null;
    }

    public void navigate(final Fragment fragment) {
        runNavigation(new Runnable() {
            @Override
            public void run() {
                show(fragment);
            }
        });
    }

    /** Home on the given page (0 = first). */
    public void navigateHome(final int page) {
        runNavigation(new Runnable() {
            @Override
            public void run() {
                showHome(page);
            }
        });
    }

    /** Home on the page it keeps; while the app starts, this continues the start instead. */
    public void navigateHome() {
        // The first call after the splash consumes the flag, so later calls navigate normally.
        if (isStartPending) {
            isStartPending = false;
            initializeApp();
        } else {
            navigateHome(-1);
        }
    }

    public void navigateBack() {
        // Pops one entry; with an empty back stack home is shown again instead.
        if (fragmentManager.getBackStackEntryCount() > 0)
            fragmentManager.popBackStack();
        else
            navigateHome(-1);
    }

    @Override
    public void onBackPressed() {
        runNavigation(new Runnable() {
            @Override
            public void run() {
                // With an empty back stack the subclass may consume the press; otherwise the
                // default handling pops the stack or finishes the activity.
                if (fragmentManager.getBackStackEntryCount() == 0 && handleBackPressOnExit())
                    return;
                AppActivity.super.onBackPressed();
            }
        });
    }

    /** Asks the current fragment first when it intercepts navigation. */
    private void runNavigation(final Runnable navigation) {
        // When the user declines the prompt, the navigation is dropped and not retried.
        AppFragment current = getCurrentAppFragment();
        if (current != null && current.interceptNavigation()) {
            current.promptNavigate(new AppFragment.NavigationPromptListener() {
                @Override
                public void onAction(boolean proceed) {
                    if (proceed)
                        navigation.run();
                }
            });
        } else {
            navigation.run();
        }
    }

    /**
     * Entry points (and the first fragment) replace the whole back stack; other fragments are
     * pushed under their entry name, after the top entries named in their Entry are popped. A
     * fragment is tagged with its depth, so the one below it can be found.
     */
    private void show(Fragment fragment) {
        // Worked case: back-stack names a, b, c (depth 3) and popNames {b, c}. keep falls to 1,
        // the entries from index 1 on are popped, and the new fragment is pushed with the tag
        // "container_2".
        Fragment current = fragmentManager.findFragmentById(R.id.container);
        boolean isRoot = !hasContent;
        hasContent = true;
        AppFragment.Entry entry = null;
        String entryName = "";
        if (fragment instanceof AppFragment) {
            AppFragment appFragment = (AppFragment) fragment;
            // An entry point is a root even when content already exists.
            isRoot |= appFragment.isEntryPoint();
            // getEntry receives the fragment now shown, which is null on the very first call.
            entry = appFragment.getEntry(current);
            entryName = appFragment.getEntryName();
        }

        int depth = fragmentManager.getBackStackEntryCount();
        int keep = depth;
        if (isRoot) {
            keep = 0;
        } else if (entry != null && entry.getPopNames() != null) {
            List<String> popNames = entry.getPopNames();
            // Only a run of matching names at the top is popped; the loop stops at the first name
            // not in the list.
            while (keep > 0 && popNames.contains(fragmentManager.getBackStackEntryAt(keep - 1).getName()))
                keep--;
        }
        if (keep < depth)
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(keep).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Custom animations must hold at least four ids, read in setCustomAnimations order.
        int[] animations = entry != null && entry.getAnimations() != null ? entry.getAnimations() : DEFAULT_ANIMATIONS;
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
        if (isRoot) {
            // A root is not added to the back stack, so back from it goes to
            // handleBackPressOnExit.
            transaction.replace(R.id.container, fragment, TAG_PREFIX + 0);
        } else {
            // keep + 1 is the back-stack count after this push, which matches the tags
            // invalidatePreviousFragment looks up.
            transaction.replace(R.id.container, fragment, TAG_PREFIX + (keep + 1));
            transaction.addToBackStack(entryName);
        }
        transaction.commit();
    }

    /** Pops back to the home fragment, or shows a new one; page < 0 keeps its page. */
    private void showHome(int page) {
        // A new home is built on every call, but it is used only when the root is missing or of
        // another class.
        AppFragment home = createHomeFragment();
        Fragment root = fragmentManager.findFragmentByTag(TAG_PREFIX + 0);
        // Exact class equality: a root whose class is a subclass of the home's class is replaced
        // rather than reused.
        if (root != null && root.getClass() == home.getClass()) {
            home = (AppFragment) root;
            // Popping from entry 0 inclusive empties the back stack and brings the reused root
            // back into the container.
            if (fragmentManager.getBackStackEntryCount() > 0)
                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            show(home);
        }
        // The page is set on the reused root and on a new home alike; a home that is not a
        // PagerFragment gets no page.
        if (page >= 0 && home instanceof PagerFragment)
            ((PagerFragment) home).setPage(page);
        // Posted so it runs once the activity is started and the home screen is in place.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped when the activity is finishing by the time the post runs.
                if (!isFinishing())
                    getApp().getExperience().navigatedHome();
            }
        });
    }

    /** Makes the fragment below the current one reload when it shows again. */
    public void invalidatePreviousFragment() {
        // With an empty back stack the tag is "container_-1", which no fragment has, so nothing is
        // invalidated.
        Fragment previous = fragmentManager.findFragmentByTag(TAG_PREFIX + (fragmentManager.getBackStackEntryCount() - 1));
        if (previous instanceof AppFragment)
            ((AppFragment) previous).invalidate();
    }

    /** Animates size changes of the container's children instead of only their appearing. */
    @TargetApi(16)
    public void switchToChangeTransition(LayoutTransition transition) {
        if (transition != null) {
            transition.enableTransitionType(LayoutTransition.CHANGING);
            transition.disableTransitionType(LayoutTransition.APPEARING);
            transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        }
    }

    /** Lets the window shrink above the keyboard until releaseInputResize. */
    public void requestInputResize() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void releaseInputResize() {
        getWindow().setSoftInputMode(softInputMode);
    }

    /** Opens the One App (its store page when it is not installed); user null for one's own profile. */
    public void launchOneAppProfile(User user) {
        // The package's launch intent; null means no launchable activity is found for that
        // package.
        Intent intent = getPackageManager().getLaunchIntentForPackage(ONE_APP_PACKAGE);
        if (intent == null) {
            openStorePage(ONE_APP_PACKAGE);
            return;
        }
        // The user id travels as the "user_id" extra; without a user, no extra is added.
        if (user != null)
            intent.putExtra("user_id", user.getId());
        startActivity(intent);
    }

    /** The store app's page of the package; the store's web page when no store app is installed. */
    public void openStorePage(String packageName) {
        try {
            // The market scheme opens a store app; when no activity handles it, the web page is
            // opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public boolean hasLocationPermissions() {
        // Either location permission counts here, while promptLocationPermissions asks only for
        // the fine one.
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void promptLocationPermissions(PermissionRequestCallback callback) {
        promptPermission(REQUEST_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, callback);
    }

    public void promptReadExternalStoragePermissions(PermissionRequestCallback callback) {
        promptPermission(REQUEST_READ_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, callback);
    }

    public void promptExternalStoragePermissions(PermissionRequestCallback callback) {
        promptPermission(REQUEST_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, callback);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void promptPermission(int requestCode, String permission, PermissionRequestCallback callback) {
        // Already granted: the callback runs at once with (true, false) and no request is made.
        if (isGranted(permission)) {
            callback.onResponse(true, false);
            return;
        }
        permissionCallbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequestCallback callback = permissionCallbacks.get(requestCode);
        // A result for a code with no waiting callback, or one already answered, is ignored.
        if (callback == null)
            return;
        // Removed before the call, so each callback is used once.
        permissionCallbacks.remove(requestCode);
        // Empty results, as when the request is interrupted, count as a denial.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The rationale flag is only checked after a denial; on a grant it is always false.
        callback.onResponse(granted, !granted && permissions.length > 0
                && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]));
    }
}
