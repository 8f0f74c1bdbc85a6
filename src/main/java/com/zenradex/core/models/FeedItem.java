/*
 * One entry of the activity feed as received: who acted, when, a title, vote state and a payload
 * object chosen by type. Readers check type first and then read the matching getter. Votable lets
 * vote changes update vote and votes in place, and equals and hashCode by id let a refreshed list
 * find the same entry.
 */
package com.zenradex.core.models;

import com.zenradex.core.models.challenge.Contest;

import java.util.Date;

/**
 * A feed entry. Its type says which of the optional objects it carries: 2 achievement,
 * 101/103 course, 201/202 post, 203/204 comment, 301 code, 401/402 contest.
 */
public class FeedItem implements Votable {
    private int id;
    /**
     * type picks which getter holds the payload; for example, 301 means getCode is the one to
     * read.
     */
    private int type;
    private User user;
    private String title;
    private Date date;
    private int vote;
    private int votes;
    private CourseInfo course;
    private Code code;
    private Post post;
    /**
     * comment holds the LessonComment used by the comment types.
     */
    private LessonComment comment;
    private Contest contest;
    private Achievement achievement;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public User getUser() {
        return user;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public int getVote() {
        return vote;
    }

    @Override
    public void setVote(int vote) {
        this.vote = vote;
    }

    public int getVotes() {
        return votes;
    }

    @Override
    public void setVotes(int votes) {
        this.votes = votes;
    }

    public CourseInfo getCourse() {
        return course;
    }

    public Code getCode() {
        return code;
    }

    public Post getPost() {
        return post;
    }

    public LessonComment getComment() {
        return comment;
    }

    public Contest getContest() {
        return contest;
    }

    public Achievement getAchievement() {
        return achievement;
    }

    @Override
    public boolean equals(Object o) {
        // Two entries with the same id are equal even if their types or payloads differ.
        return this == o || (o instanceof FeedItem && ((FeedItem) o).id == id);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
