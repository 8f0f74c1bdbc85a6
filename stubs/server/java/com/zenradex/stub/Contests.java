package com.zenradex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Challenges: a player challenges an opponent in a course; the contest is under way until it is
 * over with both scores. Starting and ending one is a feed item of the player's and a
 * notification to the opponent.
 */
class Contests {
    static class Contest {
        int id, courseId, playerScore, opponentScore;
        ApiServer.Account player, opponent;
        boolean finished;
    }

    private final ApiServer server;
    private final List<Contest> contests = new ArrayList<>();

    Contests(ApiServer server) {
        this.server = server;
        server.actions.put("Challenge/GetContests", this::getContests);
        server.actions.put("Challenge/GetContest", this::getContest);
        server.actions.put("Challenge/CreateContest", this::create);
        server.actions.put("Challenge/GetContestStats", this::getStats);
        for (JsonElement e : server.seed.getAsJsonArray("contests")) {
            JsonObject seed = e.getAsJsonObject();
            Contest contest = start(server.accounts.get(seed.get("player").getAsInt()),
                    server.accounts.get(seed.get("opponent").getAsInt()), seed.get("course").getAsInt());
            if (seed.has("scores"))
                finish(contest, seed.getAsJsonArray("scores").get(0).getAsInt(), seed.getAsJsonArray("scores").get(1).getAsInt());
        }
    }

    Contest start(ApiServer.Account player, ApiServer.Account opponent, int courseId) {
        Contest contest = new Contest();
        contest.id = contests.size() + 1;
        contest.player = player;
        contest.opponent = opponent;
        contest.courseId = courseId;
        contests.add(contest);
        tell(contest, 401);
        return contest;
    }

    void finish(Contest contest, int playerScore, int opponentScore) {
        contest.playerScore = playerScore;
        contest.opponentScore = opponentScore;
        contest.finished = true;
        tell(contest, 402);
    }

    private void tell(Contest contest, int type) {
        JsonObject extras = new JsonObject();
        extras.add("contest", json(contest));
        extras.add("course", server.feed.course(contest.courseId));
        server.feed.add(contest.player, type, extras);
        extras.remove("course");
        server.notifications.add(contest.opponent, contest.player, type, extras);
    }

    /** A contest as the app's Contest: id, courseId, finished, player and opponent with their scores. */
    private JsonObject json(Contest contest) {
        JsonObject json = new JsonObject();
        json.addProperty("id", contest.id);
        json.addProperty("courseId", contest.courseId);
        json.addProperty("finished", contest.finished);
        json.add("player", server.feed.user(contest.player));
        json.getAsJsonObject("player").addProperty("score", contest.playerScore);
        json.add("opponent", server.feed.user(contest.opponent));
        json.getAsJsonObject("opponent").addProperty("score", contest.opponentScore);
        return json;
    }

    /** contests: the viewer's, as player or opponent, newest first. */
    private Object getContests(ApiServer.Call call) {
        JsonArray list = new JsonArray();
        for (int i = contests.size() - 1; i >= 0; i--) {
            Contest contest = contests.get(i);
            if (contest.player == call.viewer() || contest.opponent == call.viewer())
                list.add(json(contest));
        }
        return ApiServer.result("contests", list);
    }

    /** Param id: contest. */
    private Object getContest(ApiServer.Call call) throws ApiServer.Fault {
        int id = call.integer("id");
        if (id < 1 || id > contests.size())
            throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        return ApiServer.result("contest", json(contests.get(id - 1)));
    }

    /** Params opponentId, courseId: the signed-in viewer challenges that account; contest. */
    private Object create(ApiServer.Call call) throws ApiServer.Fault {
        ApiServer.Account opponent = server.accounts.get(call.integer("opponentId"));
        if (call.session.user == null || opponent == null || opponent == call.session.user
                || !server.courses.containsKey(call.integer("courseId")))
            throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        return ApiServer.result("contest", json(start(call.session.user, opponent, call.integer("courseId"))));
    }

    /** Params userId, courseId: stats, that account's totalWins and totalLoses in the course's finished contests. */
    private Object getStats(ApiServer.Call call) {
        int wins = 0, loses = 0;
        for (Contest contest : contests) {
            if (!contest.finished || contest.courseId != call.integer("courseId"))
                continue;
            int mine, theirs;
            if (contest.player.id == call.integer("userId")) {
                mine = contest.playerScore;
                theirs = contest.opponentScore;
            } else if (contest.opponent.id == call.integer("userId")) {
                mine = contest.opponentScore;
                theirs = contest.playerScore;
            } else continue;
            if (mine > theirs) wins++;
            if (mine < theirs) loses++;
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("totalWins", wins);
        stats.addProperty("totalLoses", loses);
        return ApiServer.result("stats", stats);
    }
}
