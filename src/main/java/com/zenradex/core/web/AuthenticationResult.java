/*
 * A service answer that opens a session. sessionId and token are package-visible so WebService can
 * read them, while profile is reached only through getProfile.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Profile;

/** Opens or changes a session; sessionId and token are taken over by WebService. */
public class AuthenticationResult extends ServiceResult {
    String sessionId;
    String token;
    private Profile profile;

    /** The signed-in user, null for an anonymous session. */
    public Profile getProfile() {
        return profile;
    }
}
