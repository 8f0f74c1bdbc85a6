/*
 * Shows a paged, searchable list of playground codes loaded from the web service, with an ordering
 * spinner, an optional language spinner, swipe-to-refresh and per-item actions. Search, spinner
 * and swipe changes call reload, which clears the adapter and then calls loadMore. loadMore copies
 * the spinner selections into lastOrdering and lastLanguage and asks for the page that starts at
 * the number of codes already loaded. Responses tagged with an older loadingId are dropped.
 * syncNoCodes picks the empty-state views and decides whether the add button is shown. Rename and
 * delete change the adapter right away and undo the change if the server call fails.
 */
package com.zenradex.app.fragments.playground;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.adapters.CodeAdapter;
import com.zenradex.app.adapters.CodeLanguageSelectionAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.PickerDialog;
import com.zenradex.app.dialogs.ShareDialog;
import com.zenradex.app.dialogs.TextInputDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.showcase.ShowcaseItem;
import com.zenradex.app.showcase.ShowcaseSequence;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.models.Code;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.CodeResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CodesFragment extends AppFragment implements CodeAdapter.Listener {
    /**
     * Argument key for the language extension to list; onCreate falls back to the editor's default
     * language when it is missing.
     */
    public static final String ARG_LANGUAGE = "codes_language";
    /**
     * Argument key for a profile whose codes are listed; the value -1 is read as no profile, which
     * leaves profileId null.
     */
    public static final String ARG_PROFILE_ID = "profile_id";

    /**
     * Storage key for the filter spinner position. It is written only when a selection changes the
     * ordering and is read back only when no profile is shown.
     */
    private static final String SPINNER_POSITION_KEY = "codes_filter_position";
    /**
     * Page size sent as "count". A reply holding fewer codes than this also marks the end of the
     * list.
     */
    protected static final int LOAD_COUNT = 10;

    private SearchView searchView;
    private LoadingView loadingView;
    private FloatingActionButton floatingActionButton;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Spinner filterSpinner;
    private Spinner languageSpinner;
    /**
     * Language extensions in the same order as the language spinner entries, with "" at position 0
     * for the "All" entry. It is only filled when language selection is allowed.
     */
    private String[] languages;
    /**
     * Parsed colors in the order of the color resource array, so it is not shifted by the "All"
     * entry.
     */
    private int[] languageColors;
    private View noCodesView;
    private TextView noResults;
    private View mainContent;

    private CodeAdapter adapter;
    /**
     * Set when the last page came back short; loadMore then only hides its indicators until reload
     * clears the flag.
     */
    private boolean hasReachedEnd;
    /**
     * Guards loadMore so that scroll events during a request do not start a second request for the
     * same index.
     */
    private boolean isLoading;
    private boolean allowLanguageSelection;
    private boolean isVisibleToUser;
    /**
     * Set when the showcase was asked for while this nested fragment was hidden;
     * setUserVisibleHint replays it.
     */
    private boolean postponeShowcase;
    /**
     * Set by invalidate() so the next onCreateView reloads instead of reusing the adapter's codes.
     */
    private boolean invalidate;

    /**
     * Generation counter. Each request captures the value it was started with and ignores its
     * response once reload or a later loadMore has moved the counter on.
     */
    private int loadingId = 1;
    /**
     * Ordering codes indexed by filter spinner position. Ordering 3 is the one syncNoCodes treats
     * as the user's own codes.
     */
    private int[] orderings;
    private int lastOrdering = 1;
    private String language;
    /**
     * Language sent with each request; the empty string sends no language filter.
     */
    private String lastLanguage = "";
    /**
     * Null when the public list is shown; otherwise the id of the profile whose codes are
     * requested.
     */
    private Integer profileId;

    Snackbar currentSnackbar;
    String currentQuery = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_playground);
        // The adapter belongs to the fragment rather than the view, so its codes survive view
        // recreation and onCreateView can reuse them.
        adapter = new CodeAdapter(getContext(), getApp().getUserManager().getId());
        adapter.setListener(this);
        orderings = getResources().getIntArray(R.array.code_filters);
        if (getArguments() != null) {
            language = getArguments().getString(ARG_LANGUAGE);
            profileId = getArguments().getInt(ARG_PROFILE_ID, -1);
            // getInt returns the default -1 when the argument is absent, and that value becomes
            // null here.
            if (profileId == -1) profileId = null;
        }

        if (language == null)
            language = getString(R.string.code_editor_language);

        // In one-app mode the language comes from the language spinner in loadMore. Otherwise it
        // stays fixed to the argument language for every request.
        if (getApp().isOneApp()) {
            allowLanguageSelection = true;
        } else {
            lastLanguage = language;
        }
        if (profileId != null) {
            // A profile listing starts with no language filter, even when a language argument was
            // given.
            lastLanguage = "";
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playground_codes, container, false);
        // A profile listing hides the header.
        if (profileId != null)
            rootView.findViewById(R.id.header).setVisibility(View.GONE);

        mainContent = rootView.findViewById(R.id.main_content);
        searchView = (SearchView) rootView.findViewById(R.id.search_view);
        loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        noCodesView = rootView.findViewById(R.id.no_codes);
        noResults = (TextView) rootView.findViewById(R.id.no_results);

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int itemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Loads the next page once the last visible position is within 5 of the item
                // count. Repeated scroll events are absorbed by the isLoading check.
                if (itemCount <= (lastVisibleItem + 5)) {
                    loadMore(false);
                }
            }
        });


        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        // The refresh layout is optional in the layout, so every use of it is null-checked.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.app_primary_color_700,
                    R.color.app_primary_color,
                    R.color.app_accent_color,
                    R.color.app_accent_color_700
            );
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A swipe reload passes true so loadMore adds no footer or full-screen loading
                    // indicator on top of the swipe spinner.
                    reload(true);
                }
            });
        }

        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                // Retry does not reset the adapter; it asks again for the page after the codes
                // already loaded.
                loadMore(false);
            }
        });

        floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // Shared by the floating button and the empty-state button, so both start a new code the
        // same way.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allowLanguageSelection) {
                    final String[] langExtensions = getResources().getStringArray(R.array.code_editor_languages);
                    PickerDialog.build(getContext())
                            .setTitle("Choose a language")
                            .setAdapter(new CodeLanguageSelectionAdapter(
                                    getResources().getStringArray(R.array.code_editor_language_names),
                                    langExtensions,
                                    getResources().getStringArray(R.array.code_editor_language_colors)))
                            .setList(R.array.code_editor_language_names)
                            .setListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int position) {
                                    // The picker position indexes langExtensions, which relies on
                                    // the names and extensions resource arrays having the same
                                    // order.
                                    navigate(CodeManager.createFragmentForLanguage(langExtensions[position]));
                                }
                            })
                            .create()
                            .show(getChildFragmentManager());
                } else {
                    navigate(CodeManager.createFragment());
                }
            }
        };

        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setTextSize(14);

        floatingActionButton.setOnClickListener(clickListener);
        rootView.findViewById(R.id.no_codes_button).setOnClickListener(clickListener);

        filterSpinner = (Spinner) rootView.findViewById(R.id.filter_spinner);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(), R.array.code_filter_titles, R.layout.view_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        filterSpinner.setAdapter(spinnerAdapter);
        if (profileId != null) {
            // Profile listings force spinner position 3 instead of restoring the stored position.
            filterSpinner.setSelection(3);
        } else {
            filterSpinner.setSelection(getApp().getStorage().getInt(SPINNER_POSITION_KEY, 0)); }
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // loadMore sets lastOrdering from the spinner, so a selection event naming the
                // ordering already loaded does nothing. Only a real change is stored and reloads
                // the list.
                if (orderings[position] != lastOrdering) {
                    getApp().getStorage().setInt(SPINNER_POSITION_KEY, position);
                    reload(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        if (allowLanguageSelection) {
            final String[] langExtensions = getResources().getStringArray(R.array.code_editor_languages);
            ArrayList<String> languageNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.code_editor_language_names)));
            ArrayList<String> languageExtensions = new ArrayList<>(Arrays.asList(langExtensions));
            // Prepending "All" and "" keeps names and extensions aligned, but it shifts both by
            // one against the color array. The first language extension sits at spinner position 1
            // but color index 0.
            languageNames.add(0, "All");
            languageExtensions.add(0, "");
            languages = languageExtensions.toArray(new String[languageExtensions.size()]);
            String[] langColors = getResources().getStringArray(R.array.code_editor_language_colors);
            languageColors = new int[langColors.length];
            HashMap<String, Integer> colorMap = new HashMap<>();
            for (int i = 0; i < langColors.length; i++) {
                languageColors[i] = Color.parseColor(langColors[i]);
                // The color map is keyed by extension from the unshifted array, so each code's
                // language finds its color without regard to the spinner offset.
                colorMap.put(langExtensions[i], languageColors[i]);
            }
            adapter.setColorMap(colorMap);

            languageSpinner = (Spinner) rootView.findViewById(R.id.language_spinner);
            ArrayAdapter<String> languageSpinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.view_language_spinner_item, android.R.id.text1, languageNames);
            languageSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            languageSpinner.setAdapter(languageSpinnerAdapter);
            languageSpinner.setVisibility(View.VISIBLE);
            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Reloads only when the selected extension differs from lastLanguage, which
                    // loadMore last copied from this spinner.
                    if (languages[position] != lastLanguage) {
                        reload(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newQuery) {
                // Submitting the same query again does nothing; a new query is stored before
                // reload so that request sends it.
                if (!newQuery.equals(currentQuery)) {
                    currentQuery = newQuery;
                    reload(false);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text acts as submitting an empty query, which brings back the
                // unfiltered list without a separate submit.
                if (newText.equals(""))
                    onQueryTextSubmit("");
                return false;
            }
        });

        int userId = getApp().getUserManager().getId();
        // Reloads when another user is signed in, when nothing has been loaded yet, or after
        // invalidate(). Otherwise the kept codes are shown again and only the empty-state views
        // are brought in line.
        if (adapter.getUserId() != userId || adapter.getRealCount() == 0 || invalidate) {
            // The adapter uses the user id to tell the user's own codes apart, and onClick reads
            // it back.
            adapter.setUserId(userId);
            reload(false);
            invalidate = false;
        } else
            syncNoCodes();

        return rootView;
    }

    @Override
    protected void onDestroyViewAfterAnimation() {
        super.onDestroyViewAfterAnimation();
        // Detaches the fragment-owned adapter from the destroyed view; a new RecyclerView gets it
        // again in onCreateView.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Only sets the flag; the reload happens in the next onCreateView.
        invalidate = true;
    }

    private void reload(boolean swipe) {
        // Both flags are cleared so loadMore passes its guards even while an older request is
        // still pending.
        hasReachedEnd = false;
        isLoading = false;
        loadingView.setMode(0);
        adapter.hideLoading();
        // Responses of requests still in flight are ignored from here on
        loadingId++;
        adapter.reset();
        loadMore(swipe);
        // The list is lowered while empty and is raised again only when a first page with codes
        // arrives.
        ViewCompat.setTranslationZ(mainContent, 0);
    }

    /**
     * index is the number of codes already in the adapter, so each request asks for the next
     * LOAD_COUNT items. The query is the one last submitted, not text typed since.
     */
    protected void request(int index, Response.Listener<CodeResult> listener) {
        getApp().getWebService()
                .request(CodeResult.class, "Playground/GetPublicCodes",
                        ParamMap.create()
                                .add("query", currentQuery)
                                .add("language", lastLanguage)
                                .add("profileId", profileId)
                                .add("index", index)
                                .add("count", LOAD_COUNT)
                                .add("orderby", lastOrdering),
                listener);
    }

    private void loadMore(boolean swipe) {
        // The spinner selections are copied on every call, even when the call returns early below,
        // so syncNoCodes and request always see the current filter.
        lastOrdering = orderings[filterSpinner.getSelectedItemPosition()];
        if (allowLanguageSelection) {
            lastLanguage = languages[languageSpinner.getSelectedItemPosition()];
            // Coloring is turned on when a single language is selected and turned off for "All".
            adapter.setColoringEnabled(!lastLanguage.isEmpty());
        }
        if (isLoading) return;

        if (hasReachedEnd) {
            // At the end of the list, only the indicators started by scrolling or swiping are
            // cleared.
            hideAllLoadings(true);
            return;
        }

        isLoading = true;
        // isLoading is already true here, so syncNoCodes hides the empty-state views while the
        // request runs.
        syncNoCodes();

        final int currentLoadingId = ++loadingId;

        final int loadedCount = adapter.getRealCount();
        // Without a swipe, a footer loading row appears under existing codes; an empty list puts
        // the full loading view into its loading mode.
        if (!swipe) {
            if (loadedCount > 0)
                adapter.showLoading();
            else
                loadingView.setMode(1);
        }
        // Captured before the request so the response can tell whether it holds the first page.
        final int currentCount = adapter.getRealCount();
        request(adapter.getRealCount(), new Response.Listener<CodeResult>() {
            @Override
            public void onResponse(CodeResult response) {
                // A stale response returns before isLoading is cleared, because the newer request
                // now owns that flag.
                if (currentLoadingId != loadingId)
                    return;

                isLoading = false;

                // isLoading is cleared before the liveness check, so a later view can load again
                // even if this response arrived while the fragment was gone.
                if (!isAlive())
                    return;

                if (response.isSuccessful()) {
                    adapter.addAll(response.getCodes());
                    // A page shorter than LOAD_COUNT marks the end, while a full page always leads
                    // to one more request, which may come back empty.
                    hasReachedEnd = response.getCodes().size() < LOAD_COUNT;
                    adapter.setReachedEnd(hasReachedEnd);
                    // Only the first page raises the list's elevation, and only when it holds
                    // codes. It also starts the intro showcase, on both an empty and a full page.
                    if (currentCount == 0) {
                        if (response.getCodes().size() > 0) {
                            ViewCompat.animate(mainContent)
                                    .translationZ(getResources().getDimension(R.dimen.list_elevation))
                                    .setDuration(300)
                                    .start();
                        }
                        startShowcase(0);
                    }
                }

                // Counts as success when the call succeeded or codes are already shown. A failed
                // later page clears the indicators and keeps the list, while a failed first page
                // puts the loading view into its error mode with retry.
                hideAllLoadings(adapter.getRealCount() > 0 || response.isSuccessful());

                if (response.isSuccessful())
                    syncNoCodes();
            }
        });
    }

    private void syncNoCodes() {
        // Empty-state views appear only once loading has finished with no codes.
        boolean show = !isLoading && adapter.getRealCount() == 0;
        // For ordering 3 with no query, the create-a-code prompt replaces the plain no-results
        // text and the floating button is hidden.
        boolean showWhenEmpty = lastOrdering == 3 && currentQuery.isEmpty();
        int noResultsText = lastOrdering == 3 ? R.string.your_codes_no_results : R.string.codes_no_results;
        boolean allowFab = true;
        if (profileId != null) {
            // On a profile the prompt is shown only on the user's own profile. On another profile
            // the button is always hidden and the profile no-results text is used.
            showWhenEmpty = profileId == getApp().getUserManager().getId();
            allowFab = showWhenEmpty;
            noResultsText = R.string.playground_no_codes_profile;
        }
        noCodesView.setVisibility(show && showWhenEmpty ? View.VISIBLE : View.GONE);
        noResults.setVisibility(show && !showWhenEmpty ? View.VISIBLE : View.GONE);
        noResults.setText(noResultsText);
        // For example, another user's empty profile gives show true and showWhenEmpty false, so
        // the no-results text appears and the button stays hidden because allowFab is false.
        floatingActionButton.setVisibility(show && showWhenEmpty || !allowFab ? View.GONE : View.VISIBLE);
    }

    private void hideAllLoadings(boolean success) {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
        adapter.hideLoading();
        // On failure the loading view switches to the same mode that carries the retry action.
        loadingView.setMode(success ? 0 : 2);
    }

    @Override
    public boolean isMenuEnabled() {
        return true;
    }

    @Override
    public int getMenuId() {
        return R.id.navigation_action_playground;
    }

    @Override
    public void onClick(Code code) {
        // Opens the user's own code by its id and any other code by its public id.
        if (code.getUserId() == adapter.getUserId()) {
            navigate(CodeManager.createFragment(code.getId(), code.getLanguage()));
        } else {
            navigate(CodeManager.createFragment(code.getPublicId(), code.getLanguage()));
        }
    }

    @Override
    public void onMenuClick(final Code code, View v) {
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.playground_code, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Both known actions close the menu by returning true, as do item ids that match
                // no case.
                switch (item.getItemId()) {
                    case R.id.action_rename:
                        onRenameClick(code);
                        break;
                    case R.id.action_delete:
                        onDeleteClick(code);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void onRenameClick(final Code code) {
        TextInputDialog dialog = TextInputDialog.build(getContext())
                .setTitle(R.string.playground_rename_title)
                .setHint(R.string.playground_rename_hint)
                .setSelectValue(true)
                .setValue(code.getName())
                .setNegativeButton(R.string.action_cancel)
                .setPositiveButton(R.string.action_rename)
                .create();
        // The validator needs at least one non-whitespace run; onSubmit checks the input again
        // before changing anything.
        dialog.addValidator(Pattern.compile("\\S+"), getString(R.string.playground_rename_empty_error));
        dialog.setListener(new TextInputDialog.Listener() {
            @Override
            public void onSubmit(final String input) {
                if (!StringUtils.isNullOrWhitespace(input)) {
                    final String previousName = code.getName();
                    // The name is changed and redrawn before the server answers, and the old name
                    // is kept for rollback.
                    code.setName(input);
                    adapter.notifyItemChanged(adapter.indexOf(code));
                    getApp().getWebService()
                            .request(CodeResult.class, "Playground/SaveCode",
                                    ParamMap.create()
                                            .add("id", code.getId())
                                            .add("name", input),
                                    new Response.Listener<CodeResult>() {
                                        @Override
                                        public void onResponse(CodeResult response) {
                                            // A successful save or a fragment that is no longer
                                            // alive leaves the new name in place.
                                            if (response.isSuccessful() || !isAlive())
                                                return;

                                            // The index is looked up again because the list may
                                            // have changed while the request ran. A negative index
                                            // skips the redraw but still restores the name.
                                            final int index = adapter.indexOf(code);
                                            code.setName(previousName);
                                            if (index >= 0)
                                                adapter.notifyItemChanged(index);
                                            Snackbar.make(getView(), R.string.playground_rename_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    });
                }
            }
        });
        dialog.show(getChildFragmentManager());
    }

    private void onDeleteClick(final Code code) {
        MessageDialog.create(getContext(),
                R.string.playground_delete_title,
                R.string.playground_delete_message,
                R.string.action_delete,
                R.string.action_cancel,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        // Only the positive button goes on to delete. Any other result leaves the code
                        // untouched.
                        if (result != DialogInterface.BUTTON_POSITIVE)
                            return;

                        // The position is taken before removal so a failed delete can put the code
                        // back where it was.
                        final int index = adapter.indexOf(code);
                        adapter.remove(code);
                        // Removing the last code can switch the empty-state views on right away.
                        syncNoCodes();
                        getApp().getWebService()
                                .request(ServiceResult.class, "Playground/DeleteCode",
                                        ParamMap.create()
                                                .add("id", code.getId()),
                                        new Response.Listener<ServiceResult>() {
                                            @Override
                                            public void onResponse(ServiceResult response) {
                                                if (response.isSuccessful() || !isAlive())
                                                    return;

                                                // Puts the code back at the position it had before
                                                // removal, then recomputes the empty-state views.
                                                adapter.insert(index, code);
                                                syncNoCodes();
                                                Snackbar.make(getView(), R.string.playground_delete_failed, Snackbar.LENGTH_SHORT).show();
                                            }
                                        });
                    }
                }
        ).show(getChildFragmentManager());
    }

    @Override
    public void onShareClick(Code code) {
        // The share link is the share base followed by "playground/", the code's public id and a
        // trailing slash.
        ShareDialog.share(getString(R.string.playground_code_share_text, ShareDialog.getShareUriBase() + "playground/" + code.getPublicId() + "/"));
    }

    @Override
    public void onVoteClick(Code item, int vote) {
        // Signed-out users get a login prompt and no request is sent. A failed vote only shows the
        // no-connection snackbar and changes no list data.
        if (getApp().getUserManager().isAuthenticated()) {
            getApp().getWebService().request(
                    ServiceResult.class,
                    "Playground/VoteCode",
                    ParamMap.create()
                            .add("id", item.getId())
                            .add("vote", vote),
                    new Response.Listener<ServiceResult>() {
                        @Override
                        public void onResponse(ServiceResult response) {
                            if (!isAlive()) {
                                return;
                            }
                            if (!response.isSuccessful()) {
                                showNoConnectionSnack();
                            }
                        }
                    });
        } else {
            showLoginDialog(R.string.forum_not_signed_in_to_vote);
        }
    }

    private void showLoginDialog(@StringRes int message) {
        MessageDialog.create(getContext(), R.string.forum_login_hint_title, message, R.string.action_login, R.string.action_cancel, new MessageDialog.Listener() {
            @Override
            public void onResult(int result) {
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    // Navigation to login runs from a short delayed post on the list view rather
                    // than inside the dialog callback.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigate(LoginFragment.createBackStackAware());
                        }
                    }, 10);
                }
            }
        }).show(getChildFragmentManager());
    }

    protected void showNoConnectionSnack() {
        // A new snackbar is made only when none is showing or queued, so repeated failures do not
        // stack messages.
        if (currentSnackbar == null || !currentSnackbar.isShownOrQueued()) {
            final View view = getView();
            if (view != null) {
                currentSnackbar = Snackbar.make(view, R.string.snackbar_no_connection, Snackbar.LENGTH_SHORT);
                currentSnackbar.show();
            }
        }
    }

    private void startShowcase(int startDelay) {
        // The intro runs only outside one-app mode and only on the public list.
        if (!getApp().isOneApp() && profileId == null) {
            // As a nested page that is not visible, the showcase is only marked as pending. A
            // showcase that was already dismissed is never started again.
            if (getParentFragment() != null && !isVisibleToUser) {
                postponeShowcase = true;
            } else if (!getShowcase().isDismissed("codes_intro")) {
                getShowcase().startSequence(ShowcaseSequence.create("codes_intro")
                        .withStartDelay(startDelay)
                        .addItem(ShowcaseItem.forView(filterSpinner)
                                .withTitle(R.string.playground_showcase_filter_title)
                                .withMessage(R.string.playground_showcase_filter_message)
                        )
                        .addItem(ShowcaseItem.forView(floatingActionButton)
                                .withRadiusScale(1.2f)
                                .withTitle(R.string.playground_showcase_add_title)
                                .withMessage(R.string.playground_showcase_add_message)
                        )
                );
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // On becoming visible, a pending showcase starts once with a 200 ms delay, and the flag is
        // cleared so it does not repeat.
        if (isVisibleToUser) {
            if (postponeShowcase) {
                postponeShowcase = false;
                startShowcase(200);
            }
        }
    }

    @Override
    public float getHeaderElevation() {
        return 0;
    }
}
