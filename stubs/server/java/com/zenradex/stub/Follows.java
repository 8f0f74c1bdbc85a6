package com.zenradex.stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Who follows whom: suggestions of people to follow, follow (the follower's feed item, and tells the followed) and unfollow. */
class Follows {
    private final ApiServer server;

    Follows(ApiServer server) {
        this.server = server;
        server.actions.put("Profile/GetFollowSuggestions", this::getSuggestions);
        server.actions.put("Profile/Follow", call -> follow(call, true));
        server.actions.put("Profile/Unfollow", call -> follow(call, false));
    }

    int followers(ApiServer.Account account) {
        int count = 0;
        for (ApiServer.Account other : server.accounts.values())
            if (other.following.contains(account.id)) count++;
        return count;
    }

    /** users: the accounts the viewer does not follow yet, the most followed first. */
    private Object getSuggestions(ApiServer.Call call) {
        ApiServer.Account viewer = call.viewer();
        List<ApiServer.Account> list = new ArrayList<>();
        for (ApiServer.Account account : server.accounts.values())
            if (account != viewer && !viewer.following.contains(account.id)) list.add(account);
        list.sort((a, b) -> followers(b) - followers(a));
        return server.list(list, viewer);
    }

    /** Param id: the signed-in viewer follows that account, or no longer does. */
    private Object follow(ApiServer.Call call, boolean follow) throws ApiServer.Fault {
        ApiServer.Account target = server.accounts.get(call.integer("id"));
        if (call.session.user == null || target == null || target == call.session.user)
            throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        List<Integer> following = call.session.user.following;
        boolean was = following.remove((Integer) target.id);
        if (follow) following.add(target.id);
        if (follow && !was) {
            server.feed.add(call.session.user, 5, ApiServer.result("title", ApiServer.gson.toJsonTree("started following " + target.name)));
            server.notifications.add(target, call.session.user, 5, new JsonObject());
        }
        return new JsonObject();
    }
}
