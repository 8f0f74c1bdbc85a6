/*
 * A service answer carrying one user profile.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Profile;

public class ProfileResult extends ServiceResult {
    private Profile profile;

    public Profile getProfile() {
        return profile;
    }
}
