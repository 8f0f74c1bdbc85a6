/*
 * A service answer holding one Course, which is null until it is filled.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Course;

/** Answer of GetCourse: one course with its modules. */
public class CourseResult extends ServiceResult {
    private Course course;

    public Course getCourse() {
        return course;
    }
}
