/*
 * The id and name shared by course records; CourseInfo and UserCourse extend it.
 */
package com.zenradex.core.models;

/**
 * What every course entry has: an id and a name.
 */
public abstract class CourseBase {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
