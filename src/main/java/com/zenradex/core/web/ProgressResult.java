/*
 * A service answer with course progress: the lessons done as integers, XP, level and level
 * thresholds. lessons starts empty, while levels starts null.
 */
package com.zenradex.core.web;

import java.util.ArrayList;
import java.util.List;

/** Answer of GetProgress: the lessons done in the course, the user's XP and level, the level thresholds. */
public class ProgressResult extends ServiceResult {
    private List<Integer> lessons = new ArrayList<>();
    private int xp;
    private int level;
    private int[] levels;

    public List<Integer> getLessons() {
        return lessons;
    }

    public int getXp() {
        return xp;
    }

    public int getLevel() {
        return level;
    }

    public int[] getLevels() {
        return levels;
    }
}
