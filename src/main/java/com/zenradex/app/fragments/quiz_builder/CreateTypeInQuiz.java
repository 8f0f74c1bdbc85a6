/*
 * Collects a question and its typed answer, wraps them in a Quiz model, and passes that as Gson
 * JSON under the "quiz" argument to a fresh CreateQuizPreviewFragment. All the work happens in the
 * preview button's click listener; the fields only keep the views and the last built objects
 * between clicks.
 */
package com.zenradex.app.fragments.quiz_builder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Builds a quiz whose answer is typed in: a question and the one answer, marked correct, then
 * opens the preview with it as JSON.
 */
public class CreateTypeInQuiz extends AppFragment {

    /**
     * Replaced on each valid preview click; only the latest instance is kept.
     */
    private CreateQuizPreviewFragment createQuizPreview;
    private EditText question;
    private EditText answer;
    private Answer quizAnswer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_type_in_quiz, container, false);
        question = (EditText) rootView.findViewById(R.id.create_quiz_question_id);
        answer = (EditText) rootView.findViewById(R.id.create_quiz_answer);
        Button preview = (Button) rootView.findViewById(R.id.preview);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked as the code output editor checks its fields: untrimmed lengths.
                if (question.getText().length() > 0 && answer.getText().length() > 0) {
                    createQuizPreview = new CreateQuizPreviewFragment();
                    Bundle quizBundle = new Bundle();
                    quizAnswer = new Answer();
                    quizAnswer.setText(answer.getText().toString());
                    // The typed answer is the quiz's only answer and is marked correct; its
                    // properties start as an empty map rather than null.
                    quizAnswer.setIsCorrect(true);
                    quizAnswer.setProperties(new HashMap<String, String>());

                    Quiz typeInQuiz = new Quiz();
                    typeInQuiz.setType(3);
                    typeInQuiz.setQuestion(question.getText().toString());
                    typeInQuiz.setAnswers(new ArrayList<Answer>());
                    typeInQuiz.getAnswers().add(quizAnswer);

                    // The whole quiz travels as one JSON string under the "quiz" key, so its
                    // fields arrive as Gson serializes the Quiz model.
                    quizBundle.putString("quiz", new Gson().toJson(typeInQuiz));
                    createQuizPreview.setArguments(quizBundle);
                    navigate(createQuizPreview);
                }
                else{
                    // Shown when either field is empty; nothing is built and no navigation
                    // happens.
                    Toast.makeText(getContext(),"Please fill question and answer",Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }
}
