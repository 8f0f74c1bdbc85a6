/*
 * Serves the app's API from in-memory maps filled from the seed JSON. exchange maps a request path
 * to an Action in the actions map and checks the X-Session header. It then writes back either a
 * JSON object or PNG bytes. Handlers signal errors by throwing Fault, which error() turns into a
 * failed answer. Each area class gets this server in its constructor and may read seed, register
 * actions and share the maps. The constructor's order matters: area fields are assigned one by
 * one, so while an earlier area is being built, the fields of later areas are still null.
 */
package com.zenradex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's web API on this machine's loopback. Its state lives in memory, seeded
 * from stubs/server/seed.json, and every answer is computed from it. It speaks the wire of the
 * app's WebService: POST /{action} with the params as a JSON object and the session in the
 * X-Session header; the answer is {"successful":bool, "error":{"code":int,"faults":int}, fields...}
 * or the bytes of a PNG. Dates travel as epoch milliseconds. One handler per action, all in the
 * map the constructor fills; each area of the API beyond sessions, courses and images is a class
 * of its own in this package, made by the constructor with this server, whose state it shares.
 * Requests are served one at a time, so the state needs no locks.
 */
public class ApiServer {
    // Error codes and fault bits, as com.zenradex.core.web.ServiceError reads them.
    static final int OPERATION = 1, SESSION = 2, AUTHENTICATION = 3, SERVER = 4;
    /**
     * Powers of two, so fault bits could be combined; the handlers here raise one at a time.
     */
    static final int FAULT_CREDENTIALS = 1, FAULT_NOT_ACTIVATED = 2;

    /**
     * exchange sends a byte[] as a PNG and casts any other result to JsonObject.
     */
    interface Action {
        /** A JsonObject of result fields, or byte[] for an image. */
        Object handle(Call call) throws Fault;
    }

    /**
     * Checked, so handlers must declare it; exchange turns it into a failed answer with HTTP
     * status 200, unless the path itself was unknown (404).
     */
    static class Fault extends Exception {
        final int code, faults;

        Fault(int code, int faults) {
            this.code = code;
            this.faults = faults;
        }
    }

    /**
     * id is a course id; progress is sent to the app as it stands.
     */
    static class Skill {
        int id;
        float progress;
    }

    /**
     * Gson builds accounts from the seed through the no-arg constructor, so an account with no
     * skills or following in the seed keeps the empty lists.
     */
    static class Account {
        int id;
        String name, email, password;
        boolean activated;
        int level;
        List<Skill> skills = new ArrayList<>();
        List<Integer> following = new ArrayList<>();
    }

    static class Session {
        /**
         * A random UUID, used both as the X-Session value and as the key in sessions.
         */
        final String id = UUID.randomUUID().toString();
        // Null for an anonymous session, which has a guest account (id 0) of its own instead.
        Account user;
        /**
         * Every session has its own guest, so a guest's follows and skills never carry over to
         * another anonymous session.
         */
        final Account guest = new Account();
    }

    /** One request: its params and, but for Authenticate, its session. */
    static class Call {
        final JsonObject params;
        final Session session;

        Call(JsonObject params, Session session) {
            this.params = params;
            this.session = session;
        }

        /**
         * An absent or null param reads as 0, so 0 means "none" throughout; a non-numeric string
         * throws and ends as a 500 answer.
         */
        int integer(String name) {
            JsonElement e = params.get(name);
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        }

        String string(String name) {
            JsonElement e = params.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        /**
         * Never null when the call has a session; Authenticate's call has none, so it must not ask
         * for a viewer.
         */
        Account viewer() {
            return session.user != null ? session.user : session.guest;
        }
    }

