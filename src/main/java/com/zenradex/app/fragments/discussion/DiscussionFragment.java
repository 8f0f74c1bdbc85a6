/*
 * Shows a searchable, paged list of discussion posts, either for everyone or for one profile, and
 * fills in the hooks that DiscussionFragmentBase needs for paging: the adapter, the request in
 * loadItems and the empty-state check. onCreate builds an adapter that separates the current
 * course's posts from the rest with a divider row, and it reads the fragment arguments.
 * onCreateView wires up the search box, tag suggestions, ordering spinner and post button, and
 * most of these end in reload. Each request reads the live query text and spinner position, so
 * those views must exist before the base class starts loading in onViewCreated. After the first
 * non-empty page, an intro showcase starts unless it was dismissed before; inside a parent
 * fragment it waits until the fragment is visible.
 */
package com.zenradex.app.fragments.discussion;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.DiscussionAdapter;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.showcase.ShowcaseItem;
import com.zenradex.app.showcase.ShowcaseSequence;
import com.zenradex.core.models.Post;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.TagAutoCompleteHelper;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.SearchDiscussionResult;
import com.zenradex.core.web.WebService;

import java.util.Arrays;
import java.util.List;

public class DiscussionFragment extends DiscussionFragmentBase implements DiscussionAdapter.Listener {

    public static final String ARG_PROFILE_ID = "profile_id";

    private SearchView searchView;
    private FloatingActionButton floatingActionButton;
    private View mainContent;
    private TextView noResults;
    private Spinner filterSpinner;
    private DiscussionAdapter adapter;
    /**
     * Ordering value sent with the most recent request. loadItems updates it, and the spinner
     * listener compares against it so that picking the ordering already in use does not reload.
     */
    private int lastOrdering = 1;
    /**
     * Indexed by spinner position: selecting position i sends orderings[i], unless the list is in
     * profile mode.
     */
    private int[] orderings;
    private boolean isBackstackAware;
    private String initialQuery = "";
    /**
     * Non-null only when a profile id argument was given. It switches the list to profile mode: a
     * fixed ordering, a hidden header and different empty text.
     */
    private Integer profileId;
    /**
     * Set when the showcase was due while the fragment was hidden inside a parent;
     * setUserVisibleHint starts it later.
     */
    private boolean postponeShowcase;
    private boolean isVisibleToUser;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setName(R.string.page_title_discussion);

        adapter = new DiscussionAdapter(getContext(), getApp().getUserManager().getId(), true) {

            // Null in one-app mode, which turns off divider insertion in addAll.
            private Integer courseId = getApp().isOneApp() ? null : getApp().getCourseManager().getCourseId();
            private boolean dividerAdded;
            private boolean containsCourse;

            @Override
            public int getRealCount() {
                // Leaves the divider out of the count, so the paging index and the empty check
                // count only real posts.
                return super.getRealCount() - (dividerAdded ? 1 : 0);
            }

            // Inserts a divider between the current course's posts and the rest
            @Override
            public void addAll(List<Post> posts) {
                // Whether the list starts with the current course is decided only from the first
                // batch, while the list is empty. Then one divider goes into the passed list
                // itself, before the first post from another course, and only once until reset.
                // Example with courseId 5: a first batch of courses [5,5,3] becomes [5,5,D,3]. If
                // the first batch is all 5, a later batch [5,2] becomes [5,D,2].
                if (courseId != null && !dividerAdded && posts.size() > 0) {
                    if (getRealCount() == 0 && posts.get(0).getCourseId() == courseId) {
                        containsCourse = true;
                    }
                    if (containsCourse) {
                        for (int i = 0; i < posts.size(); i++) {
                            if (posts.get(i).getCourseId() != courseId) {
                                dividerAdded = true;
                                posts.add(i, new PostDivider());
                                break;
                            }
                        }
                    }
                }
                super.addAll(posts);
            }

            @Override
            public void reset() {
                // Clears both flags so the next first page decides again whether a divider is
                // needed.
                dividerAdded = false;
                containsCourse = false;
                super.reset();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // View type 1 is the divider, as returned by getViewType; it uses its own layout
                // and has no bound data.
                if (viewType == 1) {
                    return new RecyclerView.ViewHolder(LayoutInflater.from(context)
                            .inflate(R.layout.view_discussion_divider, parent, false)) {};
                }
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            protected int getPostLayoutRes(int viewType) {
                return R.layout.view_discussion_preview;
            }

            @Override
            protected int getViewType(int position) {
                return get(position) instanceof PostDivider ? 1 : 0;
            }

            @Override
            protected int getTagLayoutRes() {
                return R.layout.view_discussion_tag_preview;
            }

            // Empty marker subclass; only the instanceof test in getViewType tells it apart from
            // real posts.
            class PostDivider extends Post {}

        };
        adapter.setListener(this);

        Bundle args = getArguments();
        if (args != null) {
            isBackstackAware = args.getBoolean(ARG_BACKSTACK_AWARE, false);
            if (args.getString(ARG_INITIAL_QUERY) != null) {
                initialQuery = args.getString(ARG_INITIAL_QUERY);
            }
            // -1 means no profile was given and becomes null, which keeps the normal search mode.
            profileId = args.getInt(ARG_PROFILE_ID, -1);
            if (profileId == -1)
                profileId = null;
        }

        orderings = getResources().getIntArray(R.array.discussion_filters);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discussion, container, false);

