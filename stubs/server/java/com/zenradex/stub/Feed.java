package com.zenradex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What accounts do, as feed items (oldest first), and the votes on them. An item has a type, as
 * the app's FeedAdapter reads it, the account, a title and the objects it names (course, code,
 * post, comment, contest, achievement). A post or a code is named by its id and comes from
 * Discussion or Codes as it is now, with its own votes, which those areas keep. A feed holds the
 * viewer's own items and those of the accounts the viewer follows, or one profile's items.
 */
class Feed {
    private static final Map<Integer, String> TITLES = titles("1", "joined", "2", "unlocked an achievement",
            "3", "reached a new level", "5", "followed someone", "6", "liked an activity", "101", "started a course",
            "102", "completed a module", "103", "completed a course", "201", "asked a question",
            "202", "answered a question", "203", "commented on a lesson", "204", "replied to a comment",
            "205", "liked a post", "206", "liked a comment", "301", "shared a code", "302", "liked a code",
            "401", "started a challenge", "402", "completed a challenge");

    /** Pairs of an item type and its title, as a map. */
    static Map<Integer, String> titles(String... pairs) {
        Map<Integer, String> titles = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            titles.put(Integer.parseInt(pairs[i]), pairs[i + 1]);
        return titles;
    }

    private final ApiServer server;
    private final List<JsonObject> items = new ArrayList<>();
    // Key of a voted thing ("comment:1" or "feed:7") -> voter id -> vote.
    private final Map<String, Map<Integer, Integer>> votes = new HashMap<>();

    Feed(ApiServer server) {
        this.server = server;
        server.actions.put("Profile/GetFeed", this::getFeed);
        server.actions.put("Profile/VoteFeed", call -> vote(call, "feed"));
        server.actions.put("Discussion/VoteLessonComment", call -> vote(call, "comment"));
        // The seeded items happened an hour apart, up to now.
        JsonArray seed = server.seed.getAsJsonArray("feed");
        long hour = 3600000, date = System.currentTimeMillis() - seed.size() * hour;
        for (JsonElement e : seed) {
            JsonObject extras = e.getAsJsonObject().deepCopy();
            ApiServer.Account user = server.accounts.get(extras.remove("user").getAsInt());
            int type = extras.remove("type").getAsInt();
            if (extras.has("course"))
                extras.add("course", course(extras.get("course").getAsInt()));
            if (extras.has("achievement"))
                extras.add("achievement", server.achievements.get(extras.get("achievement").getAsInt()));
            add(user, type, extras).addProperty("date", date += hour);
        }
    }

    /** Records what an account did, now; extras: the objects the item names (a post or a code: kept by its id), and a title if not the type's. */
    JsonObject add(ApiServer.Account user, int type, JsonObject extras) {
        JsonObject item = extras.deepCopy();
        for (String kind : new String[]{"post", "code"})
            if (item.has(kind) && item.get(kind).isJsonObject())
                item.add(kind, item.getAsJsonObject(kind).get("id"));
        item.addProperty("id", items.size() + 1);
        item.addProperty("type", type);
        item.addProperty("userId", user.id);
        if (!item.has("title"))
            item.addProperty("title", TITLES.get(type));
        item.addProperty("date", System.currentTimeMillis());
        items.add(item);
        return item;
    }

    /** An account as the app's User: id, name, hasAvatar, level. */
    JsonObject user(ApiServer.Account account) {
        JsonObject json = new JsonObject();
        json.addProperty("id", account.id);
        json.addProperty("name", account.name);
        json.addProperty("hasAvatar", server.avatars.containsKey(account.id));
        json.addProperty("level", account.level);
        return json;
    }

    /** A course as the app's CourseInfo. */
    JsonObject course(int id) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"id", "name", "shortName", "languageName"})
            json.add(key, server.courses.get(id).get(key));
        return json;
    }

    /** What a vote on an item without a post or code is about: its comment, or the item itself. */
    private static String voteKey(JsonObject item) {
        int type = item.get("type").getAsInt();
        return type == 203 || type == 204 ? "comment:" + item.getAsJsonObject("comment").get("id") : "feed:" + item.get("id");
    }

    /**
     * The item as the viewer gets it: its user, its post or code as it is now, and their votes
     * (else the item's); null when its code is no longer public.
     */
    private JsonObject wire(JsonObject item, ApiServer.Account viewer) throws ApiServer.Fault {
        JsonObject json = item.deepCopy();
        json.add("user", user(server.accounts.get(json.remove("userId").getAsInt())));
        JsonObject voted = json.has("post") ? server.discussion.post(json.get("post").getAsInt(), viewer)
                : json.has("code") ? server.codes.code(json.get("code").getAsInt(), viewer) : null;
        if (voted != null)
            json.add(json.has("post") ? "post" : "code", voted);
        else if (json.has("code"))
            return null;
        else {
            Map<Integer, Integer> itemVotes = votes.getOrDefault(voteKey(item), Collections.emptyMap());
            voted = new JsonObject();
            voted.addProperty("vote", itemVotes.getOrDefault(viewer.id, 0));
            voted.addProperty("votes", itemVotes.values().stream().mapToInt(Integer::intValue).sum());
        }
        json.add("vote", voted.get("vote"));
        json.add("votes", voted.get("votes"));
        return json;
    }

    /**
     * Params profileId (none: the viewer's feed), count, and fromId (older items) or toId (newer
     * items; the oldest of them, so that later polls fill in above). feed: newest first.
     */
    private Object getFeed(ApiServer.Call call) throws ApiServer.Fault {
        ApiServer.Account viewer = call.viewer();
        int profileId = call.integer("profileId"), fromId = call.integer("fromId"), toId = call.integer("toId");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : items) {
            int id = item.get("id").getAsInt(), user = item.get("userId").getAsInt();
            boolean shown = profileId > 0 ? user == profileId : user == viewer.id || viewer.following.contains(user);
            JsonObject json = shown && (fromId == 0 || id < fromId) && id > toId ? wire(item, viewer) : null;
            if (json != null)
                list.add(json);
        }
        if (toId == 0)
            Collections.reverse(list);
        list = new ArrayList<>(list.subList(0, Math.min(call.integer("count"), list.size())));
        if (toId > 0)
            Collections.reverse(list);
        JsonArray feed = new JsonArray();
        list.forEach(feed::add);
        return ApiServer.result("feed", feed);
    }

    /** An up vote, new, on another's item, post, comment or code: a feed item of the voter's, and tells the author. */
    void voted(ApiServer.Account voter, ApiServer.Account author, Integer before, int vote, int type, JsonObject extras) {
        if (vote == 1 && !Integer.valueOf(1).equals(before) && author != voter) {
            add(voter, type, extras);
            server.notifications.add(author, voter, type, extras);
        }
    }

    /** Params id (of the feed item or the comment) and vote (-1, 0 or 1). */
    private Object vote(ApiServer.Call call, String kind) throws ApiServer.Fault {
        ApiServer.Account voter = call.session.user;
        int vote = call.integer("vote");
        String key = kind + ":" + call.integer("id");
        JsonObject item = null;
        for (JsonObject each : items)
            if (voteKey(each).equals(key)) item = each;
        if (voter == null || item == null || Math.abs(vote) > 1)
            throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        Integer before = votes.computeIfAbsent(key, k -> new HashMap<>()).put(voter.id, vote);
        JsonObject extras = new JsonObject();
        if (item.has(kind))
            extras.add(kind, item.get(kind));
        voted(voter, server.accounts.get(item.get("userId").getAsInt()), before, vote, kind.equals("comment") ? 206 : 6, extras);
        return new JsonObject();
    }
}
