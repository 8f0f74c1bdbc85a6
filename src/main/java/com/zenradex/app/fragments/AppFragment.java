/*
 * Base of the app's screens. Subclasses override the getters to describe their toolbar, menu,
 * header and entry. Page offset, invalidation and orientation changes pass down through every
 * child AppFragment, and navigation calls go to the App's current activity. It also tracks whether
 * removing the view runs an exit animation, so onDestroyViewAfterAnimation comes only once the
 * view is really off screen.
 */
package com.zenradex.app.fragments;

import android.content.res.Configuration;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.HeaderAdapter;
import com.zenradex.app.showcase.Showcase;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen shown in the activity's container. The activity reads the screen's chrome
 * (toolbar, tabs, header) from it and routes navigation through it.
 */
public abstract class AppFragment extends Fragment {

    /**
     * Never null, since setName turns null into "".
     */
    private String name = "";
    /**
     * Set when an exit animation is created and cleared on destroy-view and in the hook; it
     * decides which path calls onDestroyViewAfterAnimation.
     */
    private boolean isExitAnimating;
    private Showcase showcase;

    public interface NavigationPromptListener {
        void onAction(boolean proceed);
    }

    /**
     * How a fragment enters: the custom animations (enter, exit, pop enter, pop exit; null for the
     * defaults) and the names of the back stack entries popped from the top before it is pushed.
     */
    public static class Entry {
        private final int[] animations;
        private final List<String> popNames;

        public Entry(List<String> popNames) {
            this(null, popNames);
        }

        public Entry(int[] animations, List<String> popNames) {
            this.animations = animations;
            this.popNames = popNames;
        }

        public static Entry withNoAnimations() {
            // Four zero ids, which a fragment transaction takes as no animation for enter, exit
            // and both pops; the one-argument constructor instead passes null, which means the
            // defaults.
            return new Entry(new int[4], null);
        }

        public int[] getAnimations() {
            return animations;
        }

        public List<String> getPopNames() {
            return popNames;
        }
    }

    public App getApp() {
        return App.getInstance();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public void setName(@StringRes int resId) {
        setName(getString(resId));
    }

    /** Name used outside the app, e.g. for screen tracking. */
    public String getExternalName() {
        return getClass().getSimpleName();
    }

    public Showcase getShowcase() {
        // Created on first use and kept for the fragment's life, bound to the activity current at
        // that moment.
        if (showcase == null)
            showcase = new Showcase(getActivity());
        return showcase;
    }

    /** True while the fragment has a live view. */
    public boolean isAlive() {
        return isAdded() && getView() != null;
    }

    /** True when this fragment was the first one shown in the container. */
    public boolean isInitialNavigation() {
        // False while the fragment has no fragment manager.
        return getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() == 0;
    }

    public boolean isEntryPoint() {
        return false;
    }

    public boolean isToolbarEnabled() {
        return true;
    }

    public boolean isMenuEnabled() {
        // By default the menu is shown only for entry points.
        return isEntryPoint();
    }

    public boolean isMenuBlocked() {
        return false;
    }

    /** Id of the navigation menu item this screen belongs to; 0 for none. */
    public int getMenuId() {
        return 0;
    }

    /** Null for the default entry. */
    public Entry getEntry(Fragment currentFragment) {
        return null;
    }

    public String getEntryName() {
        return "";
    }

    public HeaderAdapter getHeaderAdapter() {
        return null;
    }

    /** Fills the header extra container; returns false when there is nothing to show. */
    public boolean inflateHeaderExtras(LayoutInflater inflater, ViewGroup container) {
        container.removeAllViews();
        return false;
    }

    /** A negative value means the default header elevation. */
    public float getHeaderElevation() {
        return -1;
    }

    public void setPageOffset(float offset) {
        // Each child passes the offset on to its own children, so a whole nested tree gets it;
        // invalidate and onOrientationChange spread the same way.
        for (AppFragment child : getChildScreens())
            child.setPageOffset(offset);
    }

    public void scrollToTop() {
        // A screen with no view, or whose recycler_view isn't a RecyclerView, ignores the call.
        View view = getView() == null ? null : getView().findViewById(R.id.recycler_view);
        if (view instanceof RecyclerView)
            ((RecyclerView) view).smoothScrollToPosition(0);
    }

    /** Marks the content as outdated; child screens are invalidated too. */
    public void invalidate() {
        for (AppFragment child : getChildScreens())
            child.invalidate();
    }

    /** When true, navigation away waits for promptNavigate to answer. */
    public boolean interceptNavigation() {
        return false;
    }

    public void promptNavigate(NavigationPromptListener listener) {
        // The default answers at once with proceed, so navigation is never held up.
        listener.onAction(true);
    }

    public void onOrientationChange(int orientation) {
        for (AppFragment child : getChildScreens())
            child.onOrientationChange(orientation);
    }

    /** The AppFragments among the child fragments, none before the fragment is attached. */
    private List<AppFragment> getChildScreens() {
        List<AppFragment> screens = new ArrayList<>();
        // getHost() is null before attach, and the check keeps the child fragment manager from
        // being asked for then; instanceof also drops non-screens and null entries.
        if (getHost() != null) {
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof AppFragment)
                    screens.add((AppFragment) child);
            }
        }
        return screens;
    }

    /** Runs once the exit animation of the destroyed view has ended. */
    protected void onDestroyViewAfterAnimation() {
        isExitAnimating = false;
    }

    public void navigate(Fragment fragment) {
        getApp().getActivity().navigate(fragment);
    }

    public void navigateHome() {
        getApp().getActivity().navigateHome();
    }

    public void navigateBack() {
        getApp().getActivity().navigateBack();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hands the new orientation down to the child screens as well.
        onOrientationChange(newConfig.orientation);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Enter animations, and exits without a custom animation, take the default path and are
        // not tracked.
        if (enter || nextAnim == 0)
            return super.onCreateAnimation(transit, enter, nextAnim);
        Animation animation = AnimationUtils.loadAnimation(getContext(), nextAnim);
        // Set while the transaction is still running, so the check posted by onDestroyView skips
        // the hook and leaves it to onAnimationEnd.
        isExitAnimating = true;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onDestroyViewAfterAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears a flag left over from an earlier exit, so a view destroyed without an animation
        // still gets the hook.
        isExitAnimating = false;
        // The exit animation, if any, is created right after this call; without one the hook runs
        // on the next pass.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Skipped when onCreateAnimation has meanwhile started an exit animation; that
                // animation's end calls the hook instead.
                if (!isExitAnimating)
                    onDestroyViewAfterAnimation();
            }
        });
    }
}
