/*
 * A catalog entry that adds a short name, language, learner count and enabled flag to the shared
 * id and name. enabled is the only field with a setter.
 */
package com.zenradex.core.models;

/**
 * A course as listed in the catalog of courses.
 */
public class CourseInfo extends CourseBase {
    private String shortName;
    private String languageName;
    private int learners;
    private boolean enabled;

    public String getShortName() {
        return shortName;
    }

    public String getLanguageName() {
        return languageName;
    }

    public int getLearners() {
        return learners;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
