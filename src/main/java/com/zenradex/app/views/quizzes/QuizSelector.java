/*
 * Hosts one quiz view at a time and forwards check to it. The listeners are stored so that a view
 * created later by setQuiz receives them, and the setters also pass them to the view already
 * shown. setQuiz must run before check.
 */
package com.zenradex.app.views.quizzes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zenradex.core.models.Quiz;

/**
 * Shows the quiz view that fits the quiz's type: multiple choice (1), or a typed answer for code
 * output (2) and type-in (3).
 */
public class QuizSelector extends FrameLayout {
    /**
     * May be null; the quiz views check for null before using it.
     */
    private QuizView.Listener listener;
    private QuizView.InputListener inputListener;
    private QuizView quizView;

    public QuizSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(QuizView.Listener listener) {
        this.listener = listener;
        // Updates the quiz already shown as well as future ones.
        if (quizView != null)
            quizView.setListener(listener);
    }

    public void setInputListener(QuizView.InputListener inputListener) {
        this.inputListener = inputListener;
        if (quizView != null)
            quizView.setInputListener(inputListener);
    }

    /** Shows the quiz afresh, with no answer given. */
    public void setQuiz(Quiz quiz) {
        removeAllViews();
        // Every type other than 1 uses the typed-answer view.
        quizView = quiz.getType() == 1 ? new MultipleChoiceQuizView(getContext(), quiz) : new TypeInQuizView(getContext(), quiz);
        quizView.setListener(listener);
        quizView.setInputListener(inputListener);
        addView(quizView);
    }

    /**
     * Throws if setQuiz was never called, because quizView is still null.
     */
    public void check() {
        quizView.check();
    }
}
