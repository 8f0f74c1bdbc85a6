/*
 * Builds one quiz of each type in the quiz builder as Dana, then checks every preview first with a
 * wrong answer and, after Retry, with the right one. All helpers read the activity field, which
 * the test sets before calling any of them, and they act on the fragment Journey.shown reports.
 * tap waits for a view showing the text, clicks it and lets 300 ms of looper time pass, and type
 * fills an EditText of that fragment by id. After each quiz, backToMenu returns to the menu of
 * quiz types so the next tap finds its button. The sounds played along the way are checked at the
 * end.
 */
package com.zenradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.zenradex.app.fragments.quiz_builder.CreateMultipleQuiz;
import com.zenradex.app.fragments.quiz_builder.CreateOutputQuizFragment;
import com.zenradex.app.fragments.quiz_builder.CreateQuizFragment;
import com.zenradex.app.fragments.quiz_builder.CreateQuizPreviewFragment;
import com.zenradex.app.fragments.quiz_builder.CreateTypeInQuiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The quiz builder from the Play tab, each quiz type built, previewed and checked. */
@RunWith(RobolectricTestRunner.class)
public class QuizBuilderTest extends Journey {

    private ProfileActivity activity;

    /** Taps the view with the text in the screen on show. */
    private void tap(String text) throws Exception {
        assertTrue(text, MainLooper.runFor(5000, () -> find(Journey.shown(activity).getView(), text) != null));
        find(Journey.shown(activity).getView(), text).performClick();
        MainLooper.runFor(300, null);
    }

    /**
     * Sets the text directly, without keyboard events, and looks the id up only in the shown
     * fragment's view.
     */
    private void type(int id, String text) {
        ((EditText) Journey.shown(activity).getView().findViewById(id)).setText(text);
    }

    /** Checks the answer given in the preview and returns the result popup's text. */
    private String check() throws Exception {
        tap("Check");
        // The result popup must already be showing after the tap, with no further wait.
        assertTrue(Journey.isShown(activity, R.id.quiz_result));
        return ((TextView) activity.findViewById(R.id.quiz_result_text)).getText().toString();
    }

    private void preview() throws Exception {
        // If the editor refuses the preview, it stays on show and this wait fails.
        tap("Preview");
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof CreateQuizPreviewFragment));
    }

    /** Continue after a right answer goes back to the editor, and Back from there to the menu. */
    private void backToMenu(Class<?> editor) throws Exception {
        tap("Continue");
        assertTrue(MainLooper.runFor(5000, () -> editor.isInstance(Journey.shown(activity))));
        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof CreateQuizFragment));
    }

    @Test
    public void eachQuizTypeIsBuiltPreviewedAndCheckedWrongThenRight() throws Exception {
        activity = Journey.home("dana@example.com", "dana-pass-4");
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        MainLooper.runFor(1000, null);
        activity.findViewById(R.id.create_quiz_button).performClick();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof CreateQuizFragment));

        tap("Multiple choice");
        type(R.id.create_quiz_question_id, "Which keyword starts a loop?");
        type(R.id.answer_1_text, "for");
        type(R.id.answer_2_text, "if");
        type(R.id.answer_3_text, "int");
        type(R.id.answer_4_text, "class");
        // A preview with no answer marked correct is refused with a toast. Checking answer 1 then
        // marks "for" as correct.
        tap("Preview");
        assertEquals("no correct answer marked", "Please fill all blanks", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.answer_1_checkbox).performClick();
        preview();
        assertTrue(find(activity.findViewById(R.id.quiz_selector), "Which keyword starts a loop?") != null);
        tap("if");
        assertEquals("Wrong answer", check());
        tap("Retry");
        // Retry resets the check button's label to Check.
        assertEquals("Check", ((TextView) activity.findViewById(R.id.quiz_preview_check_button)).getText().toString());
        tap("for");
        assertEquals("Correct!", check());
        backToMenu(CreateMultipleQuiz.class);

        tap("Code output");
        type(R.id.create_quiz_question_id, "print(1 + 2)");
        // Without an answer, the code-output preview is refused.
        tap("Preview");
        assertEquals("Please fill question and answer", ShadowToast.getTextOfLatestToast());
        type(R.id.create_quiz_answer, "3");
        preview();
        type(R.id.quiz_input, "4");
        assertEquals("Wrong answer", check());
        tap("Retry");
        // " 3 " counts as 3, so surrounding spaces are ignored when the answer is compared.
        type(R.id.quiz_input, " 3 ");
        assertEquals("Correct!", check());
        backToMenu(CreateOutputQuizFragment.class);

        tap("Type in");
        type(R.id.create_quiz_answer, "def");
        // An answer alone is refused with the same toast, and the editor stays on show.
        tap("Preview");
        assertEquals("empty question refused", "Please fill question and answer", ShadowToast.getTextOfLatestToast());
        assertTrue(Journey.shown(activity) instanceof CreateTypeInQuiz);
        type(R.id.create_quiz_question_id, "Which keyword defines a function in Python?");
        preview();
        assertTrue(find(activity.findViewById(R.id.quiz_selector), "Which keyword defines a function in Python?") != null);
        type(R.id.quiz_input, "fun");
        assertEquals("Wrong answer", check());
        tap("Retry");
        type(R.id.quiz_input, "def");
        assertEquals("Correct!", check());
        backToMenu(CreateTypeInQuiz.class);

        // Each quiz was answered wrong once and right once, so both sounds must have played.
        SoundPool sounds = sounds();
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sound_wrong));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sound_correct));
    }
}
