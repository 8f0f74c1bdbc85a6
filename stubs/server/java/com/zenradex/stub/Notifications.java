package com.zenradex.stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Each account's notifications, newest first, with their seen and clicked flags. */
class Notifications {
    private final Map<Integer, List<JsonObject>> byAccount = new HashMap<>();

    Notifications(ApiServer server) {
        server.actions.put("Profile/GetNotificationCount", this::getCount);
    }

    private List<JsonObject> of(ApiServer.Account account) {
        return byAccount.computeIfAbsent(account.id, id -> new ArrayList<>());
    }

    /** count: the viewer's unseen notifications. */
    private Object getCount(ApiServer.Call call) {
        int count = 0;
        for (JsonObject item : of(call.viewer()))
            if (!item.get("seen").getAsBoolean()) count++;
        JsonObject json = new JsonObject();
        json.addProperty("count", count);
        return json;
    }
}
