/*
 * Runs a module's quizzes through one check button whose meaning follows isCorrect. While
 * isCorrect is null, the button asks the QuizSelector to check, and the answer returns in
 * onResult, which shows the result and relabels the button. After that, the next click either
 * advances quizIndex and lessonIndex, completing lessons in the ProgressManager, or shows the same
 * quiz again. Both result sounds are requested while the screen is resumed and released on pause.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.app.views.quizzes.QuizSelector;
import com.zenradex.app.views.quizzes.QuizView;
import com.zenradex.core.models.Lesson;
import com.zenradex.core.models.Module;
import com.zenradex.core.util.BundleBuilder;

import java.util.List;

/**
 * Takes a module's lessons from the first one not done, each lesson's quizzes one at a time. A
 * right answer goes on to the next quiz, the last quiz completes the lesson; a wrong one can be
 * retried. After the module's last lesson the screen closes.
 */
public class LessonFragment extends AppFragment implements QuizView.Listener, View.OnClickListener {
    private static final String ARG_MODULE_ID = "module_id";

    private Module module;
    private int lessonIndex;
    private int quizIndex;
    // Null until the shown quiz is checked.
    private Boolean isCorrect;
    private QuizSelector quizSelector;
    private View resultContainer;
    private ImageView resultIcon;
    private TextView resultText;
    private Button checkButton;

    public static LessonFragment forModule(int moduleId) {
        LessonFragment fragment = new LessonFragment();
        fragment.setArguments(new BundleBuilder().putInt(ARG_MODULE_ID, moduleId).toBundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int moduleId = getArguments().getInt(ARG_MODULE_ID);
        // The module is looked up by id in the current course; if ids repeat, the last match wins.
        for (Module m : getApp().getCourseManager().getCourse().getModules()) {
            if (m.getId() == moduleId)
                module = m;
        }
        setName(module.getName());
        // The first lesson not done; the first one when all are done.
        List<Lesson> lessons = module.getLessons();
        // Walking backwards leaves lessonIndex on the lowest index not done: with done flags [yes,
        // no, no] it is set to 2, then 1, ending at 1. When every lesson is done nothing is set
        // and it stays 0.
        for (int i = lessons.size() - 1; i >= 0; i--) {
            if (!getApp().getProgressManager().isLessonCompleted(lessons.get(i).getId()))
                lessonIndex = i;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_quiz_preview, container, false);
        quizSelector = rootView.findViewById(R.id.quiz_selector);
        resultContainer = rootView.findViewById(R.id.quiz_result);
        resultIcon = rootView.findViewById(R.id.quiz_result_icon);
        resultText = rootView.findViewById(R.id.quiz_result_text);
        // The attempt count is not shown on this screen.
        rootView.findViewById(R.id.quiz_result_attempts).setVisibility(View.GONE);
        checkButton = rootView.findViewById(R.id.quiz_preview_check_button);
        checkButton.setOnClickListener(this);
        quizSelector.setListener(this);
        quizSelector.setInputListener(new QuizView.InputListener() {
            @Override
            public void onRequestInput(View sender) {
                getApp().showSoftKeyboard(sender);
            }

            @Override
            public void onReleaseInput() {
                getApp().hideSoftKeyboard();
            }
        });
        // The indexes are fields, so a recreated view comes back on the same quiz.
        showQuiz();
        return rootView;
    }

    private void showQuiz() {
        // Resets to unchecked, so the next click checks the answer rather than advancing.
        isCorrect = null;
        resultContainer.setVisibility(View.GONE);
        checkButton.setText(R.string.action_check);
        quizSelector.setQuiz(module.getLessons().get(lessonIndex).getQuizzes().get(quizIndex));
    }

    @Override
    public void onClick(View v) {
        if (isCorrect == null) {
            // The answer arrives through onResult, and nothing else changes here until then.
            quizSelector.check();
            return;
        }
        if (isCorrect) {
            Lesson lesson = module.getLessons().get(lessonIndex);
            // With 3 quizzes, after the third is answered right quizIndex becomes 3, equals the
            // size, and the lesson is completed.
            if (++quizIndex == lesson.getQuizzes().size()) {
                getApp().getProgressManager().completeLesson(module, lesson);
                quizIndex = 0;
                if (++lessonIndex == module.getLessons().size()) {
                    // Returns without showQuiz, because lessonIndex now points past the last
                    // lesson.
                    navigateBack();
                    return;
                }
            }
        }
        // After a wrong answer the indexes are unchanged, so the same quiz is shown again.
        showQuiz();
    }

    @Override
    public void onResult(int result) {
        // Only a result of 1 counts as correct, and any other value as wrong; sound 1 plays for
        // right and sound 2 for wrong.
        isCorrect = result == 1;
        getApp().getSoundService().play(isCorrect ? 1 : 2);
        resultIcon.setImageResource(isCorrect ? R.drawable.quiz_correct_icon : R.drawable.quiz_wrong_icon);
        resultText.setText(isCorrect ? R.string.quiz_correct_text : R.string.quiz_wrong_text);
        resultText.setTextColor(ContextCompat.getColor(getContext(), isCorrect ? R.color.correct_text : R.color.wrong_text));
        resultContainer.setVisibility(View.VISIBLE);
        checkButton.setText(isCorrect ? R.string.action_continue : R.string.action_retry);
    }

    @Override
    public void onResume() {
        super.onResume();
        // These are the ids played in onResult, held only between onResume and onPause.
        getApp().getSoundService().requestSound(1, 2);
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getSoundService().releaseSound(1, 2);
    }
}
