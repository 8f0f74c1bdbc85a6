/*
 * A service answer carrying one contest.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.challenge.Contest;

public class ContestResult extends ServiceResult {
    private Contest contest;

    public Contest getContest() {
        return contest;
    }
}
