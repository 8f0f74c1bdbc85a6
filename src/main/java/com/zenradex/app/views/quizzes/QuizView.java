/*
 * Defines the result and keyboard callbacks shared by the quiz views, and the report step every
 * subclass uses after checking.
 */
package com.zenradex.app.views.quizzes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Base of the quiz views. Listener gets the checked result (1 = correct); InputListener is asked
 * to show or hide the keyboard for a typed answer.
 */
public abstract class QuizView extends FrameLayout {

    public interface Listener {
        void onResult(int result);
    }

    public interface InputListener {
        void onRequestInput(View sender);
        void onReleaseInput();
    }

    /**
     * Protected so subclasses can call the keyboard callbacks directly.
     */
    protected Listener listener;
    protected InputListener inputListener;

    public QuizView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    /** Checks the answer given and reports 1 (correct) or 0 (wrong) to the listener. */
    public abstract void check();

    protected void report(boolean isCorrect) {
        // Without a listener the result is dropped.
        if (listener != null)
            listener.onResult(isCorrect ? 1 : 0);
    }
}
