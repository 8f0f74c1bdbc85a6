/*
 * A two-player contest in a course: a player, an opponent and a finished flag, with each Player
 * carrying the score reached.
 */
package com.zenradex.core.models.challenge;

/**
 * A challenge between two players in a course: under way until it is finished with both scores.
 */
public class Contest {
    private int id;
    private int courseId;
    private boolean finished;
    private Player player;
    private Player opponent;

    public int getId() {
        return id;
    }

    public int getCourseId() {
        return courseId;
    }

    public boolean isFinished() {
        return finished;
    }

    public Player getPlayer() {
        return player;
    }

    public Player getOpponent() {
        return opponent;
    }
}
