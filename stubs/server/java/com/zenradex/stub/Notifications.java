package com.zenradex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Each account's notifications, newest first, with their seen and clicked flags. */
class Notifications {
    private static final Map<Integer, String> TITLES = Feed.titles("2", "unlocked an achievement",
            "5", "started following you", "6", "liked your activity", "201", "asked a question",
            "202", "answered your question", "205", "liked your post", "206", "liked your comment",
            "302", "liked your code", "401", "challenged you", "402", "completed a challenge with you");

    private final ApiServer server;
    private final Map<Integer, List<JsonObject>> byAccount = new HashMap<>();
    private int lastId;

    Notifications(ApiServer server) {
        this.server = server;
        server.actions.put("Profile/GetNotificationCount", this::getCount);
        server.actions.put("Profile/GetNotifications", this::getNotifications);
        server.actions.put("Profile/MarkNotificationsSeen", this::markSeen);
        server.actions.put("Profile/MarkNotificationsClicked", this::markClicked);
        for (JsonElement e : server.seed.getAsJsonArray("notifications")) {
            JsonObject seed = e.getAsJsonObject();
            add(server.accounts.get(seed.get("to").getAsInt()), server.accounts.get(seed.get("from").getAsInt()),
                    seed.get("type").getAsInt(), new JsonObject());
        }
    }

    private List<JsonObject> of(ApiServer.Account account) {
        return byAccount.computeIfAbsent(account.id, id -> new ArrayList<>());
    }

    /**
     * Tells an account what another did to it; the type as the app's NotificationsFragment reads
     * it, extras: the objects it names (achievement, post, code, contest).
     */
    void add(ApiServer.Account to, ApiServer.Account actor, int type, JsonObject extras) {
        JsonObject item = extras.deepCopy();
        item.addProperty("id", ++lastId);
        item.addProperty("type", type);
        item.addProperty("title", TITLES.get(type));
        item.addProperty("userId", to.id);
        item.addProperty("actionUserId", actor.id);
        item.addProperty("seen", false);
        item.addProperty("clicked", false);
        of(to).add(0, item);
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

    /** Params count and fromId (none: from the newest): notifications, the next ones older than fromId. */
    private Object getNotifications(ApiServer.Call call) {
        int fromId = call.integer("fromId");
        JsonArray list = new JsonArray();
        for (JsonObject item : of(call.viewer())) {
            if ((fromId > 0 && item.get("id").getAsInt() >= fromId) || list.size() >= call.integer("count"))
                continue;
            JsonObject json = item.deepCopy();
            json.add("user", server.feed.user(server.accounts.get(json.remove("userId").getAsInt())));
            json.add("actionUser", server.feed.user(server.accounts.get(json.remove("actionUserId").getAsInt())));
            list.add(json);
        }
        return ApiServer.result("notifications", list);
    }

    /** Param fromId: that notification and all older ones are seen. */
    private Object markSeen(ApiServer.Call call) {
        for (JsonObject item : of(call.viewer()))
            if (item.get("id").getAsInt() <= call.integer("fromId"))
                item.addProperty("seen", true);
        return new JsonObject();
    }

    /** Param id: that notification is clicked; none: all of them. */
    private Object markClicked(ApiServer.Call call) {
        for (JsonObject item : of(call.viewer()))
            if (call.integer("id") == 0 || item.get("id").getAsInt() == call.integer("id"))
                item.addProperty("clicked", true);
        return new JsonObject();
    }
}
