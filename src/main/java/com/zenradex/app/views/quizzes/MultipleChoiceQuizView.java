/*
 * Builds a question label and one check box per answer, with the boxes kept in the answers' order.
 * check compares each box with its answer's correct flag and reports whether all of them agree.
 */
package com.zenradex.app.views.quizzes;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenradex.core.models.Answer;
import com.zenradex.core.models.Quiz;

import java.util.ArrayList;
import java.util.List;

/**
 * The question and a check box for each answer; correct when exactly the correct answers are
 * checked.
 */
public class MultipleChoiceQuizView extends QuizView {
    private final List<Answer> answers;
    /**
     * Parallel to answers: box i belongs to answer i.
     */
    private final List<CheckBox> boxes = new ArrayList<>();

    public MultipleChoiceQuizView(Context context, Quiz quiz) {
        super(context, null);
        // Read once, so later changes to the quiz are not reflected in the boxes.
        answers = quiz.getAnswers();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(context);
        question.setText(quiz.getQuestion());
        question.setTextSize(18);
        layout.addView(question);
        for (Answer answer : answers) {
            CheckBox box = new CheckBox(context);
            box.setText(answer.getText());
            boxes.add(box);
            layout.addView(box);
        }
        addView(layout);
    }

    @Override
    public void check() {
        boolean isCorrect = true;
        for (int i = 0; i < answers.size(); i++) {
            // &= does not short-circuit, so every box is compared. Example: correct flags [true,
            // false, true] and checked [true, false, false] give false. An empty answer list
            // counts as correct.
            isCorrect &= boxes.get(i).isChecked() == answers.get(i).isCorrect();
        }
        report(isCorrect);
    }
}
