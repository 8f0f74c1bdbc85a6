/*
 * Keeps the playground's codes in a map keyed by id, seeded from the seed's "codes" array, and
 * registers the Playground actions on the server. Every answer about a code is built by json(),
 * which looks up the owner's name and avatar flag in the server's maps and adds the viewer's vote.
 * Writes pass through own() or visible() to check access, and through shared() or the feed to
 * record feed items. ApiServer.profile calls count() for the number of codes it shows. Compile
 * hands the source to run(), which writes it to a temporary folder and runs each toolchain step as
 * a process.
 */
package com.zenradex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * The playground: codes with their sources, owner, public flag and votes; the public list, one
 * code, save, delete, vote, the public switch; and running code with a toolchain this machine has.
 * A code made public is a feed item of its owner's; a new up vote is the voter's feed item and
 * tells the owner.
 */
class Codes {
    /**
     * One day in milliseconds, used for seed ages and for trending weights.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Applies to each step on its own, so a compile and a run can take up to 20 s in all.
     */
    private static final int TIME_LIMIT_SECONDS = 10;
    /**
     * At most 64 KiB of a step's output is read back; the rest is dropped.
     */
    private static final int OUTPUT_LIMIT = 64 * 1024;

    static class Code {
        int id;
        String publicId, name, language, sourceCode, cssCode, jsCode;
        int userId;
        boolean isPublic;
        // Only the seed's: how old the code is at the server's start.
        int daysAgo;
        long modifiedDate;
        // Account id -> its vote, -1 or 1.
        Map<Integer, Integer> votes = new HashMap<>();

        /**
         * Net score: two up votes and one down vote give 1.
         */
        int votes() {
            int sum = 0;
            for (int vote : votes.values()) sum += vote;
            return sum;
        }
    }

    private final ApiServer server;
    private final Map<Integer, Code> codes = new LinkedHashMap<>();
    private final Random random = new Random();
    /**
     * The highest id seen so far; new codes take the next one, so seeded ids are never reused.
     */
    private int lastId;

    Codes(ApiServer server) {
        this.server = server;
        long now = System.currentTimeMillis();
        for (JsonElement e : server.seed.getAsJsonArray("codes")) {
            Code code = ApiServer.gson.fromJson(e, Code.class);
            // A seed code with daysAgo 3 gets now − 259 200 000 ms.
            code.modifiedDate = now - code.daysAgo * DAY;
            codes.put(code.id, code);
            lastId = Math.max(lastId, code.id);
        }
        server.actions.put("Playground/GetPublicCodes", this::getPublicCodes);
        server.actions.put("Playground/GetCode", this::getCode);
        server.actions.put("Playground/SaveCode", this::saveCode);
        server.actions.put("Playground/DeleteCode", this::deleteCode);
        server.actions.put("Playground/VoteCode", this::voteCode);
        server.actions.put("Playground/ToggleCodePublic", this::togglePublic);
        server.actions.put("Playground/Compile", this::compile);
    }

    private JsonObject json(Code code, ApiServer.Account viewer, boolean withSources) {
        JsonObject json = new JsonObject();
        json.addProperty("id", code.id);
        json.addProperty("publicId", code.publicId);
        json.addProperty("name", code.name);
        json.addProperty("language", code.language);
        json.addProperty("modifiedDate", code.modifiedDate);
        json.addProperty("userId", code.userId);
        // The owner must be an account the server holds, or this lookup throws.
        json.addProperty("userName", server.accounts.get(code.userId).name);
        json.addProperty("hasAvatar", server.avatars.containsKey(code.userId));
        json.addProperty("isPublic", code.isPublic);
        // 0 when the viewer has not voted; guests never appear here, since voteCode requires a
        // signed-in user.
        json.addProperty("vote", code.votes.getOrDefault(viewer.id, 0));
        json.addProperty("votes", code.votes());
        if (withSources) {
            json.addProperty("sourceCode", code.sourceCode);
            json.addProperty("cssCode", code.cssCode);
            json.addProperty("jsCode", code.jsCode);
        }
        return json;
    }

