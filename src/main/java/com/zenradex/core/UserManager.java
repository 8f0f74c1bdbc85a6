/*
 * Keeps the signed-in user's session as preference keys and the full profile as a JSON file, and
 * sends the account requests to the web service. Every sign-in path goes through signIn, which
 * stores the user before passing the answer on: login, token login, register, and answers the web
 * service gives its take-over listener. Profile, avatar and logout responses change local state
 * only on success, then notify listeners with a state code; profile fetches also notify
 * ProfileListeners first. Listener lists are copied before each notify, so callbacks may add or
 * remove listeners.
 */
package com.zenradex.core;

import com.android.volley.Response;
import com.zenradex.core.models.Profile;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ProfileResult;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's session (id, name, email, avatar flag, explicit logout) and cached profile.
 * State codes sent to Listener: 0 logged out, 1 logged in, 2 updated, 3 progress reset.
 */
public class UserManager {

    public interface Listener {
        void onStateChanged(UserManager userManager, int state);
    }

    /**
     * Gets the new Profile after each successful profile fetch, before the state 2 notice.
     */
    public interface ProfileListener {
        void onProfileUpdated(Profile profile);
    }

    /** Written by XAppManager when it finds sibling apps that answer its account query. */
    public static final String XAPP_AVAILABLE_KEY = "xapp_available";

    public static final int STATE_LOGGED_OUT = 0;
    public static final int STATE_LOGGED_IN = 1;
    public static final int STATE_UPDATED = 2;
    public static final int STATE_RESET = 3;
    private static final String PROFILE_FILE = "profile.json";

    private final WebService webService;
    private final StorageService storage;
    private final List<Listener> listeners = new ArrayList<>();
    private final List<ProfileListener> profileListeners = new ArrayList<>();
    /**
     * Null when signed out or never loaded; set from the cache file, a sign-in or a profile fetch,
     * and written back to the file by updated() and signIn.
     */
    private Profile profile;

    public UserManager(WebService webService, StorageService storage) {
        this.webService = webService;
        this.storage = storage;
        // Registers signIn(null), so an answer the web service passes to its take-over listener
        // updates the session as a login does, with no caller to hand it on to.
        webService.setTakeOverListener(signIn(null));
        String json = storage.readText(PROFILE_FILE);
        if (json != null) {
            // Only the profile is read here; the id, name and e-mail stay in preferences and are
            // read on each call.
            profile = WebService.getGson().fromJson(json, Profile.class);
        }
    }

    public boolean isAuthenticated() {
        // user_id defaults to 0, so a user who never signed in, or who logged out, is not
        // authenticated.
        return getId() > 0;
    }

    public int getId() {
        return storage.getInt("user_id", 0);
    }

    public String getName() {
        return storage.getString("user_name", null);
    }

    public String getEmail() {
        return storage.getString("user_email", null);
    }

    public boolean hasAvatar() {
        return storage.getBoolean("user_has_avatar", false);
    }

    /** True after an explicit logout, until the next sign-in. */
    public boolean isLoggedOut() {
        return storage.getBoolean("user_logged_out", false);
    }

    public boolean isXAppAvailable() {
        return storage.getBoolean(XAPP_AVAILABLE_KEY, false);
    }

    public Profile getProfile() {
        return profile;
    }

    /** Requests the user's profile and caches it, an update (state 2); listener may be null. */
    public void updateProfile(final Response.Listener<ProfileResult> listener) {
        // Asks for the stored user id, which is 0 when nobody is signed in.
        webService.request(ProfileResult.class, "Profile/GetProfile", ParamMap.create().add("id", getId()),
                new Response.Listener<ProfileResult>() {
                    @Override
                    public void onResponse(ProfileResult response) {
                        // A success without a profile changes nothing here, but the caller still
                        // gets the response.
                        if (response.isSuccessful() && response.getProfile() != null) {
                            profile = response.getProfile();
                            // Profile listeners hear first, then updated() writes the cache and
                            // sends state 2.
                            for (ProfileListener l : new ArrayList<>(profileListeners)) {
                                l.onProfileUpdated(profile);
                            }
                            updated();
                        }
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                });
    }

    /** Saves the user's e-mail, name and, unless null, password on the server, then here. */
    public void updateProfile(final String email, final String name, String password, final Response.Listener<ServiceResult> listener) {
        webService.request(ServiceResult.class, "Profile/UpdateProfile",
                ParamMap.create().add("email", email).add("name", name).add("password", password),
                new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                        // The password is not kept locally; only the e-mail and name are mirrored
                        // to preferences and the cached profile.
                        if (response.isSuccessful()) {
                            storage.setString("user_email", email);
                            storage.setString("user_name", name);
                            // profile may be null when none was loaded; the preference keys are
                            // updated either way.
                            if (profile != null) {
                                profile.setEmail(email);
                                profile.setName(name);
                            }
                            updated();
                        }
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                });
    }

