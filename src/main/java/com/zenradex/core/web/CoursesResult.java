/*
 * A service answer with the course catalog as CourseInfo entries, the list starting empty on a
 * fresh object.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.CourseInfo;

import java.util.ArrayList;
import java.util.List;

/** Answer of GetCourses: the catalog of courses. */
public class CoursesResult extends ServiceResult {
    private List<CourseInfo> courses = new ArrayList<>();

    public List<CourseInfo> getCourses() {
        return courses;
    }
}
