/*
 * A lesson comment with its text and vote state. It accepts vote changes through Votable but has
 * no getters for them.
 */
package com.zenradex.core.models;

/**
 * A comment on a lesson.
 */
public class LessonComment implements Votable {
    private int id;
    private String message;
    private int vote;
    private int votes;

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void setVote(int vote) {
        this.vote = vote;
    }

    @Override
    public void setVotes(int votes) {
        this.votes = votes;
    }
}
