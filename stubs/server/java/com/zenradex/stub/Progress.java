package com.zenradex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What each account learns: the lessons it completed, its XP (lessonXp a new lesson, plus the
 * points of each achievement unlocked), its level from the XP thresholds, the achievements (the
 * badges of its profile) its lessons unlock; the courses it takes, and the certificate of a
 * finished one. A signed-in learner's course started, module and course completed, level reached
 * and achievement unlocked are feed items of its own; an achievement also notifies it.
 */
class Progress {
    static class Learner {
        List<Integer> lessons = new ArrayList<>();
        List<Integer> achievements = new ArrayList<>();
        int xp;
    }

    private final ApiServer server;
    private final Map<ApiServer.Account, Learner> learners = new HashMap<>();
    // levels[l - 1] is the XP where level l starts.
    private final int[] levels;
    private final int lessonXp;
    // "lesson", "module", "course": the achievement unlocked by the first completed one of each.
    private final JsonObject unlocks;

    Progress(ApiServer server) {
        this.server = server;
        JsonObject seed = server.seed.getAsJsonObject("progress");
        levels = ApiServer.gson.fromJson(seed.get("levels"), int[].class);
        lessonXp = seed.get("lessonXp").getAsInt();
        unlocks = seed.getAsJsonObject("unlocks");
        for (JsonElement e : seed.getAsJsonArray("learners"))
            learners.put(server.accounts.get(e.getAsJsonObject().get("id").getAsInt()), ApiServer.gson.fromJson(e, Learner.class));
        server.actions.put("GetProgress", this::getProgress);
        server.actions.put("PushProgress", this::push);
        server.actions.put("ResetProgress", this::reset);
        server.actions.put("Profile/ToggleCourse", this::toggleCourse);
        server.actions.put("DownloadCertificate", this::certificate);
    }

    private Learner of(ApiServer.Account account) {
        return learners.computeIfAbsent(account, a -> new Learner());
    }

    /** The account's achievements, as the seed lists achievements. */
    JsonArray achievements(ApiServer.Account account) {
        JsonArray list = new JsonArray();
        for (int id : of(account).achievements)
            list.add(server.achievements.get(id).deepCopy());
        return list;
    }

    /** A feed item of the signed-in learner's, with the object it names (or its title). */
    private void record(ApiServer.Call call, int type, String key, JsonElement value) {
        if (call.session.user == null)
            return;
        JsonObject extras = ApiServer.result(key, value);
        server.feed.add(call.session.user, type, extras);
        if (type == 2)
            server.notifications.add(call.session.user, call.session.user, type, extras);
    }

    private int level(int xp) {
        int level = 0;
        while (level < levels.length && levels[level] <= xp) level++;
        return level;
    }

    private JsonObject course(ApiServer.Call call) throws ApiServer.Fault {
        JsonObject course = server.courses.get(call.integer("courseId"));
        if (course == null) throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        return course;
    }