        mainContent = rootView.findViewById(R.id.main_content);
        searchView = (SearchView) rootView.findViewById(R.id.search_view);
        // Passing false only fills the text and does not submit it. The first load started by the
        // base class reads this text as the query.
        searchView.setQuery(initialQuery, false);

        // CursorAdapter needs an "_id" column, so suggestions carry a running id next to the tag
        // text.
        final String[] columns = { "_id", "tag" };
        final CursorAdapter searchViewAdapter = new SimpleCursorAdapter(getContext(), R.layout.view_discussion_autocomplete, null, columns, new int[]{0, android.R.id.text1}, 0);

        final TagAutoCompleteHelper tagAutoCompleteHelper = new TagAutoCompleteHelper(getApp().getWebService()) {
            @Override
            public void onTagSuggestionsReceived(List<String> items) {
                // Each new set of suggestions replaces the old cursor, with ids numbered from 1.
                MatrixCursor cursor = new MatrixCursor(columns);
                int id = 0;
                for (String tag : items) {
                    cursor.addRow(new String[]{ Integer.toString(++id), tag });
                }
                searchViewAdapter.changeCursor(cursor);
            }
        };

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                reload(false);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                tagAutoCompleteHelper.getSuggestions(s);
                // Clearing the box reloads the list without a filter.
                if (s.equals(""))
                    onQueryTextSubmit("");
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                applySuggestion(position);
                // Returning true marks the event as handled, so only applySuggestion changes the
                // query text.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                applySuggestion(position);
                return true;
            }

            // Replaces only the last word with the chosen tag. Example: "java str" with tag
            // "string" gives lastIndex 5 and the result "java string". With no space, lastIndexOf
            // gives -1, lastIndex is 0, and "jav" becomes the bare tag.
            private void applySuggestion(int position) {
                String tag = ((Cursor) searchViewAdapter.getItem(position)).getString(1);
                String query = searchView.getQuery().toString();
                int lastIndex = query.lastIndexOf(' ') + 1;
                String newQuery = query.substring(0, lastIndex) + tag;
                searchView.setQuery(newQuery, false);
            }
        });
        SearchView.SearchAutoComplete textBox = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        textBox.setTextSize(14);

        searchView.setSuggestionsAdapter(searchViewAdapter);

        floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getApp().getUserManager().isAuthenticated()) {
                    // The new post form starts with the current search text as its tagline.
                    navigate(DiscussionPostFragment.withTagline(searchView.getQuery().toString()));
                } else {
                    showSignInToPostDialog();
                }
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reload(false);
            }
        });

        filterSpinner = (Spinner) rootView.findViewById(R.id.filter_spinner);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(), R.array.discussion_filter_titles, R.layout.view_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        filterSpinner.setAdapter(spinnerAdapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                // Spinner selection can fire without a real change, so the reload happens only
                // when the mapped ordering differs from the last one requested.
                if (orderings[position] != lastOrdering) {
                    reload(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        noResults = (TextView) rootView.findViewById(R.id.no_results);
        // In profile mode the search and filter header is hidden, so the query stays at its
        // initial text and the ordering is fixed.
        if (profileId != null) {
            rootView.findViewById(R.id.header).setVisibility(View.GONE);
            noResults.setText(R.string.discussion_no_posts);
            // Only the signed-in user's own profile keeps the post button.
            if (profileId != getApp().getUserManager().getId())
                floatingActionButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    private void startShowcase(int delay) {
        // No showcase in one-app mode or on a profile list.
        if (getApp().isOneApp() || profileId != null)
            return;
        // A fragment hosted in a parent may be created while hidden. The showcase is deferred
        // rather than shown over an invisible page.
        if (getParentFragment() != null && !isVisibleToUser) {
            postponeShowcase = true;
            return;
        }
        if (!getShowcase().isDismissed("discussion_intro")) {
            getShowcase()
                    .startSequence(ShowcaseSequence.create("discussion_intro")
                            .withStartDelay(delay)
                            .addItem(ShowcaseItem.forView(searchView)
                                    .withTitle(R.string.discussion_showcase_search_title)
                                    .withMessage(R.string.discussion_showcase_search_message))
                            .addItem(ShowcaseItem.forView(floatingActionButton)
                                    .withRadiusScale(1.2f)
                                    .withMessage(R.string.discussion_showcase_post_message)));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // Runs the showcase postponed in startShowcase, with a 200 delay passed to withStartDelay,
        // once the fragment becomes visible.
        if (isVisibleToUser && postponeShowcase) {
            postponeShowcase = false;
            startShowcase(200);
        }
    }

    @Override
    protected DiscussionAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void loadItems(int index, Response.Listener<SearchDiscussionResult> listener) {
        // The ordering is read from the spinner at request time, so paging requests after the
        // first use the current selection.
        lastOrdering = orderings[filterSpinner.getSelectedItemPosition()];
        WebService webService = getApp().getWebService();
        webService.request(SearchDiscussionResult.class, "Discussion/Search", ParamMap.create()
                .add("query", searchView.getQuery().toString())
                .add("orderby", profileId != null ? 7 : lastOrdering)
                .add("profileId", profileId)
                .add("index", index)
                .add("count", LOAD_COUNT),
                listener
        );
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Drops the elevation back to zero so that loadSuccess animates it again when new posts
        // arrive.
        ViewCompat.setTranslationZ(mainContent, 0f);
    }

    @Override
    protected void loadSuccess(int index, int postsCount) {
        super.loadSuccess(index, postsCount);

        // The showcase points at the search box and post button, so it starts only after a first
        // page that has posts.
        if (index == 0 && postsCount > 0) {
            startShowcase(0);
        }

        if (postsCount > 0) {
            ViewCompat.animate(mainContent)
                    .translationZ(getResources().getDimension(R.dimen.list_elevation))
                    .setDuration(300)
                    .start();
        }

        // A page shorter than LOAD_COUNT also tells the adapter that no more pages exist.
        if (postsCount < LOAD_COUNT) {
            adapter.setReachedEnd(true);
        }
    }

    @Override
    public void onClick(Post post) {
        // Opening a thread passes on the back-stack mode of this list.
        navigate(DiscussionThreadFragment.create(post, isBackstackAware));
    }

    /**
     * Only post clicks do anything; this and the callbacks below ignore their events.
     */
    @Override
    public void onUserClick(Post item) {
    }

    @Override
    public void onSaveApply(Post item) {
    }

    @Override
    public void onSaveCancel(Post item) {
    }

    @Override
    public void onMoreClick(View view, Post post) {
    }

    @Override
    public void onVoteClick(Post item, int vote) {
    }

    @Override
    public void onTagClick(String tag) {
    }

    @Override
    public void onFollowClick(Post post) {

    }

    @Override
    public boolean isMenuEnabled() {
        // Back-stack-aware instances are pushed on top of other pages, so they report the menu as
        // disabled.
        return !isBackstackAware;
    }

    public static DiscussionFragment withQuery(String query) {
        DiscussionFragment fragment = new DiscussionFragment();
        fragment.setArguments(new BundleBuilder()
                .putString(ARG_INITIAL_QUERY, query)
                .toBundle());
        return fragment;
    }

    public static DiscussionFragment createBackstackAwareWithQuery(String query) {
        DiscussionFragment fragment = withQuery(query);
        // The field is set for this instance, and the argument keeps the flag when onCreate reads
        // the arguments. getArguments is non-null here because withQuery already set them.
        fragment.isBackstackAware = true;
        fragment.getArguments().putBoolean(ARG_BACKSTACK_AWARE, true);
        return fragment;
    }

    @Override
    public int getMenuId() {
        return R.id.navigation_action_discussion;
    }

    @Override
    public Entry getEntry(Fragment from) {
        return new Entry(null, Arrays.asList(ENTRY_DISCUSSION, ENTRY_DISCUSSION_THREAD));
    }

    @Override
    public String getEntryName() {
        return ENTRY_DISCUSSION;
    }

    @Override
    public float getHeaderElevation() {
        return 0f;
    }

    @Override
    protected void syncNoPosts() {
        // The empty text shows only after a load has finished with no posts, never while a request
        // is still running.
        noResults.setVisibility(adapter.getRealCount() == 0 && !isLoading() ? View.VISIBLE : View.GONE);
    }

}
