/*
 * Menu screen that opens one of three quiz builders. Each button reports to onClick, which creates
 * a new builder fragment on each click and navigates to it.
 */
package com.zenradex.app.fragments.quiz_builder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;

public class CreateQuizFragment extends AppFragment implements View.OnClickListener{

    View rootView;
    Button buttonMultipleChoice;
    Button buttonOutputQuiz;
    Button buttonTypeInQuiz;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_quiz, container, false);

        buttonMultipleChoice = (Button) rootView.findViewById(R.id.multiple_choice_quiz);
        buttonOutputQuiz = (Button) rootView.findViewById(R.id.output_quiz);
        buttonTypeInQuiz = (Button) rootView.findViewById(R.id.type_in_quiz);

        buttonMultipleChoice.setOnClickListener(this);
        buttonOutputQuiz.setOnClickListener(this);
        buttonTypeInQuiz.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // A new fragment per click means each builder starts with an empty form. Any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.multiple_choice_quiz:
                navigate(new CreateMultipleQuiz());
                break;
            case R.id.output_quiz:
                navigate(new CreateOutputQuizFragment());
                break;
            case R.id.type_in_quiz:
                navigate(new CreateTypeInQuiz());
                break;
        }
    }
}
