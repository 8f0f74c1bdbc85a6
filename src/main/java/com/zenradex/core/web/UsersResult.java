/*
 * Result holding a list of profiles; the list starts empty, so an answer without a users field, or
 * a failure, gives an empty list rather than null.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Profile;

import java.util.ArrayList;
import java.util.List;

/** A list of users, each as the viewer sees it (whether the viewer follows them). */
public class UsersResult extends ServiceResult {
    private List<Profile> users = new ArrayList<>();

    public List<Profile> getUsers() {
        return users;
    }
}