    /** The public code of that id, with its sources, as the viewer sees it; null when there is none. */
    JsonObject code(int id, ApiServer.Account viewer) {
        Code code = codes.get(id);
        return code == null || !code.isPublic ? null : json(code, viewer, true);
    }

    /** How many of the account's codes the viewer sees: the public ones, and the owner all. */
    int count(ApiServer.Account account, ApiServer.Account viewer) {
        int count = 0;
        for (Code code : codes.values())
            if (code.userId == account.id && (code.isPublic || account == viewer)) count++;
        return count;
    }

    /** A code that was not public and is now is a feed item of its owner's. */
    private void shared(Code code, boolean wasPublic) {
        if (code.isPublic && !wasPublic)
            server.feed.add(server.accounts.get(code.userId), 301, ApiServer.result("code", ApiServer.gson.toJsonTree(code.id)));
    }

    private static boolean isOwner(Code code, ApiServer.Call call) {
        // Guests own no code.
        return call.session.user != null && code.userId == call.session.user.id;
    }

    /** A code that the viewer may see: public, or the viewer's own. */
    private Code visible(ApiServer.Call call, Code code) throws ApiServer.Fault {
        // A missing code and a hidden one give the same fault, so a caller cannot tell them apart.
        if (code == null || !code.isPublic && !isOwner(code, call))
            throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        return code;
    }

    /** The viewer's own code of param id. */
    private Code own(ApiServer.Call call) throws ApiServer.Fault {
        Code code = codes.get(call.integer("id"));
        if (code == null || !isOwner(code, call))
            throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        return code;
    }

    /**
     * Params query (in the name), language ("" for all), profileId (that user's codes), index,
     * count, orderby: 1 trending (votes, the recent weighing more), 2 most recent, 4 most popular,
     * 3 the viewer's own codes, private ones included (with profileId: that user's, as the app's
     * profile asks for them). codes: without their sources.
     */
    private Object getPublicCodes(ApiServer.Call call) {
        ApiServer.Account viewer = call.viewer();
        String query = call.string("query") == null ? "" : call.string("query").trim().toLowerCase();
        String language = call.string("language") == null ? "" : call.string("language");
        int profileId = call.integer("profileId");
        int orderby = call.integer("orderby");
        List<Code> list = new ArrayList<>();
        for (Code code : codes.values()) {
            boolean own = isOwner(code, call);
            // With orderby 3 and no profileId, only the viewer's own codes pass. With a profileId,
            // only that user's codes pass.
            if (orderby == 3 && profileId == 0 && !own || profileId != 0 && code.userId != profileId)
                continue;
            // A private code passes only for its owner, and only in the own list or on the owner's
            // own profile.
            if (!code.isPublic && !(own && (orderby == 3 || profileId == viewer.id)))
                continue;
            // The query matches anywhere in the name, ignoring case; an empty query matches every
            // code.
            if (code.name.toLowerCase().contains(query) && (language.isEmpty() || language.equals(code.language)))
                list.add(code);
        }
        // Newest first; it also breaks ties in the other orders.
        Comparator<Code> recent = Comparator.comparingLong(code -> -code.modifiedDate);
        long now = System.currentTimeMillis();
        if (orderby == 4)
            list.sort(Comparator.<Code>comparingInt(code -> -code.votes()).thenComparing(recent));
        else if (orderby == 1)
            list.sort(Comparator.<Code>comparingDouble(code -> -code.votes() / (2.0 + (now - code.modifiedDate) / DAY)).thenComparing(recent));
        else
            list.sort(recent);
        // An index past the end gives an empty page. So does a missing count, which reads as 0.
        int from = Math.min(call.integer("index"), list.size());
        JsonArray page = new JsonArray();
        for (Code code : list.subList(from, Math.min(from + call.integer("count"), list.size())))
            page.add(json(code, viewer, false));
        return ApiServer.result("codes", page);
    }

