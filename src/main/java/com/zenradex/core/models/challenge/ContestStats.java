/*
 * The win and loss totals of a user's contests, read-only after loading.
 */
package com.zenradex.core.models.challenge;

/**
 * A user's contest record.
 */
public class ContestStats {
    private int totalWins;
    private int totalLoses;

    public int getTotalWins() {
        return totalWins;
    }

    public int getTotalLoses() {
        return totalLoses;
    }
}
