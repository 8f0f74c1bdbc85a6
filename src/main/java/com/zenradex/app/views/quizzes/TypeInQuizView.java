/*
 * Builds the question label and a single-line answer field. When the field gains focus it asks the
 * input listener for the keyboard, and check releases the keyboard before comparing the trimmed
 * text with the correct answers.
 */
package com.zenradex.app.views.quizzes;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.core.models.Answer;
import com.zenradex.core.models.Quiz;

/**
 * The question (code, for a code output quiz) and a field for the answer; correct when the typed
 * text, trimmed, is one of the correct answers.
 */
public class TypeInQuizView extends QuizView {
    private final Quiz quiz;
    private final EditText input;

    public TypeInQuizView(Context context, Quiz quiz) {
        super(context, null);
        this.quiz = quiz;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(context);
        question.setText(quiz.getQuestion());
        question.setTextSize(18);
        // Type 2 questions are code, shown in a fixed-width font.
        if (quiz.getType() == 2)
            question.setTypeface(Typeface.MONOSPACE);
        layout.addView(question);
        input = new EditText(context);
        // A fixed id lets the framework save and restore the typed text with the view state.
        input.setId(R.id.quiz_input);
        input.setHint(R.string.quiz_answer_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Only gaining focus is reported; releasing the keyboard is left to check.
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && inputListener != null)
                    inputListener.onRequestInput(v);
            }
        });
        layout.addView(input);
        addView(layout);
    }

    @Override
    public void check() {
        // Released before comparing, whatever the result.
        if (inputListener != null)
            inputListener.onReleaseInput();
        // Only surrounding whitespace is ignored; the comparison is case-sensitive.
        String text = input.getText().toString().trim();
        boolean isCorrect = false;
        for (Answer answer : quiz.getAnswers()) {
            // Example: " 42 " matches an answer "42" marked correct, but not one marked wrong.
            isCorrect |= answer.isCorrect() && answer.getText().trim().equals(text);
        }
        report(isCorrect);
    }
}
