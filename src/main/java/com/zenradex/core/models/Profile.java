/*
 * A User extended with what the profile screen shows: e-mail, counts of codes, posts and
 * followers, whether the viewer follows, and the user's courses and achievements. The follower
 * count and the following flag have setters, so they can change without reloading. Equality stays
 * that of User, by id and exact class, so a Profile never equals a plain User with the same id.
 */
package com.zenradex.core.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A user with the details shown on profile screens.
 */
public class Profile extends User {
    private String email;
    private int codes;
    private int posts;
    private int followers;
    private boolean following;
    private List<UserCourse> skills = new ArrayList<>();
    private List<Achievement> achievements = new ArrayList<>();

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getCodes() {
        return codes;
    }

    public int getPosts() {
        return posts;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public List<UserCourse> getSkills() {
        return skills;
    }

    /** The achievements the user has unlocked. */
    public List<Achievement> getAchievements() {
        return achievements;
    }

    /** The user's record for the course, or null if the user has none. */
    public UserCourse getSkill(int courseId) {
        // The first skill whose id equals courseId wins; with no match, for example an empty list,
        // the loop ends and null is returned.
        for (UserCourse skill : skills) {
            if (skill.getId() == courseId)
                return skill;
        }
        return null;
    }
}