    static final Gson gson = new Gson();
    final HttpServer http;
    final Map<String, Action> actions = new HashMap<>();
    /**
     * Client id to its secret, read by authenticate.
     */
    final Map<String, String> clients = new HashMap<>();
    /**
     * Linked maps keep the seed's order, which lists such as GetCourses follow.
     */
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, JsonObject> courses = new LinkedHashMap<>();
    final Map<Integer, JsonObject> achievements = new LinkedHashMap<>();
    /**
     * Nothing here removes a session; every Authenticate and Login adds one.
     */
    final Map<String, Session> sessions = new HashMap<>();
    // Login token -> account id; a token reopens a session for its account.
    final Map<String, Integer> tokens = new HashMap<>();
    // Uploaded avatars; an account without one gets a placeholder.
    final Map<Integer, byte[]> avatars = new HashMap<>();
    final Follows follows;
    final Notifications notifications;
    final Feed feed;
    final Discussion discussion;
    final Progress progress;
    final Codes codes;
    public final Registration registration;
    public final Devices devices;
    // The seed, for the areas to read their own data from.
    final JsonObject seed;

    /**
     * Each seed array read here must exist, or getAsJsonArray gives null and the constructor
     * throws.
     */
    private ApiServer(JsonObject seed, int port) throws IOException {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("clients"))
            clients.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().get("secret").getAsString());
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            Account account = gson.fromJson(e, Account.class);
            accounts.put(account.id, account);
        }
        for (JsonElement e : seed.getAsJsonArray("courses"))
            courses.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("achievements"))
            achievements.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());

        // The core actions; each area registers its own in its constructor, as Codes does.
        actions.put("Authenticate", this::authenticate);
        actions.put("Login", this::login);
        actions.put("GetCourses", this::getCourses);
        actions.put("GetCourse", this::getCourse);
        actions.put("Profile/GetProfile", this::getProfile);
        actions.put("GetAvatar", this::getAvatar);
        actions.put("GetCourseIcon", this::getCourseIcon);
        actions.put("GetAchievementIcon", this::getAchievementIcon);
        notifications = new Notifications(this);
        follows = new Follows(this);
        feed = new Feed(this);
        // No field keeps Contests or Profiles, so nothing else here can call them directly.
        new Contests(this);
        discussion = new Discussion(this);
        new Profiles(this);
        progress = new Progress(this);
        codes = new Codes(this);
        devices = new Devices(this);

        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context catches every path; the action name is the path without its leading slash,
        // e.g. "/Profile/GetProfile" → "Profile/GetProfile".
        http.createContext("/", this::exchange);
        // Built after the HTTP server exists and before it starts.
        registration = new Registration(this);
        http.start();
    }

    /** Binds a free port on the loopback; data from the file named by stub.seed, else stubs/server/seed.json. */
    public static ApiServer start() throws IOException {
        return start(0);
    }

    static ApiServer start(int port) throws IOException {
        // The path is relative to the working directory; a missing file fails with IOException
        // before any port is bound.
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("stub.seed", "stubs/server/seed.json")))) {
            return new ApiServer(JsonParser.parseReader(reader).getAsJsonObject(), port);
        }
    }

    public String getUrl() {
        String host = http.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Runs until killed: [port], 0 or none for a free one; prints the URL. */
    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
    }

    private void exchange(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String name = exchange.getRequestURI().getPath().substring(1);
            Action action = actions.get(name);
            // An unknown action or a method other than POST gets 404, with a SERVER fault as its
            // body.
            if (action == null || !"POST".equals(exchange.getRequestMethod())) {
                status = 404;
                throw new Fault(SERVER, 0);
            }
            // Malformed JSON throws a RuntimeException, which is answered with 500.
            JsonElement body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A missing header gives null, which no session has as its key, so the call gets a
            // SESSION fault.
            Session session = sessions.get(exchange.getRequestHeaders().getFirst("X-Session"));
            if (session == null && !name.equals("Authenticate"))
                throw new Fault(SESSION, 0);
            // A body that is not a JSON object, such as an array, is treated as empty params.
            answer = action.handle(new Call(body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(), session));
        } catch (Fault fault) {
            answer = error(fault);
        } catch (RuntimeException e) {
            status = 500;
            answer = error(new Fault(SERVER, 0));
        }
        byte[] bytes;
        if (answer instanceof byte[]) {
            bytes = (byte[]) answer;
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            JsonObject json = (JsonObject) answer;
            // Handlers only add their fields; success is implied unless a handler set the flag
            // itself.
            if (!json.has("successful"))
                json.addProperty("successful", true);
            bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        // The exact length is sent, so the stream is closed after this one write.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(Fault fault) {
        JsonObject error = new JsonObject();
        error.addProperty("code", fault.code);
        error.addProperty("faults", fault.faults);
        JsonObject json = new JsonObject();
        json.addProperty("successful", false);
        json.add("error", error);
        return json;
    }

    static JsonObject result(String name, JsonElement value) {
        JsonObject json = new JsonObject();
        json.add(name, value);
        return json;
    }

    // ---- sessions

    /**
     * Params clientId, clientSecret, language (the seed has content in one language only), and
     * token (a stored login) or sessionId (another app's session).
     */
    private Object authenticate(Call call) throws Fault {
        // An unknown client id gives no secret, and is treated like a wrong secret.
        String secret = call.string("clientId") == null ? null : clients.get(call.string("clientId"));
        if (secret == null || !secret.equals(call.string("clientSecret")))
            throw new Fault(OPERATION, FAULT_CREDENTIALS);
        Account user = null;
        String token = call.string("token");
        if (call.string("sessionId") != null) {
            Session other = sessions.get(call.string("sessionId"));
            if (other == null || other.user == null)
                throw new Fault(OPERATION, FAULT_CREDENTIALS);
            user = other.user;
            token = null;
        } else if (token != null) {
            user = accounts.get(tokens.get(token));
            if (user == null)
                throw new Fault(AUTHENTICATION, FAULT_CREDENTIALS);
            if (!user.activated)
                throw new Fault(AUTHENTICATION, FAULT_NOT_ACTIVATED);
        }
        return openSession(user, token);
    }

    /** Params email, password: a new session for that account; one not activated is mailed its link again. */
    private Object login(Call call) throws Fault {
        Account account = registration.find(call.string("email"));
        if (account == null || !account.password.equals(call.string("password")))
            throw new Fault(OPERATION, FAULT_CREDENTIALS);
        if (!account.activated) {
            // The link is mailed again before the fault is thrown, so each failed login of an
            // account that is not activated sends one more.
            registration.mailActivation(account);
            throw new Fault(OPERATION, FAULT_NOT_ACTIVATED);
        }
        return openSession(account, null);
    }

    /** The answer of every action that signs in or out: sessionId, and for a user token and profile. */
    JsonObject openSession(Account user, String token) {
        Session session = new Session();
        session.user = user;
        sessions.put(session.id, session);
        JsonObject json = result("sessionId", gson.toJsonTree(session.id));
        if (user != null) {
            if (token == null) {
                token = UUID.randomUUID().toString();
                tokens.put(token, user.id);
            }
            json.addProperty("token", token);
            json.add("profile", profile(user, user));
        }
        return json;
    }

    // ---- courses and profiles

    static Skill skill(Account account, int courseId) {
        for (Skill skill : account.skills)
            if (skill.id == courseId) return skill;
        return null;
    }

    /** The catalog: id, name, shortName, languageName; learners counted, enabled for the viewer. */
    private Object getCourses(Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject course : courses.values()) {
            int id = course.get("id").getAsInt();
            JsonObject info = feed.course(id);
            int learners = 0;
            for (Account account : accounts.values())
                if (skill(account, id) != null) learners++;
            info.addProperty("learners", learners);
            info.addProperty("enabled", skill(call.viewer(), id) != null);
            list.add(info);
        }
        return result("courses", list);
    }

    /** Param courseId: the course with its modules, lessons and quizzes. */
    private Object getCourse(Call call) throws Fault {
        JsonObject course = courses.get(call.integer("courseId"));
        if (course == null) throw new Fault(OPERATION, 0);
        // A copy, so whatever is done to the answer leaves the stored course as seeded.
        return result("course", course.deepCopy());
    }

    /**
     * The other areas fill in the counts. The email appears only on one's own profile. following
     * tells whether the viewer follows this account. Each skill's id must be a course the server
     * holds, or the name lookup throws.
     */
    JsonObject profile(Account account, Account viewer) {
        JsonObject json = feed.user(account);
        if (account == viewer)
            json.addProperty("email", account.email);
        json.addProperty("codes", codes.count(account, viewer));
        json.addProperty("posts", discussion.questions(account));
        json.addProperty("followers", follows.followers(account));
        json.addProperty("following", viewer.following.contains(account.id));
        JsonArray skills = new JsonArray();
        for (Skill skill : account.skills) {
            JsonObject item = new JsonObject();
            item.addProperty("id", skill.id);
            item.add("name", courses.get(skill.id).get("name"));
            item.addProperty("progress", skill.progress);
            skills.add(item);
        }
        json.add("skills", skills);
        json.add("achievements", progress.achievements(account));
        return json;
    }

    /** users: the profiles of these accounts, as the viewer sees them. */
    JsonObject list(List<Account> accounts, Account viewer) {
        JsonArray users = new JsonArray();
        for (Account account : accounts)
            users.add(profile(account, viewer));
        return result("users", users);
    }

    /** Param id: that user's profile; 0 or none: the session's own (a guest's has id 0). */
    private Object getProfile(Call call) throws Fault {
        int id = call.integer("id");
        Account account = id == 0 ? call.viewer() : accounts.get(id);
        if (account == null) throw new Fault(OPERATION, 0);
        return result("profile", profile(account, call.viewer()));
    }

    // ---- images

    private Object getAvatar(Call call) throws Fault {
        int id = call.integer("userId");
        if (!accounts.containsKey(id)) throw new Fault(OPERATION, 0);
        // Uploaded bytes, if any; otherwise the hue steps by 0.618 per id, wrapping at 1: id 1 →
        // 0.618, id 2 → 0.236, id 3 → 0.854.
        return avatars.containsKey(id) ? avatars.get(id) : placeholder(0, Color.getHSBColor(id * 0.618f % 1f, 0.45f, 0.8f));
    }

    private Object getCourseIcon(Call call) throws Fault {
        int id = call.integer("courseId");
        if (!courses.containsKey(id)) throw new Fault(OPERATION, 0);
        // The same stepping shifted by 0.3: course 1 → 0.918, course 2 → 0.536.
        return placeholder(1, Color.getHSBColor((id * 0.618f + 0.3f) % 1f, 0.65f, 0.85f));
    }

    private Object getAchievementIcon(Call call) throws Fault {
        JsonObject achievement = achievements.get(call.integer("achievementId"));
        if (achievement == null) throw new Fault(OPERATION, 0);
        // The achievement's color string goes through Color.decode, e.g. "#FF8800"; a string it
        // can't read throws and is answered with 500.
        return placeholder(2, Color.decode(achievement.get("color").getAsString()));
    }

    /** A 96 px PNG with one solid shape: 0 circle (avatar), 1 rounded square (course), 2 diamond (achievement). */
    private static byte[] placeholder(int shape, Color color) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        if (shape == 0) g.fillOval(0, 0, 96, 96);
        else if (shape == 1) g.fillRoundRect(0, 0, 96, 96, 24, 24);
        else g.fillPolygon(new int[]{48, 96, 48, 0}, new int[]{0, 48, 96, 48}, 4);
        g.dispose();
        return png(image);
    }

    /** The image as the bytes of a PNG file. */
    static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            // Writing into memory has no I/O to fail, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
