/*
 * Shows a quiz decoded from the "quiz" argument and lets the author answer it as a player would.
 * QuizSelector displays the quiz and reports back through onResult. The check button moves between
 * check, continue and retry according to isChecked and isCorrect. setResult fills in and reveals a
 * draggable result popup, and retry hides it and loads the same quiz again. Sounds 1 and 2 are
 * requested on resume and released on pause, and onResult plays one of them.
 */
package com.zenradex.app.fragments.quiz_builder;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.views.quizzes.QuizSelector;
import com.zenradex.app.views.quizzes.QuizView;
import com.zenradex.core.models.Quiz;

public class CreateQuizPreviewFragment extends AppFragment implements QuizView.Listener {
    private QuizSelector quizSelector;
    private ImageView resultIcon;
    private TextView resultText;
    private TextView resultAttempts;
    private ViewGroup resultContainer;
    private ViewGroup resultView;
    private Button checkButton;
    /**
     * Decoded once; retry reloads this same object.
     */
    private Quiz quiz;
    /**
     * isChecked is true from a result until retry; isCorrect only matters while isChecked is true.
     */
    private boolean isChecked;
    private boolean isCorrect;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_quiz_preview, container, false);

        resultIcon = (ImageView) rootView.findViewById(R.id.quiz_result_icon);
        resultText = (TextView) rootView.findViewById(R.id.quiz_result_text);
        resultContainer = (ViewGroup) rootView.findViewById(R.id.quiz_result);
        resultView = (ViewGroup) rootView.findViewById(R.id.quiz_result_popup);
        resultAttempts = (TextView) rootView.findViewById(R.id.quiz_result_attempts);
        Gson gson = new Gson();
        checkButton = (Button) rootView.findViewById(R.id.quiz_preview_check_button);

        String quizJson = getArguments().getString("quiz");
        // The arguments must hold the JSON the builders stored under "quiz".
        quiz = gson.fromJson(quizJson, Quiz.class);

        quizSelector = (QuizSelector) rootView.findViewById(R.id.quiz_selector);
        // Must follow the lookup of resultView and resultContainer, which the touch handler uses.
        setupResultDrag();
        // The listener is registered before setQuiz, so a result from this quiz reaches onResult.
        quizSelector.setListener(this);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a result has arrived, Continue goes back to the editor and Retry shows
                // the quiz afresh, to be answered again.
                if (!isChecked)
                    quizSelector.check();
                else if (isCorrect)
                    navigateBack();
                else
                    retry();
            }
        });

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

        quizSelector.setQuiz(quiz);

        return rootView;
    }

    @Override
    public void onResult(int result) {
        isChecked = true;
        // Only a result of 1 counts as correct; any other value, such as 0 or 2, counts as wrong.
        isCorrect = (result == 1);
        // Plays sound 1 for a correct answer and 2 otherwise, the same pair that onResume
        // requests.
        getApp().getSoundService().play(result == 1 ? 1 : 2);
        setResult(isCorrect, true);
    }

    /**
     * Its only caller is onResult, which passes animate as true.
     */
    private void setResult(boolean isCorrect, boolean animate) {
        resultIcon.setImageResource(isCorrect ? R.drawable.quiz_correct_icon : R.drawable.quiz_wrong_icon);

        resultText.setText(isCorrect ? R.string.quiz_correct_text : R.string.quiz_wrong_text);
        resultText.setTextColor(ContextCompat.getColor(getContext(), isCorrect ? R.color.correct_text : R.color.wrong_text));

        resultAttempts.setVisibility(View.GONE);
        resultContainer.setVisibility(View.VISIBLE);

        if (animate) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
            resultView.setAnimation(anim);
        }

        // The label matches the branch the check button's handler will take on the next click.
        checkButton.setText(isCorrect ? R.string.action_continue : R.string.action_retry);
    }

    /**
     * isCorrect is left as it was; with isChecked false the handler never reads it.
     */
    private void retry() {
        isChecked = false;
        resultContainer.setVisibility(View.GONE);
        checkButton.setText(R.string.action_check);
        quizSelector.setQuiz(quiz);
    }

    private void setupResultDrag() {
        resultView.setOnTouchListener(new View.OnTouchListener() {
            // A finger that moves farther than this from its down point turns the gesture into a
            // drag.
            private final float maxClickDrag = getResources().getDimension(R.dimen.max_click_drag);
            private float resultDragOriginalY;
            private float resultDragY;
            private float resultDragMinY;
            private float resultDragMaxY;
            private boolean resultIsClick;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stores the offset between the view's top and the finger.
                        resultDragOriginalY = event.getRawY();
                        resultDragY = resultView.getY() - resultDragOriginalY;
                        resultDragMinY = resultContainer.getY();
                        // Keeps the popup inside its container.
                        resultDragMaxY = resultDragMinY + resultContainer.getHeight() - resultView.getHeight();
                        resultIsClick = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float currentY = event.getRawY();

                        // Offset plus finger position, clamped to the container. For example, a
                        // view at 500 touched at 520 stores an offset of -20; moving the finger to
                        // 600 places it at 580, unless that lies outside the range from min to
                        // max.
                        resultView.setY(Math.min(resultDragMaxY, Math.max(resultDragMinY, resultDragY + currentY)));

                        // Measured from the down point; once it is exceeded, the gesture stays a
                        // drag even if the finger comes back.
                        if (Math.abs(resultDragOriginalY - currentY) > maxClickDrag)
                            resultIsClick = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A short touch is passed on as a click.
                        if (resultIsClick)
                            resultView.performClick();
                        break;
                    default:
                        // Other actions, such as cancel, are left unconsumed.
                        return false;
                }

                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with releaseSound in onPause, so the two sounds are held only while the preview
        // is resumed.
        getApp().getSoundService().requestSound(1, 2);
    }

    @Override
    public void onPause() {
        super.onPause();

        getApp().getSoundService().releaseSound(1, 2);
    }

}
