/*
 * A discussion post, either a question or an answer, with author details, vote state, tags, date
 * and answer count. Author fields can be set through IUserItem after loading and vote fields
 * through Votable, so callers update the post in place. Unlike the other models, Post defines no
 * equals or hashCode, so two copies with the same id are different objects in lists.
 */
package com.zenradex.core.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A discussion post: a question (parentId 0) or an answer to one.
 */
public class Post implements IUserItem, Votable {
    private int id;
    /**
     * An answer's parentId is the id of its question.
     */
    private int parentId;
    private int courseId;
    private String title;
    private String message;
    private int userId;
    private String userName;
    private boolean hasAvatar;
    private int vote;
    private int votes;
    /**
     * tags starts as an empty list, so a fresh post returns no null.
     */
    private List<String> tags = new ArrayList<>();
    private Date date;
    private int answers;

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean hasAvatar() {
        return hasAvatar;
    }

    public int getVote() {
        return vote;
    }

    public int getVotes() {
        return votes;
    }

    public List<String> getTags() {
        return tags;
    }

    public Date getDate() {
        return date;
    }

    /** How many answers a question has. */
    public int getAnswers() {
        return answers;
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void setHasAvatar(boolean hasAvatar) {
        this.hasAvatar = hasAvatar;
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