    /** Sends a new avatar, an encoded image; the user has one from then on. */
    public void updateAvatar(byte[] image, final Response.Listener<ServiceResult> listener) {
        webService.request(ServiceResult.class, "Profile/UploadAvatar", ParamMap.create().add("image", image),
                new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                        if (response.isSuccessful()) {
                            storage.setBoolean("user_has_avatar", true);
                            if (profile != null) {
                                profile.setHasAvatar(true);
                            }
                            updated();
                        }
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                });
    }

    /** Ends the session on the server, then forgets the user here (state 0). */
    public void logout(final Response.Listener<AuthenticationResult> listener) {
        webService.request(AuthenticationResult.class, "Logout", null, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                // On failure nothing local changes, so the user stays signed in here.
                if (response.isSuccessful()) {
                    // Removing user_id makes getId return 0 and isAuthenticated false.
                    for (String key : new String[]{"user_id", "user_name", "user_email", "user_has_avatar"}) {
                        storage.remove(key);
                    }
                    // Marks the logout as explicit, so isLoggedOut tells it apart from a user who
                    // never signed in.
                    storage.setBoolean("user_logged_out", true);
                    profile = null;
                    storage.deleteFile(PROFILE_FILE);
                }
                // The caller gets the response before state 0 goes to the listeners.
                if (listener != null) {
                    listener.onResponse(response);
                }
                if (response.isSuccessful()) {
                    notifyState(STATE_LOGGED_OUT);
                }
            }
        });
    }

    private void updated() {
        // With no profile, only the notice is sent and nothing is written.
        if (profile != null) {
            storage.writeText(PROFILE_FILE, WebService.getGson().toJson(profile));
        }
        notifyUpdate();
    }

    public void login(String email, String password, Response.Listener<AuthenticationResult> listener) {
        webService.request(AuthenticationResult.class, "Login",
                ParamMap.create().add("email", email).add("password", password), signIn(listener));
    }

    /** Signs in with a token that a provider (service "facebook" or "google") gave for its account. */
    public void loginWithAccessToken(String service, String accessToken, String accessTokenExtra,
                                     Response.Listener<AuthenticationResult> listener) {
        webService.request(AuthenticationResult.class, "LoginWithAccessToken", ParamMap.create().add("service", service)
                .add("accessToken", accessToken).add("accessTokenExtra", accessTokenExtra), signIn(listener));
    }

    /** Makes an account and signs in to it; the server mails the link that activates it. */
    public void register(String name, String email, String password, Response.Listener<AuthenticationResult> listener) {
        webService.request(AuthenticationResult.class, "Register",
                ParamMap.create().add("name", name).add("email", email).add("password", password), signIn(listener));
    }

    /** Has the server mail a password reset link; fault 4 when no account has the e-mail. */
    public void resetPassword(String email, Response.Listener<ServiceResult> listener) {
        // No local state changes; the listener gets the answer as it is.
        webService.request(ServiceResult.class, "ResetPassword", ParamMap.create().add("email", email), listener);
    }

    /** Takes the user of a successful sign-in answer, then hands the answer on. */
    private Response.Listener<AuthenticationResult> signIn(final Response.Listener<AuthenticationResult> listener) {
        return new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                Profile user = response.getProfile();
                // A successful answer without a profile leaves the session as it was.
                if (response.isSuccessful() && user != null) {
                    storage.setInt("user_id", user.getId());
                    storage.setString("user_name", user.getName());
                    storage.setString("user_email", user.getEmail());
                    storage.setBoolean("user_has_avatar", user.hasAvatar());
                    // Clears the explicit-logout flag left by an earlier logout.
                    storage.setBoolean("user_logged_out", false);
                    profile = user;
                    // Written directly, because updated() would send state 2 instead of 1.
                    storage.writeText(PROFILE_FILE, WebService.getGson().toJson(profile));
                    // Listeners get state 1 after all keys and the file are stored, so they can
                    // read the new user at once.
                    notifyState(STATE_LOGGED_IN);
                }
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        };
    }

    public void notifyUpdate() {
        notifyState(STATE_UPDATED);
    }

    public void notifyReset() {
        notifyState(STATE_RESET);
    }

    private void notifyState(int state) {
        for (Listener l : new ArrayList<>(listeners)) {
            l.onStateChanged(this, state);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addListener(ProfileListener listener) {
        profileListeners.add(listener);
    }

    public void removeListener(ProfileListener listener) {
        profileListeners.remove(listener);
    }
}
