/*
 * Keeps the pages in three parallel lists (title, icon, class name), filled by addFragment and
 * saved in the instance state so a recreated screen rebuilds the same pages. The Adapter creates
 * each page by class name in the child fragment manager. The first page shown is chosen in
 * onCreateView. Each page change stores the selection and, for a top-level pager, updates the
 * activity's tab title.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenradex.app.AppActivity;
import com.zenradex.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen made of pages shown in a ViewPager, with the activity's tabs linked to it. The selected
 * page can be kept under a key (setSelectionStore) for the life of the process.
 */
public class PagerFragment extends AppFragment {

    private static final String STATE_TITLES = "pager_titles";
    private static final String STATE_ICONS = "pager_icons";
    private static final String STATE_CLASSES = "pager_classes";
    /**
     * Static, so stored selections outlive the screen and are shared by every pager; they are kept
     * only in memory.
     */
    private static final Map<String, Integer> selections = new HashMap<>();

    protected ViewPager viewPager;
    private Adapter adapter;
    /**
     * Index i of titles, icons and classes together describes page i.
     */
    private ArrayList<Integer> titles = new ArrayList<>();
    private ArrayList<Integer> icons = new ArrayList<>();
    private ArrayList<String> classes = new ArrayList<>();
    private int defaultPage;
    /**
     * -1 means no page was asked for before the view existed.
     */
    private int pendingPage = -1;
    private String selectionKey;

    public static void storeSelection(String key, int page) {
        selections.put(key, page);
    }

    public void setSelectionStore(String key) {
        selectionKey = key;
    }

    public void setDefaultPage(int page) {
        defaultPage = page;
    }

    public void addFragment(@StringRes int title, @DrawableRes int icon, Class<? extends Fragment> fragmentClass) {
        titles.add(title);
        icons.add(icon);
        classes.add(fragmentClass.getName());
        // Before the view exists there is no adapter, and the pages are picked up when it is made.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /** Shows the page now, or when the view is created. */
    public void setPage(int page) {
        if (viewPager != null)
            viewPager.setCurrentItem(page);
        else
            pendingPage = page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The restored lists replace any pages added in code, so the pages match what was
            // saved.
            titles = savedInstanceState.getIntegerArrayList(STATE_TITLES);
            icons = savedInstanceState.getIntegerArrayList(STATE_ICONS);
            classes = savedInstanceState.getStringArrayList(STATE_CLASSES);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(STATE_TITLES, titles);
        outState.putIntegerArrayList(STATE_ICONS, icons);
        outState.putStringArrayList(STATE_CLASSES, classes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = new ViewPager(getContext());
        // FragmentPagerAdapter tags its pages with the container's id, so the pager needs a fixed
        // id to find them again after recreation.
        viewPager.setId(R.id.view_pager);
        adapter = new Adapter();
        viewPager.setAdapter(adapter);
        // The order of priority is a page set through setPage, then the stored selection, then
        // defaultPage; with pendingPage at -1 and the key stored as 2, page 2 opens.
        int page = pendingPage;
        if (page < 0) {
            Integer stored = selectionKey == null ? null : selections.get(selectionKey);
            page = stored != null ? stored : defaultPage;
        }
        pendingPage = -1;
        // Set before the listener is added, so this first page doesn't fire onPageShown;
        // onViewCreated reports it for a top-level pager.
        viewPager.setCurrentItem(page, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
        return viewPager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a screen placed in the activity's container owns the activity's tabs.
        if (getParentFragment() == null) {
            ((AppActivity) getActivity()).setViewPager(viewPager);
            onPageShown(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getParentFragment() == null)
            ((AppActivity) getActivity()).setViewPager(null);
        // Cleared so setPage waits for the next view and scrollToTop does nothing in the meantime.
        viewPager = null;
        adapter = null;
    }

    @Override
    public void scrollToTop() {
        if (adapter != null && adapter.current instanceof AppFragment)
            ((AppFragment) adapter.current).scrollToTop();
    }

    private void onPageShown(int position) {
        if (selectionKey != null)
            storeSelection(selectionKey, position);
        // The bound check skips any position that has no title entry.
        if (getParentFragment() == null && position < titles.size())
            ((AppActivity) getActivity()).setViewPagerPage(position, getString(titles.get(position)), null);
    }

    /**
     * The pages as child fragments; the tab view of a page with an icon holds that icon.
     */
    public class Adapter extends FragmentPagerAdapter {
        private Fragment current;

        public Adapter() {
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Called only for a page not already in the child fragment manager; instantiate needs
            // the class to have a public no-argument constructor.
            return Fragment.instantiate(getContext(), classes.get(position));
        }

        @Override
        public int getCount() {
            return classes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles.get(position));
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Tracks the page on screen so scrollToTop can reach it.
            current = (Fragment) object;
        }

        /** Null for a page without an icon, which keeps the default tab. */
        public View getTabView(int position) {
            if (icons.get(position) == 0)
                return null;
            // Inflated without a parent, so the tab that takes the view supplies its layout
            // params.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_pager_tab, null);
            ImageView icon = (ImageView) view.findViewById(R.id.tab_icon);
            icon.setImageResource(icons.get(position));
            icon.setContentDescription(getPageTitle(position));
            return view;
        }
    }
}
