/*
 * Drives the Playground tab through a signed-in account on the stub server: the code list with its
 * search, order and language spinners, the code editor and its toolbar menu, and code files that
 * other apps hand over. Tests reach the list through openPlayground and read its state only
 * through listed, so the asserts compare code names top down. Dialogs are always the latest one
 * Robolectric recorded, answered through answer. The editor is looked up afresh through editor
 * each time, because leaving a code and opening it again builds a new view. OtherApp serves a
 * file's name to the content resolver, and handOver restarts the app with each intent.
 */
package com.zenradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenradex.app.adapters.CodeAdapter;
import com.zenradex.app.fragments.playground.CodeEditorFragment;
import com.zenradex.app.fragments.playground.CodeFragment;
import com.zenradex.app.fragments.playground.CodesFragment;
import com.zenradex.app.fragments.playground.PlaygroundPagerFragment;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.app.views.playground.AdvancedEditText;
import com.zenradex.core.web.CodeResult;
import com.zenradex.core.web.ParamMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Playground tab's code list, the code editor, and a code file handed over by another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaygroundTest extends Journey {

    /**
     * Set by openPlayground, by signIn or by handOver, and replaced there for each restart.
     */
    private ProfileActivity activity;

    /** Ada signs in, puts off the one-app offer, and opens the Playground tab. */
    private void openPlayground() throws Exception {
        activity = Journey.home("ada@example.com", "ada-pass-1");
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(3).select();
        // Tab 3 is the Playground; the wait ends once the first page of codes is listed.
        assertTrue("codes listed", MainLooper.runFor(10000, () -> !listed().isEmpty()));
    }

    private View codesPage() {
        // The root view of the code list page; this throws when the page is missing or has no view
        // yet.
        return page(activity, CodesFragment.class).getView();
    }

    /** The names of the codes in the list, top down. */
    private List<String> listed() {
        List<String> names = new ArrayList<>();
        CodeAdapter adapter = (CodeAdapter) ((RecyclerView) codesPage().findViewById(R.id.recycler_view)).getAdapter();
        // Reads names up to getRealCount, not the RecyclerView's item count, so only codes are
        // listed.
        for (int i = 0; i < adapter.getRealCount(); i++)
            names.add(adapter.get(i).getName());
        return names;
    }

    private boolean listedAre(String... names) throws Exception {
        // Compares order as well as names; it returns false instead of asserting, so callers can
        // add the actual list as the message.
        return MainLooper.runFor(10000, () -> listed().equals(Arrays.asList(names)));
    }

    private Dialog dialog() {
        // The latest dialog even once dismissed, so callers that care check isShowing.
        return ShadowDialog.getLatestDialog();
    }

    /** Types the text into the latest dialog's field, or presses its button (0: none). */
    private void answer(String text, int button) throws Exception {
        // The first pause lets the dialog opened by the previous step be built before its field is
        // looked up.
        MainLooper.runFor(300, null);
        if (text != null)
            ((EditText) dialog().findViewById(R.id.input_text)).setText(text);
        // The DialogInterface button constants are negative, so 0 can mean no button.
        if (button != 0)
            ((AlertDialog) dialog()).getButton(button).performClick();
        MainLooper.runFor(300, null);
    }

    /** Taps the item of the options menu in the toolbar. */
    private void menu(int id) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // performIdentifierAction runs the item as if it were picked from the menu.
        MainLooper.runFor(300, null);
    }

    /** Whether a text that holds this one shows in the window or the latest dialog, within ten seconds. */
    private boolean shows(String text) throws Exception {
        // A substring match, unlike Journey's; because && binds tighter than ||, the dialog is
        // searched only while it shows.
        return MainLooper.runFor(10000, () -> findHolding(activity.getWindow().getDecorView(), text) != null
                || dialog() != null && dialog().isShowing() && findHolding(dialog().getWindow().getDecorView(), text) != null);
    }

    private static View findHolding(View view, String text) {
        // toString().contains matches any part of the text, so "+2" matches a vote count shown
        // with other text.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findHolding(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Opens the listed code of that name, as a tap on its row. */
    private void open(String name) throws Exception {
        RecyclerView list = codesPage().findViewById(R.id.recycler_view);
        // The scroll brings the row into the laid-out range so its text can be found.
        list.scrollToPosition(listed().indexOf(name));
        MainLooper.runFor(300, null);
        ((View) findHolding(list, name).getParent().getParent()).performClick();
        // The code opens when the screen shown is no longer home; which screen depends on the
        // code.
        assertTrue("editor", MainLooper.runFor(10000, () -> !(Journey.shown(activity) instanceof HomeFragment)));
    }

    /** Picks the item of the row menu of the listed code of that name. */
    private void rowMenu(String name, int item) throws Exception {
        RecyclerView list = codesPage().findViewById(R.id.recycler_view);
        ((View) findHolding(list, name).getParent().getParent()).findViewById(R.id.menu_button).performClick();
        // The popup just opened by the row's menu button is the latest one Robolectric records.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        MainLooper.runFor(300, null);
    }

    private void order(int position) throws Exception {
        ((Spinner) codesPage().findViewById(R.id.filter_spinner)).setSelection(position);
        MainLooper.runFor(300, null);
    }

    private String shared() throws Exception {
        menu(R.id.action_share);
        // Share starts a chooser; the code's link is the text of the intent inside it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private AdvancedEditText editor() throws Exception {
        // The code loads from the server, so the wait ends only when the shown screen's editor has
        // text.
        assertTrue("code loaded", MainLooper.runFor(10000, () -> {
            View view = Journey.shown(activity).getView();
            return view != null && view.findViewById(R.id.code_editor) != null
                    && ((EditText) view.findViewById(R.id.code_editor)).length() > 0;
        }));
        // Looked up on the screen shown now, so after a reopen this returns the new editor.
        return Journey.shown(activity).getView().findViewById(R.id.code_editor);
    }

    @Test
    public void codeListSearchesOrdersAndFiltersByLanguage() throws Exception {
        openPlayground();
        // The stub server's public codes in their default order.
        assertTrue(listed().toString(), listedAre("Greeting", "Landing page", "FizzBuzz", "Triangle", "Countdown"));
        // Exactly one divider is added, however often the list is loaded.
        assertEquals(1, ((RecyclerView) codesPage().findViewById(R.id.recycler_view)).getItemDecorationCount());

        SearchView search = codesPage().findViewById(R.id.search_view);
        // Submitting the query filters the list to names containing "count".
        search.setQuery("count", true);
        assertTrue(listed().toString(), listedAre("Countdown"));
        // Clearing the query, even unsubmitted, brings back the full list.
        search.setQuery("", false);
        assertTrue(listed().toString(), listedAre("Greeting", "Landing page", "FizzBuzz", "Triangle", "Countdown"));

        ((Spinner) codesPage().findViewById(R.id.filter_spinner)).setSelection(3);
        assertTrue(listed().toString(), listedAre("Scratch", "Countdown"));
        ((Spinner) codesPage().findViewById(R.id.language_spinner)).setSelection(4);
        // Language position 4 leaves only Countdown among the account's codes.
        assertTrue(listed().toString(), listedAre("Countdown"));

        // Eleven public codes, two pages: text typed and not searched leaves the second page as the first's.
        int[] saved = {0};
        for (int i = 1; i <= 6; i++)
            App.getInstance().getWebService().request(CodeResult.class, "Playground/SaveCode", ParamMap.create()
                    .add("name", "Extra " + i).add("language", "py").add("isPublic", true), result -> saved[0]++);
        assertTrue(MainLooper.runFor(5000, () -> saved[0] == 6));
        order(0);
        ((Spinner) codesPage().findViewById(R.id.language_spinner)).setSelection(0);
        // The first page holds ten of the eleven public codes.
        assertTrue(MainLooper.runFor(5000, () -> listed().size() == 10));
        search.setQuery("count", false);
        ((RecyclerView) codesPage().findViewById(R.id.recycler_view)).scrollToPosition(9);
        // Eleven means the next page held the remaining public code, despite the unsubmitted text.
        assertTrue(listed().toString(), MainLooper.runFor(5000, () -> listed().size() == 11));
    }

    private static int colorAt(EditText editor, int offset) {
        // Every colour span covering the character, in the order getSpans returns them.
        ForegroundColorSpan[] spans = editor.getText().getSpans(offset, offset + 1, ForegroundColorSpan.class);
        // The last span is read as the colour shown; a character with no span throws here.
        return spans[spans.length - 1].getForegroundColor();
    }

    /** Two fingers on the view move apart, from 180 to 360 px; the scaling starts at 240. */
    private static void pinch(View view) {
        // The down time stays fixed while each event's time goes up by 20 ms.
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        // The second finger's pointer index goes into the action's index bits, so POINTER_DOWN and
        // POINTER_UP name it.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Each step is an action, a pointer count and the distance between the fingers.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 1, 180}, {MotionEvent.ACTION_POINTER_DOWN | second, 2, 180},
                {MotionEvent.ACTION_MOVE, 2, 240}, {MotionEvent.ACTION_MOVE, 2, 360},
                {MotionEvent.ACTION_POINTER_UP | second, 2, 360}, {MotionEvent.ACTION_UP, 1, 360}};
        for (int[] step : steps) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // Fingers are centred on x 160: at a distance of 180 they are at 70 and 250, at 360 at
            // -20 and 340.
            at[0].x = 160 - step[2] / 2f;
            at[1].x = 160 + step[2] / 2f;
            at[0].y = at[1].y = 100;
            // With a pointer count of 1, obtain reads only the first finger's properties and
            // coordinates.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time += 20, step[0], step[1], fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void publicCodeIsHighlightedRunsWithInputTakesAVoteAndZooms() throws Exception {
        openPlayground();
        open("Greeting");
        AdvancedEditText editor = editor();
        assertEquals("name = input()\nprint(\"Hello, \" + name + \"!\")", editor.getText().toString());
        // The code's owner shows beside it.
        assertTrue(shows("Ben Okafor"));
        // The offset of the string literal, whose colour the asserts follow.
        int string = editor.getText().toString().indexOf("\"Hello");
        // Highlighting runs after loading, so the literal's colour is waited for.
        assertTrue("highlighted", MainLooper.runFor(5000, () -> colorAt(editor, string) == 0xFF067D17));

        activity.findViewById(R.id.run_code).performClick();
        // Run asks for input in a dialog; the typed name ends up in the output.
        answer("Ada", DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows("Hello, Ada!"));

        activity.findViewById(R.id.vote_up).performClick();
        // Voting up raises the score shown to +2.
        assertTrue(shows("+2"));
        menu(R.id.action_theme);
        // The theme change recolours the same literal at once.
        assertEquals(0xFFC3E88D, colorAt(editor, string));

        float size = activity.getResources().getDimensionPixelSize(R.dimen.playground_editor_text_size);
        pinch(editor);
        // The scaling starts at a distance of 240 and ends at 360, so the text grows by 360 / 240
        // = 1.5.
        assertEquals(size * 1.5f, editor.getTextSize(), 0.01f);

        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof HomeFragment));
        open("Greeting");
        // Reopened, the code keeps the vote, the theme and the text size.
        assertTrue("the vote is kept", shows("+2"));
        assertEquals(0xFFC3E88D, colorAt(editor(), string));
        assertEquals(size * 1.5f, editor().getTextSize(), 0.01f);
        menu(R.id.action_reset_size);
        // The reset puts the text size back to the dimension resource.
        assertEquals(size, editor().getTextSize(), 0.01f);
    }

    @Test
    public void editedCodeShowsCompileErrorsAndResets() throws Exception {
        openPlayground();
        open("FizzBuzz");
        AdvancedEditText editor = editor();
        String code = editor.getText().toString();
        // The misspelt call makes the server's compiler answer with an error.
        editor.getText().replace(0, code.length(), code.replace("println", "printline"));
        activity.findViewById(R.id.run_code).performClick();
        assertTrue(shows("error: cannot find symbol"));

        menu(R.id.action_reset);
        // The reset puts back the code as it was loaded.
        assertEquals(code, editor.getText().toString());
        menu(R.id.action_comment_line);
        // Commenting acts on the line with the cursor, here the last, a lone "}".
        assertEquals(code.substring(0, code.length() - 1) + "// }", editor.getText().toString());
        menu(R.id.action_comment_line);
        // The same item again takes the comment off.
        assertEquals(code, editor.getText().toString());
        editor.getText().insert(editor.length(), "{");
        // Inserting a newline right after "{" expands to an indented line and a closing brace.
        editor.getText().insert(editor.getSelectionStart(), "\n");
        assertEquals(code + "{\n    \n}", editor.getText().toString());
        // The cursor lands after the indent: "{", the newline and four spaces make 6 characters
        // past the old end.
        assertEquals(code.length() + 6, editor.getSelectionStart());
    }

    @Test
    public void newCodeInAChosenLanguageIsSavedUnderItsNameSavedAsAndShared() throws Exception {
        openPlayground();
        codesPage().findViewById(R.id.fab).performClick();
        MainLooper.runFor(300, null);
        ListView languages = ((AlertDialog) dialog()).getListView();
        // Item 3 of the language dialog is Python, whose template the editor shows.
        languages.performItemClick(languages.getChildAt(3), 3, 3);
        AdvancedEditText editor = editor();
        assertEquals("print(\"Hello, World!\")", editor.getText().toString());
        editor.getText().append("\nprint(6 * 7)");

        menu(R.id.action_share);
        // An unsaved code cannot be shared, so sharing asks to save first.
        assertTrue(shows("Save the code before sharing it."));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // The name dialog suggests a default name.
        assertEquals("Untitled code", ((EditText) dialog().findViewById(R.id.input_text)).getText().toString());
        answer("", DialogInterface.BUTTON_POSITIVE);
        // An empty name is refused and the dialog stays open.
        assertTrue(shows("Enter a name."));
        answer("Answer", DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows("Saved"));
        // Once saved, the code shows its owner, the signed-in account.
        assertTrue(shows("Ada Stone"));
        String link = shared();
        // The link ends with the saved code's id: "c" and eleven word characters.
        assertTrue(link, link.matches("Check out my code: http://www.codeschool.example/playground/c\\w{11}/"));

        menu(R.id.action_save_as);
        ((SwitchCompat) dialog().findViewById(R.id.public_switch)).setChecked(true);
        // Save as with the public switch on makes a public copy under a new name.
        answer("Answer copy", DialogInterface.BUTTON_POSITIVE);
        assertTrue(MainLooper.runFor(10000, () -> !dialog().isShowing()));
        MainLooper.runFor(1000, null);
        // The copy is a new code, so its link differs.
        assertNotEquals(link, shared());

        activity.onBackPressed();
        assertTrue(MainLooper.runFor(10000, () -> listed().contains("Answer copy")));
        // The default list shows public codes only, so the private original is missing.
        assertFalse(listed().contains("Answer"));
        order(3);
        // The account's own codes list both new codes, last saved first.
        assertTrue(listed().toString(), listedAre("Answer copy", "Answer", "Scratch", "Countdown"));
    }

    @Test
    public void ownCodeGoesPrivateAndItsChangesAreSavedOnLeaving() throws Exception {
        openPlayground();
        open("Countdown");
        AdvancedEditText editor = editor();
        // The switch shows only for the account's own code, once the code has loaded.
        MainLooper.runFor(400, null);
        SwitchCompat publicSwitch = activity.findViewById(R.id.public_switch);
        assertTrue(publicSwitch.isShown() && publicSwitch.isChecked());
        publicSwitch.performClick();
        // The switch's change is saved at once and confirmed with a message.
        assertTrue(shows("The code is now private"));
        editor.getText().append("\nprint(\"Go!\")");

        activity.onBackPressed();
        assertTrue(shows("Your code has unsaved changes."));
        // Leaving with unsaved edits asks first; the positive button saves them.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(MainLooper.runFor(10000, () -> Journey.shown(activity) instanceof HomeFragment));
        order(3);
        // Saved last, Countdown now leads the account's own codes.
        assertTrue(listed().toString(), listedAre("Countdown", "Scratch"));
        open("Countdown");
        assertTrue(editor().getText().toString().endsWith("print(\"Go!\")"));
        // The edit and the private state are both kept by the server.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.public_switch)).isChecked());
    }

    @Test
    public void webCodeShowsItsPagesAndRunsThemAsOnePage() throws Exception {
        openPlayground();
        open("Landing page");
        // A web code opens in a pager with one tab for each of its files.
        PlaygroundPagerFragment pager = (PlaygroundPagerFragment) Journey.shown(activity);
        TabLayout tabs = pager.getView().findViewById(R.id.playground_tabs);
        assertEquals("CSS", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        // The CSS page is found by its position argument, not by the tab.
        Fragment css = filePage(pager, 1);
        assertTrue(MainLooper.runFor(10000, () -> ((EditText) css.getView().findViewById(R.id.code_editor))
                .getText().toString().equals("h1 {\n    color: teal;\n}")));

        css.getView().findViewById(R.id.run_code).performClick();
        WebView page = pager.getView().findViewById(R.id.web_view);
        // Running from any page shows the web view over the pager.
        assertTrue(page.isShown());
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The files are run as one page: the CSS inlined in a style tag before the head ends, the
        // script before the body ends.
        assertTrue(html, html.contains("<style>h1 {\n    color: teal;\n}</style></head>")
                && html.contains("<script>document.getElementById(\"title\").textContent += \"!\";</script></body>"));
        tabs.getTabAt(0).select();
        // Selecting a file tab hides the web view again.
        assertFalse(page.isShown());

        // Opened with no connection, then HTML's retry: CSS, shown, has the code, and keeps it when
        // made again, back from the owner's profile.
        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof HomeFragment));
        String url = App.getInstance().getSettings().getApiUrl();
        // A blank URL makes the opening load fail.
        App.getInstance().getSettings().setApiUrl("");
        open("Landing page");
        PlaygroundPagerFragment offline = (PlaygroundPagerFragment) Journey.shown(activity);
        LoadingView failed = filePage(offline, 0).getView().findViewById(R.id.loading_view);
        // The mode the loading view takes after the failed load, as asserted.
        assertTrue(MainLooper.runFor(5000, () -> failed.getMode() == 2));
        App.getInstance().getSettings().setApiUrl(url);
        // The URL is restored before Retry, so the retry reaches the server.
        find(failed, "Retry").performClick();
        // The retry succeeds, and the loading view takes the mode of a loaded page.
        assertTrue(MainLooper.runFor(5000, () -> failed.getMode() == 0));
        ((TabLayout) offline.getView().findViewById(R.id.playground_tabs)).getTabAt(1).select();
        Fragment cssPage = filePage(offline, 1);
        // The avatar leaves the pager for the owner's profile.
        cssPage.getView().findViewById(R.id.code_avatar).performClick();
        assertTrue(MainLooper.runFor(10000, () -> !(Journey.shown(activity) instanceof PlaygroundPagerFragment)));
        activity.onBackPressed();
        // Back returns the same pager, and the CSS page rebuilds its view.
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) == offline && cssPage.getView() != null));
        // The CSS loaded on retry is kept and shown without loading again.
        assertEquals("h1 {\n    color: teal;\n}", ((EditText) cssPage.getView().findViewById(R.id.code_editor)).getText().toString());
        assertFalse(cssPage.getView().findViewById(R.id.loading_view).isShown());
    }

    private static Fragment filePage(PlaygroundPagerFragment pager, int position) {
        // Every child fragment must carry arguments; with no page at that position, get() throws
        // NoSuchElementException.
        return pager.getChildFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt(CodeFragment.POSITION_KEY) == position).findFirst().get();
    }

    @Test
    public void ownCodesAreRenamedAndDeletedAndAFailedDeleteIsUndone() throws Exception {
        openPlayground();
        order(3);
        assertTrue(listedAre("Scratch", "Countdown"));
        rowMenu("Scratch", R.id.action_rename);
        // A name of only a space is refused like an empty one.
        answer(" ", DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows("Enter a name."));
        answer("Answer", DialogInterface.BUTTON_POSITIVE);
        rowMenu("Countdown", R.id.action_delete);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // The deleted row goes and the renamed one stays.
        assertTrue(listedAre("Answer"));
        order(1);
        order(3);
        // Switching the order away and back reloads the list from the server, which kept both
        // changes.
        assertTrue("kept by the server", listedAre("Answer"));

        // With the server stopped, the delete request fails.
        server.stop();
        rowMenu("Answer", R.id.action_delete);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows("Delete failed"));
        // The row removed on delete comes back after the failure.
        assertEquals(Arrays.asList("Answer"), listed());
    }

    /**
     * Another app that hands over its file by content: URI; its contents are registered with the
     * resolver. Its name comes under the column given, which may not be the display name's.
     */
    public static class OtherApp extends ContentProvider {
        /**
         * Set by the test before each hand-over; the provider reads it at query time.
         */
        static File file;
        static String nameColumn;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The one-row cursor carries only the name column, whatever the projection asks for.
            MatrixCursor cursor = new MatrixCursor(new String[]{nameColumn});
            cursor.addRow(new Object[]{file.getName()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: nothing is stored, and these methods return null or 0.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A later start of the signed-in app with the file: it goes home, reads the file (once allowed to) and opens it in the editor. */
    private void handOver(Intent intent, String code, String language) throws Exception {
        // The intent must resolve to ProfileActivity through the manifest, as it would from the
        // other app.
        assertEquals(ProfileActivity.class.getName(),
                activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // Uninitialising the app makes the new activity start from scratch, as a later launch
        // would.
        App.getInstance().uninitialize();
        activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // Reading the file may need a permission; Robolectric records the request but never
        // answers it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Asked the first time only: the user allows it.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // The grant is delivered by hand, so the activity goes on to read the file.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        assertEquals(code, editor().getText().toString());
        // The language comes from the handed-over file's name or type.
        assertEquals(language, ((CodeEditorFragment) Journey.shown(activity)).getEditorCurrentLanguage());
        // Changed, never saved, and left without saving.
        editor().append("\n");
        activity.onBackPressed();
        // The negative button leaves without saving, so the handed-over code is never stored.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof HomeFragment));
    }

    @Test
    public void codeFilesHandedOverByAnotherAppOpenInTheEditor() throws Exception {
        activity = Journey.signIn("ada@example.com", "ada-pass-1");
        File folder = Files.createTempDirectory("files").toFile();
        File python = new File(folder, "hello.py");
        // Written with "\r\n"; the editor shows "\n" line breaks and a final newline.
        Files.write(python.toPath(), "name = input()\r\nprint(name)".getBytes());
        handOver(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(python), "text/x-python"),
                "name = input()\nprint(name)\n", "py");

        OtherApp.file = new File(folder, "main.cpp");
        OtherApp.nameColumn = OpenableColumns.DISPLAY_NAME;
        Files.write(OtherApp.file.toPath(), "int main() {\n    return 0;\n}\n".getBytes());
        Uri uri = Uri.parse("content://com.example.files/main.cpp");
        // The provider, registered under this authority, answers the name query for the URI.
        Robolectric.setupContentProvider(OtherApp.class, "com.example.files");
        // The resolver's shadow serves the file's bytes for the URI.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(OtherApp.file));
        handOver(new Intent(Intent.ACTION_SEND).setType("text/x-c++src").putExtra(Intent.EXTRA_STREAM, uri),
                "int main() {\n    return 0;\n}\n", "cpp");

        // A provider that gives no display name: the path's last segment names the file.
        OtherApp.nameColumn = OpenableColumns.SIZE;
        // A new stream, since the last hand-over read the previous one.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(OtherApp.file));
        // The path's last segment, main.cpp, still gives the language.
        handOver(new Intent(Intent.ACTION_SEND).setType("text/x-c++src").putExtra(Intent.EXTRA_STREAM, uri),
                "int main() {\n    return 0;\n}\n", "cpp");
    }
}
