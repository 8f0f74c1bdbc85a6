package com.zenradex.core.models.challenge;

/**
 * A challenge between two players.
 */
public class Contest {
    private int id;
    private Player player;
    private Player opponent;

    public int getId() {
        return id;
    }

    public Player getPlayer() {
        return player;
    }

    public Player getOpponent() {
        return opponent;
    }
}
