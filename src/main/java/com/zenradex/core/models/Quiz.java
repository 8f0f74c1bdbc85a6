/*
 * A quiz question with its type and answer options, all settable so a quiz can be built or changed
 * after loading. answers starts null, unlike the list fields of the other models.
 */
package com.zenradex.core.models;

import java.util.List;

/**
 * A quiz: type 1 multiple choice, 2 code output, 3 type-in.
 */
public class Quiz {
    private int type;
    private String question;
    private List<Answer> answers;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }
}
