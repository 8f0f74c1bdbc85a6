/*
 * Builds a code-output quiz with a single answer and opens a preview of it. The preview handler
 * requires both the question and the answer to be non-empty, wraps the answer as one correct
 * Answer inside a Quiz of type 2, and passes the Gson JSON as the "quiz" argument of a
 * CreateQuizPreviewFragment. onResume and onPause switch the window's soft-input mode while this
 * editor is on screen.
 */
package com.zenradex.app.fragments.quiz_builder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.core.models.Answer;
import com.zenradex.core.models.Quiz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CreateOutputQuizFragment extends AppFragment{


    private CreateQuizPreviewFragment createQuizPreview;
    private EditText question;
    private EditText answer;
    private Answer quizAnswer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_output_quiz, container, false);
        question = (EditText) rootView.findViewById(R.id.create_quiz_question_id);
        answer = (EditText) rootView.findViewById(R.id.create_quiz_answer);
        Button preview = (Button) rootView.findViewById(R.id.preview);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lengths are checked untrimmed, so text made only of spaces passes.
                if(question.getText().length() > 0 && answer.getText().length() > 0) {
                    createQuizPreview = new CreateQuizPreviewFragment();
                    Bundle quizBundle = new Bundle();
                    quizAnswer = new Answer();
                    quizAnswer.setText(answer.getText().toString());
                    // This is the quiz's only answer, and it is always marked correct.
                    quizAnswer.setIsCorrect(true);
                    Map<String, String> properties = new HashMap<String, String>();
                    quizAnswer.setProperties(properties);

                    Quiz codeOutputQuiz = new Quiz();
                    codeOutputQuiz.setType(2);
                    codeOutputQuiz.setQuestion(question.getText().toString());
                    codeOutputQuiz.setAnswers(new ArrayList<Answer>());
                    codeOutputQuiz.getAnswers().add(quizAnswer);

                    // Uses the same "quiz" key as CreateMultipleQuiz, which
                    // CreateQuizPreviewFragment reads back.
                    String sendQuiz = new Gson().toJson(codeOutputQuiz);
                    quizBundle.putString("quiz", sendQuiz);
                    createQuizPreview.setArguments(quizBundle);
                    navigate(createQuizPreview);
                }
                else{
                    Toast.makeText(getContext(),"Please fill question and answer",Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resize mode shrinks the window above the soft keyboard while this editor is shown.
        // onPause switches the activity back to pan mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
