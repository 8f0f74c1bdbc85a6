/*
 * Robolectric tests that drive the forum screens the way a user would: selecting tabs, typing into
 * the search box, tapping rows and buttons. Rows are read straight from the RecyclerView's
 * laid-out children by view id, and the tall-screen qualifier lets every seeded row be laid out at
 * once. Each check polls MainLooper.runFor for up to ten seconds, because the lists fill from
 * asynchronous answers of the stub server. The seeded question titles sit in constants, so
 * orderings and filters can be asserted as exact lists.
 */
package com.zenradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenradex.app.fragments.discussion.DiscussionFragment;
import com.zenradex.app.fragments.discussion.DiscussionPostFragment;
import com.zenradex.app.fragments.discussion.DiscussionThreadFragment;
import com.zenradex.app.fragments.profile.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Discussion tab, its threads and the editor of a new question, against the stub server's seeded forum. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DiscussionTest extends Journey {
    /**
     * Titles of questions seeded by the stub server; the tests compare lists of them in display
     * order.
     */
    private static final String LOOP = "When does a while loop stop?";
    private static final String CONST = "What is the difference between let and const?";
    private static final String FILE = "How do I read a file line by line?";
    private static final String DIVISION = "Why does 7 / 2 give 3?";

    /** Home's Discussion tab: its view with the first page. */
    private static View openDiscussion(ProfileActivity activity) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(4).select();
        // Discussion is index 4 among Home's tabs; discussionPage then waits for its first page.
        return discussionPage(activity);
    }

    private static View discussionPage(ProfileActivity activity) throws Exception {
        // Ready means the fragment exists, has a view and shows at least one visible title; until
        // then the list may still be empty.
        assertTrue("first page", MainLooper.runFor(10000, () -> {
            DiscussionFragment tab = page(activity, DiscussionFragment.class);
            return tab != null && tab.getView() != null && !texts(tab.getView(), R.id.post_title).isEmpty();
        }));
        return page(activity, DiscussionFragment.class).getView();
    }

    /** The texts of the rows' views with this id, top to bottom. */
    private static List<String> texts(View root, int id) {
        // Only the RecyclerView's current children are read, so rows that are scrolled off or not
        // yet bound are missed.
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recycler_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(id);
            // findViewById returns the first view with the id in a row, and hidden views are
            // skipped, so each row adds at most one text.
            if (view != null && view.getVisibility() == View.VISIBLE) texts.add(view.getText().toString());
        }
        return texts;
    }

    private static boolean showsTexts(View root, int id, String... expected) throws Exception {
        // An exact match, order included: a list with an extra or reordered row keeps polling
        // until the timeout and then returns false.
        return MainLooper.runFor(10000, () -> texts(root, id).equals(Arrays.asList(expected)));
    }

    /** The row whose title or message is this text. */
    private static View row(View root, String text) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A question is found by its title, an answer by its message.
            for (int id : new int[]{R.id.post_title, R.id.post_message}) {
                TextView view = (TextView) list.getChildAt(i).findViewById(id);
                if (view != null && text.equals(view.getText().toString()))
                    return list.getChildAt(i);
            }
        }
        // Failing here names the missing text, rather than leaving a null to fail later.
        throw new AssertionError("no row " + text);
    }

    private static View threadView(ProfileActivity activity) throws Exception {
        // Waits until the shown fragment is a thread whose view has been built.
        assertTrue(MainLooper.runFor(10000, () -> Journey.shown(activity) instanceof DiscussionThreadFragment && Journey.shown(activity).getView() != null));
        return Journey.shown(activity).getView();
    }

    @Test
    public void searchesByWordAndPickedTagInEachOrdering() throws Exception {
        View view = openDiscussion(Journey.home("ada@example.com", "ada-pass-1"));
        // The default ordering of the seeded questions.
        assertTrue(showsTexts(view, R.id.post_title, LOOP, CONST, FILE, DIVISION));
        // The first tag of each row.
        assertEquals(Arrays.asList("python", "javascript", "python", "cpp"), texts(view, R.id.post_tag));

        SearchView search = (SearchView) view.findViewById(R.id.search_view);
        SearchView.SearchAutoComplete box = (SearchView.SearchAutoComplete) search.findViewById(R.id.search_src_text);
        // Typing "while py" asks for tags matching the last word; exactly one suggestion is
        // expected.
        box.setText("while py");
        assertTrue("tag suggestions", MainLooper.runFor(10000, () -> search.getSuggestionsAdapter().getCount() == 1));
        // Choosing the suggestion replaces only the last word, giving "while python".
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("while python", search.getQuery().toString());
        // Submitting runs the search with both the word and the picked tag, and only LOOP matches.
        search.setQuery(search.getQuery(), true);
        assertTrue(showsTexts(view, R.id.post_title, LOOP));

        // Clearing the box brings back the full list in the default ordering.
        box.setText("");
        assertTrue(showsTexts(view, R.id.post_title, LOOP, CONST, FILE, DIVISION));
        Spinner ordering = (Spinner) view.findViewById(R.id.filter_spinner);
        // Ordering 1 sorts by votes, highest first (+2, +1, +1, 0); the two +1 questions appear in
        // the same relative order as before.
        ordering.setSelection(1);
        assertTrue("most popular", showsTexts(view, R.id.post_title, DIVISION, CONST, FILE, LOOP));
        assertEquals(Arrays.asList("+2", "+1", "+1", "0"), texts(view, R.id.vote_number));
        // Ordering 2 keeps only the unanswered questions, LOOP and DIVISION.
        ordering.setSelection(2);
        assertTrue("unanswered", showsTexts(view, R.id.post_title, LOOP, DIVISION));

        // A query that matches nothing must make the no_results view visible.
        search.setQuery("nothing like this", true);
        assertTrue("no results", MainLooper.runFor(10000, () -> view.findViewById(R.id.no_results).isShown()));
    }

    @Test
    public void opensThreadFromListVotesAndAnswersThenByIdShowsThem() throws Exception {
        ProfileActivity activity = Journey.home("ada@example.com", "ada-pass-1");
        // Clicking the CONST row opens its thread; the question's body and its one answer are the
        // thread's messages.
        row(openDiscussion(activity), CONST).performClick();
        View thread = threadView(activity);
        assertTrue(showsTexts(thread, R.id.post_message, "Both declare variables.", "A const cannot be assigned again."));
        assertEquals(CONST, texts(thread, R.id.post_title).get(0));

        // The question stood at +1 in the popular ordering and the answer at 0; one up vote and
        // one down vote give +2 and -1.
        row(thread, CONST).findViewById(R.id.vote_up).performClick();
        row(thread, "A const cannot be assigned again.").findViewById(R.id.vote_down).performClick();
        assertEquals(Arrays.asList("+2", "-1"), texts(thread, R.id.vote_number));

        EditText answer = (EditText) thread.findViewById(R.id.answer_input);
        // Whitespace alone counts as empty, so the answer is refused with an error on the field.
        answer.setText("  ");
        thread.findViewById(R.id.answer_button).performClick();
        assertTrue("empty answer refused", answer.getError() != null);
        answer.setText("Use const unless it changes.");
        thread.findViewById(R.id.answer_button).performClick();
        assertTrue(showsTexts(thread, R.id.post_message, "Both declare variables.", "A const cannot be assigned again.", "Use const unless it changes."));
        // A posted answer clears the input.
        assertEquals("", answer.getText().toString());

        // Opened again from the list, the thread shows the question as the server has it.
        activity.onBackPressed();
        // Reopening from the list reloads the thread, so the votes and the new answer at 0 come
        // from the server, not from the earlier screen.
        row(discussionPage(activity), CONST).performClick();
        View again = threadView(activity);
        assertTrue(MainLooper.runFor(10000, () -> texts(again, R.id.vote_number).equals(Arrays.asList("+2", "-1", "0"))));

        // A new activity started with the LoadDiscussion action and id "3" opens the same thread
        // directly.
        ProfileActivity byId = Robolectric.buildActivity(ProfileActivity.class, new Intent()
                .putExtra(AppActivity.EXTRA_INTENT_ACTION, "LoadDiscussion").putExtra(AppActivity.EXTRA_INTENT_DATA, "3")).setup().get();
        View reopened = threadView(byId);
        assertTrue(showsTexts(reopened, R.id.post_message, "Both declare variables.", "A const cannot be assigned again.", "Use const unless it changes."));
        assertEquals(Arrays.asList("+2", "-1", "0"), texts(reopened, R.id.vote_number));
        // The authors in row order: the question, the first answer, then the answer just posted.
        assertEquals(Arrays.asList("Chen Liu", "Ben Okafor", "Ada Stone"), texts(reopened, R.id.post_user));

        // A tag of the question searches the forum for it.
        ((android.view.ViewGroup) row(reopened, CONST).findViewById(R.id.post_tags)).getChildAt(0).performClick();
        // Clicking the question's first tag switches to the forum list filtered by that tag.
        assertTrue(MainLooper.runFor(10000, () -> Journey.shown(byId) instanceof DiscussionFragment && Journey.shown(byId).getView() != null));
        // javascript, the first tag of CONST, matches only CONST.
        assertTrue(showsTexts(Journey.shown(byId).getView(), R.id.post_title, CONST));
    }

    @Test
    public void writesQuestionStartedWithSearchTextAndRefusesEmptyTitle() throws Exception {
        ProfileActivity activity = Journey.home("ada@example.com", "ada-pass-1");
        View list = openDiscussion(activity);
        ((SearchView) list.findViewById(R.id.search_view)).setQuery("nested loops", false);
        // Search text that was typed but not submitted is carried into the editor's title by the
        // add button.
        list.findViewById(R.id.fab).performClick();
        assertTrue(MainLooper.runFor(10000, () -> Journey.shown(activity) instanceof DiscussionPostFragment && Journey.shown(activity).getView() != null));
        View editor = Journey.shown(activity).getView();
        EditText title = (EditText) editor.findViewById(R.id.post_title_input);
        assertEquals("nested loops", title.getText().toString());

        title.setText("");
        ((EditText) editor.findViewById(R.id.post_message_input)).setText("How does the inner loop run?");
        ((EditText) editor.findViewById(R.id.post_tags_input)).setText("Python  loops");
        // With a message and tags but an empty title, posting is refused.
        editor.findViewById(R.id.post_button).performClick();
        // Half a second lets any navigation happen before the test checks that the editor is still
        // shown.
        MainLooper.runFor(500, null);
        assertTrue("empty title refused", title.getError() != null && Journey.shown(activity) instanceof DiscussionPostFragment);

        title.setText("How do nested loops run?");
        // Once posted, the new question's thread opens, with its poster as the only author.
        editor.findViewById(R.id.post_button).performClick();
        View thread = threadView(activity);
        assertTrue(showsTexts(thread, R.id.post_title, "How do nested loops run?"));
        assertEquals(Arrays.asList("Ada Stone"), texts(thread, R.id.post_user));

        // Back from the thread goes past the editor, and the list shows the question once reloaded.
        activity.onBackPressed();
        assertTrue(MainLooper.runFor(10000, () -> Journey.shown(activity) instanceof HomeFragment));
        View home = discussionPage(activity);
        ((SearchView) home.findViewById(R.id.search_view)).setQuery("loops", true);
        // Searching "loops" lists the new question above LOOP, which shows it reached the server.
        assertTrue(showsTexts(home, R.id.post_title, "How do nested loops run?", LOOP));
    }

    @Test
    public void aNameInAThreadOpensTheProfileWhosePostsTabListsTheQuestions() throws Exception {
        ProfileActivity activity = Journey.home("ada@example.com", "ada-pass-1");
        row(openDiscussion(activity), FILE).performClick();
        // Tapping the author's name in the FILE thread opens that user's profile.
        row(threadView(activity), FILE).findViewById(R.id.post_user).performClick();
        assertTrue(MainLooper.runFor(10000, () -> showsText(activity, R.id.profile_name, "Ben Okafor")));
        ((TabLayout) activity.findViewById(R.id.profile_tabs)).getTabAt(2).select();
        // Profile tab 2 holds a DiscussionFragment that lists the user's questions.
        assertTrue(MainLooper.runFor(10000, () -> page(activity, DiscussionFragment.class) != null
                && page(activity, DiscussionFragment.class).getView() != null));
        View posts = page(activity, DiscussionFragment.class).getView();
        // The author's two questions, FILE and DIVISION.
        assertTrue(showsTexts(posts, R.id.post_title, FILE, DIVISION));
        // Inside a profile the list shows neither the search header nor the add button.
        assertFalse(posts.findViewById(R.id.header).isShown());
        assertFalse(posts.findViewById(R.id.fab).isShown());
    }
}
