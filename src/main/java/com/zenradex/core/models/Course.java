/*
 * A course as loaded, naming its modules in order; the list starts empty, so a fresh Course
 * returns no null.
 */
package com.zenradex.core.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A loaded course with its modules.
 */
public class Course {
    private String name;
    private List<Module> modules = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<Module> getModules() {
        return modules;
    }
}
