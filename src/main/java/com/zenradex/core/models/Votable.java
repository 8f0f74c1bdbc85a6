/*
 * Lets voting code change any item's own vote and its total in the same way.
 */
package com.zenradex.core.models;

/**
 * An item that can be voted on: the user's own vote (-1, 0 or 1) and the total.
 */
public interface Votable {
    void setVote(int vote);

    void setVotes(int votes);
}
