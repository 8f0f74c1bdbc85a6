package com.zenradex.stub;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Profiles beyond sessions: followers and following lists, user search, the signed-in user's
 * name, e-mail and avatar, log out.
 */
class Profiles {
    private final ApiServer server;

    Profiles(ApiServer server) {
        this.server = server;
        server.actions.put("Profile/GetFollowers", call -> users(call, true));
        server.actions.put("Profile/GetFollowing", call -> users(call, false));
        server.actions.put("Profile/SearchUsers", this::search);
        server.actions.put("Profile/UpdateProfile", this::update);
        server.actions.put("Profile/UploadAvatar", this::uploadAvatar);
        server.actions.put("Logout", this::logout);
    }

    /** Param id: users, the accounts that follow it (followers) or that it follows. */
    private Object users(ApiServer.Call call, boolean followers) throws ApiServer.Fault {
        ApiServer.Account account = server.accounts.get(call.integer("id"));
        if (account == null) throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        List<ApiServer.Account> list = new ArrayList<>();
        for (ApiServer.Account other : server.accounts.values())
            if (followers ? other.following.contains(account.id) : account.following.contains(other.id))
                list.add(other);
        return server.list(list, call.viewer());
    }

    /** Param query: users, the accounts whose name contains it, ignoring case. */
    private Object search(ApiServer.Call call) {
        String query = String.valueOf(call.string("query")).trim().toLowerCase(Locale.ROOT);
        List<ApiServer.Account> list = new ArrayList<>();
        for (ApiServer.Account account : server.accounts.values())
            if (!query.isEmpty() && account.name.toLowerCase(Locale.ROOT).contains(query))
                list.add(account);
        return server.list(list, call.viewer());
    }

    /** Params email, name, password (none: unchanged) of the signed-in user, checked as at sign-up. */
    private Object update(ApiServer.Call call) throws ApiServer.Fault {
        ApiServer.Account user = signedIn(call);
        String email = String.valueOf(call.string("email")).trim();
        String name = String.valueOf(call.string("name")).trim();
        String password = call.string("password");
        int faults = server.registration.check(name, email, password, user);
        if (faults != 0) throw new ApiServer.Fault(ApiServer.OPERATION, faults);
        user.email = email;
        user.name = name;
        if (password != null) user.password = password;
        return new JsonObject();
    }

    /** Param image: a picture (base64), the signed-in user's avatar from now on. */
    private Object uploadAvatar(ApiServer.Call call) throws ApiServer.Fault {
        ApiServer.Account user = signedIn(call);
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(String.valueOf(call.string("image")));
            if (ImageIO.read(new ByteArrayInputStream(image)) == null) image = null;
        } catch (IllegalArgumentException | IOException e) {
            image = null;
        }
        if (image == null) throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        server.avatars.put(user.id, image);
        return new JsonObject();
    }

    /** Ends the session; answers a new anonymous one. */
    private Object logout(ApiServer.Call call) {
        server.sessions.remove(call.session.id);
        return server.openSession(null, null);
    }

    private static ApiServer.Account signedIn(ApiServer.Call call) throws ApiServer.Fault {
        if (call.session.user == null) throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        return call.session.user;
    }
}
