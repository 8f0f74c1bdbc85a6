/*
 * Builds a four-answer multiple-choice quiz from form input and opens a preview of it. The preview
 * button's handler reads the question, the four answers and their check boxes, and requires every
 * text to be non-empty and at least one box to be ticked. createAnswersAndShuffle then turns the
 * texts and boxes into Answer objects in random order. The Quiz, with type 1, is serialized with
 * Gson into the "quiz" argument of a new CreateQuizPreviewFragment. checkedBoxCount reads
 * checkBoxList, which the handler fills just before calling it.
 */
package com.zenradex.app.fragments.quiz_builder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.core.models.Answer;
import com.zenradex.core.models.Quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateMultipleQuiz extends AppFragment {

    /**
     * These fields hold the input from the latest click and are overwritten on every click.
     */
    String answer1;
    String answer2;
    String answer3;
    String answer4;
    String question;
    Answer quizAnswer;
    List<Answer> answerList;
    private CreateQuizPreviewFragment createQuizPreview;
    private List<CheckBox> checkBoxList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_multiple_choice_quiz, container, false);

        Button preview = (Button) rootView.findViewById(R.id.preview);
        final EditText questionText   = (EditText) rootView.findViewById(R.id.create_quiz_question_id);
        final EditText answer1Text    = (EditText) rootView.findViewById(R.id.answer_1_text);
        final EditText answer2Text    = (EditText) rootView.findViewById(R.id.answer_2_text);
        final EditText answer3Text    = (EditText) rootView.findViewById(R.id.answer_3_text);
        final EditText answer4Text    = (EditText) rootView.findViewById(R.id.answer_4_text);
        final CheckBox checkBox1          = (CheckBox) rootView.findViewById(R.id.answer_1_checkbox);
        final CheckBox checkBox2          = (CheckBox) rootView.findViewById(R.id.answer_2_checkbox);
        final CheckBox checkBox3          = (CheckBox) rootView.findViewById(R.id.answer_3_checkbox);
        final CheckBox checkBox4          = (CheckBox) rootView.findViewById(R.id.answer_4_checkbox);

        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer1 = answer1Text.getText().toString();
                answer2 = answer2Text.getText().toString();
                answer3 = answer3Text.getText().toString();
                answer4 = answer4Text.getText().toString();
                question = questionText.getText().toString();
                // The list is rebuilt on each click in the order 1 to 4, matching the order of the
                // answers list, so index i pairs answer i with box i.
                checkBoxList = new ArrayList<>();
                checkBoxList.add(checkBox1);
                checkBoxList.add(checkBox2);
                checkBoxList.add(checkBox3);
                checkBoxList.add(checkBox4);

                // Lengths are checked untrimmed, so text made only of spaces counts as filled. Any
                // number of boxes may be ticked; ticking boxes 1 and 3 yields two correct answers.
                if (answer1.length() > 0 && answer2.length() > 0 && answer3.length() > 0 && answer4.length() > 0 && question.length() > 0 && checkedBoxCount() > 0){
                    List<String> answers = new ArrayList<>();
                    answers.add(answer1);
                    answers.add(answer2);
                    answers.add(answer3);
                    answers.add(answer4);
                    Quiz multipleChoiceQuiz = new Quiz();
                    multipleChoiceQuiz.setType(1);
                    multipleChoiceQuiz.setQuestion(question);
                    multipleChoiceQuiz.setAnswers(createAnswersAndShuffle(answers, checkBoxList));
                    // The preview receives the quiz as a JSON string in its arguments, not as an
                    // object.
                    String sendQuiz = new Gson().toJson(multipleChoiceQuiz);
                    createQuizPreview = new CreateQuizPreviewFragment();
                    Bundle quizBundle = new Bundle();
                    quizBundle.putString("quiz", sendQuiz);
                    createQuizPreview.setArguments(quizBundle);
                    navigate(createQuizPreview);
                }
                else{
                    Toast.makeText(getContext(),"Please fill all blanks",Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }
    /**
     * Pairs texts and boxes by index, so both lists must be the same size. Each answer's
     * correctness copies its box's state at this moment, and every answer gets the same empty
     * properties map instance. The shuffle happens after marking, so each correct flag stays with
     * its own text.
     */
    public List<Answer> createAnswersAndShuffle(List<String> answerString, List<CheckBox> checkboxs){
        answerList = new ArrayList<>();
        Map<String, String> properties = new HashMap<String, String>();
        for (int i = 0; i<answerString.size(); i++){
            quizAnswer = new Answer();
            quizAnswer.setText(answerString.get(i));
            if (checkboxs.get(i).isChecked()){
                quizAnswer.setIsCorrect(true);
            }
            else{
                quizAnswer.setIsCorrect(false);
            }
            quizAnswer.setProperties(properties);
            answerList.add(quizAnswer);
        }
        Collections.shuffle(answerList);
        return answerList;
    }

    /**
     * Returns a value from 0 to the list size, here 0 to 4; it depends on checkBoxList being
     * assigned first.
     */
    public int checkedBoxCount(){
        int count=0;
        for (int i=0; i<checkBoxList.size(); i++){
            if (checkBoxList.get(i).isChecked()){
                count ++;
            }
        }
        return count;
    }
}
