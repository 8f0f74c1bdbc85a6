/*
 * One answer option of a quiz: its text, whether it is the correct one, and a map of extra string
 * properties, all settable after creation.
 */
package com.zenradex.core.models;

import java.util.Map;

public class Answer {
    private String text;
    private boolean correct;
    private Map<String, String> properties;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setIsCorrect(boolean correct) {
        this.correct = correct;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
