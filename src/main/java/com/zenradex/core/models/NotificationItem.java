/*
 * One notification as received: the notified user, the acting user, a title that follows the
 * acting user's name, and a linked object chosen by type. clicked is the only field with a setter,
 * so it is the only state the app changes after loading; a fresh object starts with clicked false.
 */
package com.zenradex.core.models;

import com.zenradex.core.models.challenge.Contest;

/**
 * A notification. user is the one notified; actionUser is the one whose action caused it.
 * The type says which of the optional objects it carries.
 */
public class NotificationItem {
    private int id;
    private int type;
    private String title;
    private boolean clicked;
    private User user;
    private User actionUser;
    private Achievement achievement;
    private Post post;
    private Code code;
    private Contest contest;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /** What actionUser did, to follow the name, e.g. "started following you". */
    public String getTitle() {
        return title;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public User getUser() {
        return user;
    }

    public User getActionUser() {
        return actionUser;
    }

    public Achievement getAchievement() {
        return achievement;
    }

    public Post getPost() {
        return post;
    }

    public Code getCode() {
        return code;
    }

    public Contest getContest() {
        return contest;
    }
}
