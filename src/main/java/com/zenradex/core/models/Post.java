package com.zenradex.core.models;

/**
 * A discussion post: a question (parentId 0) or an answer to one.
 */
public class Post implements IUserItem, Votable {
    private int id;
    private int parentId;
    private int courseId;
    private String title;
    private String message;
    private int userId;
    private String userName;
    private boolean hasAvatar;
    private int vote;
    private int votes;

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
