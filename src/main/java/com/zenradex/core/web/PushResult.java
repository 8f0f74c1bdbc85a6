/*
 * A service answer after progress is pushed, with the new XP and level. achievements starts as an
 * empty list, so a fresh result returns no null.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Achievement;

import java.util.ArrayList;
import java.util.List;

/** Answer of a progress push: the user's XP and level after it, and the achievements it unlocked. */
public class PushResult extends ServiceResult {
    private int xp;
    private int level;
    private List<Achievement> achievements = new ArrayList<>();

    public int getXp() {
        return xp;
    }

    public int getLevel() {
        return level;
    }

    public List<Achievement> getAchievements() {
        return achievements;
    }
}