    private static List<Integer> lessons(JsonObject course) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement module : course.getAsJsonArray("modules"))
            ids.addAll(lessonsOfModule(module.getAsJsonObject()));
        return ids;
    }

    private static List<Integer> lessonsOfModule(JsonObject module) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement lesson : module.getAsJsonArray("lessons"))
            ids.add(lesson.getAsJsonObject().get("id").getAsInt());
        return ids;
    }

    /** The share of the course's lessons the learner completed, 0 to 1. */
    private static float share(Learner learner, JsonObject course) {
        List<Integer> ids = lessons(course);
        int done = 0;
        for (int id : ids)
            if (learner.lessons.contains(id)) done++;
        return ids.isEmpty() ? 0 : done / (float) ids.size();
    }

    /** Param courseId: lessons (the viewer's completed ones in it), xp, level, levels. */
    private Object getProgress(ApiServer.Call call) throws ApiServer.Fault {
        Learner learner = of(call.viewer());
        List<Integer> done = new ArrayList<>(lessons(course(call)));
        done.retainAll(learner.lessons);
        JsonObject json = ApiServer.result("lessons", ApiServer.gson.toJsonTree(done));
        json.addProperty("xp", learner.xp);
        json.addProperty("level", level(learner.xp));
        json.add("levels", ApiServer.gson.toJsonTree(levels));
        return json;
    }

    /**
     * Param lessons: ids the viewer completed. Answers xp, level and the achievements this push
     * unlocked; the courses of the new lessons get their progress.
     */
    private Object push(ApiServer.Call call) {
        ApiServer.Account account = call.viewer();
        Learner learner = of(account);
        boolean module = false, course = false;
        for (JsonElement e : call.params.getAsJsonArray("lessons")) {
            int id = e.getAsInt();
            for (JsonObject c : server.courses.values()) {
                for (JsonElement m : c.getAsJsonArray("modules")) {
                    List<Integer> ids = lessonsOfModule(m.getAsJsonObject());
                    if (!ids.contains(id) || learner.lessons.contains(id)) continue;
                    learner.lessons.add(id);
                    learner.xp += lessonXp;
                    if (learner.lessons.containsAll(ids)) {
                        module = true;
                        record(call, 102, "course", server.feed.course(c.get("id").getAsInt()));
                    }
                    if (learner.lessons.containsAll(lessons(c))) {
                        course = true;
                        record(call, 103, "course", server.feed.course(c.get("id").getAsInt()));
                    }
                    ApiServer.Skill skill = ApiServer.skill(account, c.get("id").getAsInt());
                    if (skill == null) {
                        skill = new ApiServer.Skill();
                        skill.id = c.get("id").getAsInt();
                        account.skills.add(skill);
                    }
                    skill.progress = share(learner, c);
                }
            }
        }
        JsonArray unlocked = new JsonArray();
        boolean[] reached = {!learner.lessons.isEmpty(), module, course};
        String[] kinds = {"lesson", "module", "course"};
        for (int i = 0; i < kinds.length; i++) {
            int id = unlocks.get(kinds[i]).getAsInt();
            if (reached[i] && !learner.achievements.contains(id)) {
                learner.achievements.add(id);
                JsonObject achievement = server.achievements.get(id);
                learner.xp += achievement.get("points").getAsInt();
                unlocked.add(achievement);
                record(call, 2, "achievement", achievement);
            }
        }
        int before = account.level;
        account.level = level(learner.xp);
        if (account.level > before)
            record(call, 3, "title", ApiServer.gson.toJsonTree("reached level " + account.level));
        JsonObject json = ApiServer.result("achievements", unlocked);
        json.addProperty("xp", learner.xp);
        json.addProperty("level", account.level);
        return json;
    }

    /** Param courseId: the viewer's lessons in it are forgotten; XP and achievements stay. */
    private Object reset(ApiServer.Call call) throws ApiServer.Fault {
        JsonObject course = course(call);
        of(call.viewer()).lessons.removeAll(lessons(course));
        ApiServer.Skill skill = ApiServer.skill(call.viewer(), course.get("id").getAsInt());
        if (skill != null) skill.progress = 0;
        return new JsonObject();
    }

    /** Params courseId, enable: the viewer takes the course (with the progress its lessons make) or drops it. */
    private Object toggleCourse(ApiServer.Call call) throws ApiServer.Fault {
        JsonObject course = course(call);
        ApiServer.Account account = call.viewer();
        ApiServer.Skill skill = ApiServer.skill(account, course.get("id").getAsInt());
        account.skills.remove(skill);
        if (call.params.get("enable").getAsBoolean()) {
            if (skill == null)
                record(call, 101, "course", server.feed.course(course.get("id").getAsInt()));
            skill = new ApiServer.Skill();
            skill.id = course.get("id").getAsInt();
            skill.progress = share(of(account), course);
            account.skills.add(skill);
        }
        return new JsonObject();
    }

    /** Param courseId: a PNG certificate with the viewer's name and the course, once every lesson is done. */
    private Object certificate(ApiServer.Call call) throws ApiServer.Fault {
        JsonObject course = course(call);
        ApiServer.Account account = call.viewer();
        if (share(of(account), course) < 1) throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        BufferedImage image = new BufferedImage(800, 560, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 800, 560);
        g.setColor(new Color(0x3F51B5));
        g.setStroke(new BasicStroke(12));
        g.drawRect(24, 24, 752, 512);
        String[] lines = {"Certificate of Completion", account.name == null ? "" : account.name, "has completed", course.get("name").getAsString()};
        int[] sizes = {40, 36, 22, 32};
        for (int i = 0; i < lines.length; i++) {
            g.setFont(new Font(Font.SERIF, i % 2 == 1 ? Font.BOLD : Font.PLAIN, sizes[i]));
            g.drawString(lines[i], (800 - g.getFontMetrics().stringWidth(lines[i])) / 2, 150 + i * 90);
        }
        g.dispose();
        return ApiServer.png(image);
    }
}
