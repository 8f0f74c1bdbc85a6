package com.zenradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenradex.app.adapters.CodeAdapter;
import com.zenradex.app.dialogs.OneAppDialog;
import com.zenradex.app.fragments.playground.CodeFragment;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.app.views.playground.AdvancedEditText;
import com.zenradex.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J14-J16: the Playground tab's code list, the code editor, and a code file handed over by another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaygroundTest {

    private ApiServer server;
    private ProfileActivity activity;

    @Before
    public void startServer() throws Exception {
        server = Journey.server();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Ada signs in, closes the one-app offer if it shows, and opens the Playground tab. */
    private void openPlayground() throws Exception {
        activity = Journey.signIn("ada@example.com", "ada-pass-1");
        MainLooper.runFor(500, null);
        Fragment offer = activity.getSupportFragmentManager().findFragmentByTag(OneAppDialog.class.getName());
        if (offer != null)
            ((DialogFragment) offer).getDialog().findViewById(R.id.cancel_button).performClick();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(3).select();
        assertTrue("codes listed", MainLooper.runFor(10000, () -> !listed().isEmpty()));
    }

    private View codesPage() {
        HomeFragment home = (HomeFragment) Journey.shown(activity);
        return home.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.zenradex.app.fragments.playground.CodesFragment).findFirst().get().getView();
    }

    /** The names of the codes in the list, top down. */
    private List<String> listed() {
        List<String> names = new ArrayList<>();
        CodeAdapter adapter = (CodeAdapter) ((RecyclerView) codesPage().findViewById(R.id.recycler_view)).getAdapter();
        for (int i = 0; i < adapter.getRealCount(); i++)
            names.add(adapter.get(i).getName());
        return names;
    }

    private boolean listedAre(String... names) throws Exception {
        return MainLooper.runFor(10000, () -> listed().equals(java.util.Arrays.asList(names)));
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the text into the latest dialog's field, or presses its button (0: none). */
    private void answer(String text, int button) throws Exception {
        MainLooper.runFor(300, null);
        if (text != null)
            ((EditText) dialog().findViewById(R.id.input_text)).setText(text);
        if (button != 0)
            dialog().getButton(button).performClick();
        MainLooper.runFor(300, null);
    }

    /** Taps the item of the options menu in the toolbar. */
    private void menu(int id) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        MainLooper.runFor(300, null);
    }

    /** Whether a text that holds this one shows anywhere in the window, within ten seconds. */
    private boolean shows(String text) throws Exception {
        return MainLooper.runFor(10000, () -> find(activity.getWindow().getDecorView(), text) != null);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Opens the listed code of that name, as a tap on its row. */
    private void open(String name) throws Exception {
        RecyclerView list = codesPage().findViewById(R.id.recycler_view);
        list.scrollToPosition(listed().indexOf(name));
        MainLooper.runFor(300, null);
        ((View) find(list, name).getParent().getParent()).performClick();
        assertTrue("editor", MainLooper.runFor(10000, () -> Journey.shown(activity) instanceof CodeFragment));
    }

    private AdvancedEditText editor() throws Exception {
        AdvancedEditText editor = Journey.shown(activity).getView().findViewById(R.id.code_editor);
        assertTrue("code loaded", MainLooper.runFor(10000, () -> editor.length() > 0));
        return editor;
    }

    @Test
    public void codeListSearchesOrdersAndFiltersByLanguage() throws Exception {
        openPlayground();
        StartApp.screenshot(activity, "codes");
        assertTrue(listed().toString(), listedAre("Greeting", "Landing page", "FizzBuzz", "Triangle", "Countdown"));

        SearchView search = codesPage().findViewById(R.id.search_view);
        search.setQuery("count", true);
        assertTrue(listed().toString(), listedAre("Countdown"));
        search.setQuery("", false);
        assertTrue(listed().toString(), listedAre("Greeting", "Landing page", "FizzBuzz", "Triangle", "Countdown"));

        ((Spinner) codesPage().findViewById(R.id.filter_spinner)).setSelection(3);
        assertTrue(listed().toString(), listedAre("Scratch", "Countdown"));
        ((Spinner) codesPage().findViewById(R.id.language_spinner)).setSelection(4);
        assertTrue(listed().toString(), listedAre("Countdown"));
        StartApp.screenshot(activity, "codes-mine-py");
    }

    private static int colorAt(EditText editor, int offset) {
        ForegroundColorSpan[] spans = editor.getText().getSpans(offset, offset + 1, ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }

    /** Two fingers on the view move apart, from 180 to 360 px; the scaling starts at 240. */
    private static void pinch(View view) {
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[][] steps = {{MotionEvent.ACTION_DOWN, 1, 180}, {MotionEvent.ACTION_POINTER_DOWN | second, 2, 180},
                {MotionEvent.ACTION_MOVE, 2, 240}, {MotionEvent.ACTION_MOVE, 2, 360},
                {MotionEvent.ACTION_POINTER_UP | second, 2, 360}, {MotionEvent.ACTION_UP, 1, 360}};
        for (int[] step : steps) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 160 - step[2] / 2f;
            at[1].x = 160 + step[2] / 2f;
            at[0].y = at[1].y = 100;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time += 20, step[0], step[1], fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void publicCodeIsHighlightedRunsWithInputTakesAVoteAndZooms() throws Exception {
        openPlayground();
        open("Greeting");
        AdvancedEditText editor = editor();
        assertEquals("name = input()\nprint(\"Hello, \" + name + \"!\")", editor.getText().toString());
        assertTrue(shows("Ben Okafor"));
        int string = editor.getText().toString().indexOf("\"Hello");
        assertTrue("highlighted", MainLooper.runFor(5000, () -> colorAt(editor, string) == 0xFF067D17));
        StartApp.screenshot(activity, "editor");

        activity.findViewById(R.id.run_code).performClick();
        answer("Ada", DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows("Hello, Ada!"));
        StartApp.screenshot(activity, "editor-run");

        activity.findViewById(R.id.vote_up).performClick();
        assertTrue(shows("+2"));
        menu(R.id.action_theme);
        assertEquals(0xFFC3E88D, colorAt(editor, string));

        float size = activity.getResources().getDimensionPixelSize(R.dimen.playground_editor_text_size);
        pinch(editor);
        assertEquals(size * 1.5f, editor.getTextSize(), 0.01f);
        menu(R.id.action_reset_size);
        assertEquals(size, editor.getTextSize(), 0.01f);

        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof HomeFragment));
        open("Greeting");
        assertTrue("the vote is kept", shows("+2"));
        assertEquals(0xFFC3E88D, colorAt(editor(), string));
    }

    @Test
    public void editedCodeShowsCompileErrorsAndResets() throws Exception {
        openPlayground();
        open("FizzBuzz");
        AdvancedEditText editor = editor();
        String code = editor.getText().toString();
        editor.getText().replace(0, code.length(), code.replace("println", "printline"));
        activity.findViewById(R.id.run_code).performClick();
        assertTrue(shows("error: cannot find symbol"));

        menu(R.id.action_reset);
        assertEquals(code, editor.getText().toString());
        editor.getText().insert(editor.length(), "{");
        editor.getText().insert(editor.getSelectionStart(), "\n");
        assertEquals(code + "{\n    \n}", editor.getText().toString());
        assertEquals(code.length() + 6, editor.getSelectionStart());
    }
}
