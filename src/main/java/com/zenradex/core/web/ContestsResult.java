/*
 * A service answer with a contest list that starts empty, so a fresh object returns a list.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.challenge.Contest;

import java.util.ArrayList;
import java.util.List;

/** The user's contests, newest first. */
public class ContestsResult extends ServiceResult {
    private List<Contest> contests = new ArrayList<>();

    public List<Contest> getContests() {
        return contests;
    }
}
