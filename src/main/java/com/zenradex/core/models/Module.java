/*
 * A module of a course: its id, its name and its lessons in order, with the list starting empty.
 */
package com.zenradex.core.models;

import java.util.ArrayList;
import java.util.List;

public class Module {
    private int id;
    private String name;
    private List<Lesson> lessons = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Lesson> getLessons() {
        return lessons;
    }
}