    /** Param publicId, or id: code, with its sources. */
    private Object getCode(ApiServer.Call call) throws ApiServer.Fault {
        Code found = null;
        for (Code code : codes.values())
            if (call.string("publicId") != null ? code.publicId.equals(call.string("publicId")) : code.id == call.integer("id"))
                found = code;
        // When nothing matched, found is null and visible raises the fault.
        return ApiServer.result("code", json(visible(call, found), call.viewer(), true));
    }

    /**
     * Param id (0 or none: a new code of the signed-in user), and what changes: name (not blank),
     * language, sourceCode, cssCode, jsCode, isPublic. code: the saved code.
     */
    private Object saveCode(ApiServer.Call call) throws ApiServer.Fault {
        Code code;
        // A new code needs a signed-in user. A missing language stays null, and its public id then
        // starts with "c".
        if (call.integer("id") == 0) {
            if (call.session.user == null)
                throw new ApiServer.Fault(ApiServer.OPERATION, 0);
            code = new Code();
            code.id = ++lastId;
            code.userId = call.session.user.id;
            code.language = call.string("language");
            code.publicId = publicId(code.language);
            code.sourceCode = "";
        } else {
            code = own(call);
        }
        boolean wasPublic = code.isPublic;
        String name = call.string("name");
        // A given name must not be blank; a missing name is accepted only when the code already
        // has one, so a new code always needs a name.
        if (name != null ? name.trim().isEmpty() : code.name == null)
            throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        if (name != null) code.name = name;
        if (call.string("sourceCode") != null) code.sourceCode = call.string("sourceCode");
        if (call.string("cssCode") != null) code.cssCode = call.string("cssCode");
        if (call.string("jsCode") != null) code.jsCode = call.string("jsCode");
        // isPublic changes only when the param is present; missing sources keep their old values.
        if (call.params.has("isPublic")) code.isPublic = call.params.get("isPublic").getAsBoolean();
        code.modifiedDate = System.currentTimeMillis();
        // Adds a new code to the map; for an existing one the entry is unchanged.
        codes.put(code.id, code);
        // Runs after every change, so a code made public on its first save is a feed item at once.
        shared(code, wasPublic);
        return ApiServer.result("code", json(code, call.viewer(), true));
    }

    /** A public id starts with "W" for web code and "w" for PHP, as the app reads it. */
    private String publicId(String language) {
        String letters = "abcdefghijkmnopqrstuvxyzABCDEFGHJKLMNPQRSTUVXYZ23456789";
        // The prefix is followed by random characters until the id has 12 in all, each from the
        // 55-character set above; nothing checks that the id is unused.
        StringBuilder id = new StringBuilder("web".equals(language) ? "W" : "php".equals(language) ? "w" : "c");
        while (id.length() < 12)
            id.append(letters.charAt(random.nextInt(letters.length())));
        return id.toString();
    }

    /** Param id: the signed-in owner deletes the code. */
    private Object deleteCode(ApiServer.Call call) throws ApiServer.Fault {
        codes.remove(own(call).id);
        return new JsonObject();
    }

    /** Params id, vote (-1, 0 or 1): the signed-in viewer's vote on a code it may see. */
    private Object voteCode(ApiServer.Call call) throws ApiServer.Fault {
        Code code = visible(call, codes.get(call.integer("id")));
        // signum clamps the vote: 5 → 1, −3 → −1.
        int vote = Integer.signum(call.integer("vote"));
        if (call.session.user == null)
            throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        // before is the previous vote, or null when there was none; a vote of 0 removes the entry.
        Integer before = vote == 0 ? code.votes.remove(call.session.user.id) : code.votes.put(call.session.user.id, vote);
        // The feed gets both the old and the new vote, with item type 302 and the code as the
        // viewer now sees it.
        server.feed.voted(call.session.user, server.accounts.get(code.userId), before, vote, 302,
                ApiServer.result("code", json(code, call.viewer(), false)));
        return new JsonObject();
    }

    /** Params id, isPublic: the owner shows the code to everyone, or hides it again. */
    private Object togglePublic(ApiServer.Call call) throws ApiServer.Fault {
        Code code = own(call);
        boolean wasPublic = code.isPublic;
        // isPublic must be present here, or get returns null and the call ends as a 500 answer.
        code.isPublic = call.params.get("isPublic").getAsBoolean();
        shared(code, wasPublic);
        return new JsonObject();
    }

