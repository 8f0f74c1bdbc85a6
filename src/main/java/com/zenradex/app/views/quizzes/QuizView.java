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

    public QuizView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
