package com.zenradex.app.views.quizzes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zenradex.core.models.Quiz;

/**
 * Shows the quiz view that fits the quiz's type.
 */
public class QuizSelector extends FrameLayout {
    private QuizView.Listener listener;
    private QuizView.InputListener inputListener;

    public QuizSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(QuizView.Listener listener) {
        this.listener = listener;
    }

    public void setInputListener(QuizView.InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setQuiz(Quiz quiz) {
        throw new UnsupportedOperationException("J19: quiz preview");
    }

    public void check() {
        throw new UnsupportedOperationException("J19: check a quiz");
    }
}
