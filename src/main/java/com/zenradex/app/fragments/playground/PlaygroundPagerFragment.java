/*
 * Builds a three-tab editor. A pager adapter creates each page with its file name as arguments,
 * and each page then registers itself in an array indexed by tab position. The menu, navigation
 * checks and the Run callback all read that array, so a page that has not registered yet is
 * skipped or treated as absent. Run puts the CSS into the HTML head and the JS into its body,
 * loads the result into a JavaScript-enabled web view and reveals it. Any tab selection hides the
 * view again.
 */
package com.zenradex.app.fragments.playground;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.core.util.BundleBuilder;

import java.util.Locale;

/**
 * Editor of web code with one page per file (HTML, CSS, JS); the pages share one CodeManager, and
 * the menu acts on the page shown. Run shows the page built from the three files over the pages,
 * until a tab is tapped.
 */
public class PlaygroundPagerFragment extends AppFragment implements CodeEditorFragment.RunListener {

    /**
     * Tab order and the keys for each page's code, with index 0 as HTML. Positions in pages, the
     * adapter and getCurrentPage all follow this order.
     */
    private static final String[] FILES = {"html", "css", "js"};

    private CodeManager codeManager;
    /**
     * Filled by initializeCodeFragment; a slot stays null until that page has registered.
     */
    private final CodeEditorFragment[] pages = new CodeEditorFragment[FILES.length];
    private ViewPager viewPager;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_playground);
        setHasOptionsMenu(true);
    }

    /**
     * Created on the first call from this fragment's arguments and reused afterwards, so every
     * page and runClick read the same code.
     */
    public CodeManager getCodeManager() {
        if (codeManager == null)
            codeManager = new CodeManager(getArguments());
        return codeManager;
    }

    /** Each page registers here once it is created. */
    public void initializeCodeFragment(int position, CodeFragment fragment) {
        // The cast throws ClassCastException for any other kind of CodeFragment, and a position
        // outside 0 to 2 is out of the array's range.
        pages[position] = (CodeEditorFragment) fragment;
        // From here on, this fragment's runClick handles the page's Run action.
        pages[position].setRunListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playground_pager, container, false);
        webView = (WebView) view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // With three pages, a limit of 2 keeps every page alive while swiping, so none drops out
        // of the pages array.
        viewPager.setOffscreenPageLimit(FILES.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment page = new CodeEditorFragment();
                // The file name is both the page's key into the CodeManager and its language,
                // which is why runClick can ask for "html", "css" and "js".
                page.setArguments(new BundleBuilder()
                        .putString(CodeEditorFragment.CODE_MANAGER_KEY, FILES[position])
                        .putString(CodeManager.ARG_CODE_LANGUAGE, FILES[position])
                        .putInt(CodeFragment.POSITION_KEY, position)
                        .toBundle());
                return page;
            }

            @Override
            public int getCount() {
                return FILES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Upper-cased with a fixed locale, so "css" becomes "CSS" whatever the device
                // language.
                return FILES[position].toUpperCase(Locale.US);
            }
        });
        TabLayout tabs = (TabLayout) view.findViewById(R.id.playground_tabs);
        tabs.setupWithViewPager(viewPager);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting any tab, or tapping the one already shown, takes the preview off the
                // editors.
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                webView.setVisibility(View.GONE);
            }
        });
        return view;
    }

    private CodeEditorFragment getCurrentPage() {
        // Null before the view exists, or while the shown page has not registered.
        return viewPager == null ? null : pages[viewPager.getCurrentItem()];
    }

    @Override
    public void runClick() {
        CodeManager manager = getCodeManager();
        // Example: with html "<html><head></head><body></body></html>", "</head>" is found at
        // index 12, so the style block lands there; the script then goes just before "</body>".
        String page = insert(manager.getCurrentCode("html"), "</head>", "<style>" + manager.getCurrentCode("css") + "</style>");
        page = insert(page, "</body>", "<script>" + manager.getCurrentCode("js") + "</script>");
        webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
        webView.setVisibility(View.VISIBLE);
        // The keyboard is hidden so it does not cover the preview.
        getApp().hideSoftKeyboard();
    }

    /** The part goes before the closing tag, or at the end of a page without one. */
    private static String insert(String page, String closingTag, String part) {
        // Lower-casing makes the search case-insensitive, so "</HEAD>" matches too; lastIndexOf
        // picks the final occurrence.
        int index = page.toLowerCase(Locale.US).lastIndexOf(closingTag);
        return index < 0 ? page + part : page.substring(0, index) + part + page.substring(index);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);
        // The item's checked state mirrors whether the stored editor theme equals 2.
        menu.findItem(R.id.action_theme).setChecked(getApp().getSettings().getCodeEditorTheme() == 2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_theme) {
            // The toggle reaches every registered page, not only the shown one, so switching tabs
            // keeps one theme.
            item.setChecked(!item.isChecked());
            for (CodeEditorFragment page : pages) {
                if (page != null)
                    page.onThemeItemChecked(item.isChecked());
            }
            return true;
        }
        CodeEditorFragment page = getCurrentPage();
        // && binds before ||, so super handles the item when there is no page or the page returns
        // false.
        return page != null && page.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean interceptNavigation() {
        CodeEditorFragment page = getCurrentPage();
        // With no page there is nothing to guard, so navigation goes ahead.
        return page != null && page.interceptNavigation();
    }

    @Override
    public void promptNavigate(NavigationPromptListener listener) {
        getCurrentPage().promptNavigate(listener);
    }
}
