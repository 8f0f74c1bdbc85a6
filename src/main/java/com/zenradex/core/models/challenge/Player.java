/*
 * A User with a contest score; equality by id and class comes from User.
 */
package com.zenradex.core.models.challenge;

import com.zenradex.core.models.User;

/**
 * A user taking part in a contest, with the score reached.
 */
public class Player extends User {
    private int score;

    public int getScore() {
        return score;
    }
}