    // ---- running code

    /** Params language, code, input (its standard input, if any). output: what it printed, or the compiler's errors. */
    private Object compile(ApiServer.Call call) {
        JsonObject json = new JsonObject();
        json.addProperty("output", run(call.string("language"), call.string("code"), call.string("input")));
        return json;
    }

    /**
     * Runs the code in a temporary folder with this machine's toolchain for the language, each
     * step within the time limit; a step that fails stops the run with its output.
     */
    static String run(String language, String code, String input) {
        String file;
        String[][] steps;
        switch (language == null ? "" : language) {
            case "py":
                file = "main.py";
                steps = new String[][]{{"python3", file}};
                break;
            case "java":
                // Single-file source launch: the first class of the file runs, whatever its name.
                file = "Main.java";
                // The Java launcher of the JVM that runs this server, started on the source file.
                steps = new String[][]{{System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", file}};
                break;
            case "cpp":
                file = "main.cpp";
                // Two steps: compile to "main", then run it.
                steps = new String[][]{{"g++", "-o", "main", file}, {"./main"}};
                break;
            case "c":
                file = "main.c";
                steps = new String[][]{{"gcc", "-o", "main", file}, {"./main"}};
                break;
            case "php":
                file = "main.php";
                steps = new String[][]{{"php", file}};
                break;
            default:
                return "Error: " + language + " code can't be run.";
        }
        Path dir = null;
        try {
            dir = Files.createTempDirectory("playground");
            Files.write(dir.resolve(file), (code == null ? "" : code).getBytes(StandardCharsets.UTF_8));
            String output = "";
            for (int i = 0; i < steps.length; i++) {
                boolean last = i == steps.length - 1;
                // Every step writes to the same output.txt, and redirectOutput truncates it, so
                // the output returned is that of the last step that ran.
                File out = dir.resolve("output.txt").toFile();
                if (steps[i][0].startsWith("./"))
                    steps[i][0] = dir.resolve(steps[i][0].substring(2)).toString();
                Process process;
                try {
                    process = new ProcessBuilder(steps[i]).directory(dir.toFile())
                            .redirectErrorStream(true).redirectOutput(out).start();
                } catch (IOException e) {
                    return "Error: " + language + " code can't be run here: " + steps[i][0] + " is not installed on the server.";
                }
                // Closing stdin sends end of input, so a program that reads to the end does not
                // wait forever. Earlier steps get no input.
                try (OutputStream stdin = process.getOutputStream()) {
                    if (last && input != null)
                        stdin.write(input.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // The program ended without reading its input.
                }
                boolean finished = process.waitFor(TIME_LIMIT_SECONDS, TimeUnit.SECONDS);
                if (!finished)
                    process.destroyForcibly().waitFor();
                try (InputStream in = Files.newInputStream(out.toPath())) {
                    // A multi-byte character cut at the limit decodes as a replacement character.
                    output = new String(in.readNBytes(OUTPUT_LIMIT), StandardCharsets.UTF_8);
                }
                if (!finished)
                    return output + "\nTime limit exceeded (" + TIME_LIMIT_SECONDS + " s).";
                // A failing earlier step, such as a compile with errors, ends the run with its
                // output. The last step's exit code is not checked.
                if (process.exitValue() != 0 && !last)
                    return output;
            }
            return output;
        } catch (IOException | InterruptedException e) {
            // For example, the temporary folder or the source file could not be written.
            return "Error: " + e.getMessage();
        } finally {
            // Runs on every path, early returns included.
            delete(dir);
        }
    }

    private static void delete(Path path) {
        if (path == null) return;
        // listFiles gives null for a plain file, so recursion stops there. Failed deletes are
        // ignored.
        File[] children = path.toFile().listFiles();
        if (children != null)
            for (File child : children) delete(child.toPath());
        path.toFile().delete();
    }
}
