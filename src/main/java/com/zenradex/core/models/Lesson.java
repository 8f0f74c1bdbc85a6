/*
 * A lesson by id with its quizzes in the order given; the list starts empty on a fresh object.
 */
package com.zenradex.core.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A lesson of a module: its quizzes, taken one at a time.
 */
public class Lesson {
    private int id;
    private List<Quiz> quizzes = new ArrayList<>();

    public int getId() {
        return id;
    }

    public List<Quiz> getQuizzes() {
        return quizzes;
    }
}
