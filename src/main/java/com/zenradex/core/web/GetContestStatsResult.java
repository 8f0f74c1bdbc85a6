/*
 * A service answer carrying one user's contest win and loss totals.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.challenge.ContestStats;

public class GetContestStatsResult extends ServiceResult {
    private ContestStats stats;

    public ContestStats getStats() {
        return stats;
    }
}
