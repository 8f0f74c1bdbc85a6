/*
 * A playground program as received: its source split into main, CSS and JS parts, owner details,
 * visibility and vote state. It implements Votable, so vote handling can change the user's own
 * vote and the total in place. Equality and hash use only id, so an updated copy finds or replaces
 * the old one in collections.
 */
package com.zenradex.core.models;

import java.util.Date;

/**
 * A playground code.
 */
public class Code implements Votable {
    private int id;
    private String publicId;
    private String name;
    private String language;
    private String sourceCode;
    private String cssCode;
    private String jsCode;
    private boolean isPublic;
    private Date modifiedDate;
    private int userId;
    private String userName;
    private boolean hasAvatar;
    /**
     * vote holds this user's own vote and votes the total; both are changed through Votable.
     */
    private int vote;
    private int votes;

    public int getId() {
        return id;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguage() {
        return language;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public String getCssCode() {
        return cssCode;
    }

    public String getJsCode() {
        return jsCode;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public Date getModifiedDate() {
        return modifiedDate;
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

    @Override
    public boolean equals(Object o) {
        // Two Codes that both still have the default id 0 are equal to each other.
        return this == o || (o instanceof Code && ((Code) o).id == id);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
