/*
 * Adds the user's progress to the shared course id and name; progress can be updated in place.
 */
package com.zenradex.core.models;

/**
 * A course a user has taken, with the user's progress.
 */
public class UserCourse extends CourseBase {
    /** A fraction from 0 to 1. */
    private float progress;

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
