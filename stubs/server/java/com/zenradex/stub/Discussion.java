package com.zenradex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The forum: questions with their tags and answers, and everyone's votes on them. Search pages the
 * questions by words and tags in one of the orderings, a thread is its question followed by its
 * answers, the oldest first. Seeded from the seed's "discussion" questions, whose "hoursAgo" dates
 * them back from the server's start. A question or an answer is a feed item of its author's, an
 * answer tells the question's author, and a new up vote is the voter's feed item and tells the
 * post's author.
 */
class Discussion {
    static class Post {
        int id, parentId, courseId, userId, hoursAgo;
        String title, message;
        long date;
        List<String> tags = new ArrayList<>();
        // Account id -> its vote, 1 or -1.
        Map<Integer, Integer> votes = new HashMap<>();
        List<Post> answers = new ArrayList<>();
    }

    private final ApiServer server;
    private final List<Post> questions = new ArrayList<>();
    private int lastId;

    Discussion(ApiServer server) {
        this.server = server;
        long now = System.currentTimeMillis();
        for (JsonElement e : server.seed.getAsJsonArray("discussion")) {
            Post question = ApiServer.gson.fromJson(e, Post.class);
            questions.add(question);
            List<Post> thread = new ArrayList<>(question.answers);
            thread.add(question);
            for (Post post : thread) {
                post.date = now - post.hoursAgo * 3600000L;
                post.parentId = post == question ? 0 : question.id;
                lastId = Math.max(lastId, post.id);
            }
        }
        server.actions.put("Discussion/Search", this::search);
        server.actions.put("Discussion/AutocompleteTags", this::autocompleteTags);
        server.actions.put("Discussion/GetPost", this::getPost);
        server.actions.put("Discussion/CreatePost", this::createPost);
        server.actions.put("Discussion/VotePost", this::votePost);
    }

    private static int score(Post post) {
        int score = 0;
        for (int vote : post.votes.values()) score += vote;
        return score;
    }

    private JsonObject json(Post post, ApiServer.Account viewer) {
        JsonObject json = ApiServer.gson.toJsonTree(post).getAsJsonObject();
        for (String key : new String[]{"hoursAgo", "answers"}) json.remove(key);
        json.addProperty("answers", post.answers.size());
        json.addProperty("votes", score(post));
        json.addProperty("vote", post.votes.getOrDefault(viewer.id, 0));
        ApiServer.Account author = server.accounts.get(post.userId);
        json.addProperty("userName", author.name);
        json.addProperty("hasAvatar", server.avatars.containsKey(author.id));
        return json;
    }

    /** How many questions the account asked. */
    int questions(ApiServer.Account account) {
        int count = 0;
        for (Post question : questions)
            if (question.userId == account.id) count++;
        return count;
    }

    /** posts: the part of the list from index that is count long. */
    private JsonObject page(List<Post> list, ApiServer.Call call) {
        int from = Math.min(Math.max(call.integer("index"), 0), list.size());
        JsonArray posts = new JsonArray();
        for (Post post : list.subList(from, Math.min(from + Math.max(call.integer("count"), 0), list.size())))
            posts.add(json(post, call.viewer()));
        return ApiServer.result("posts", posts);
    }

    /**
     * Params query (words; each is in the title or the message, or is a tag), orderby (1 newest
     * first, 2 the most voted first, 3 unanswered ones, newest first, 7 a profile's, newest first),
     * profileId (only that account's questions), index, count.
     */
    private Object search(ApiServer.Call call) throws ApiServer.Fault {
        int orderby = call.integer("orderby"), profileId = call.integer("profileId");
        if (orderby != 1 && orderby != 2 && orderby != 3 && orderby != 7)
            throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        String query = Objects.toString(call.string("query"), "").toLowerCase().trim();
        List<Post> list = new ArrayList<>();
        for (Post question : questions) {
            boolean matches = (profileId == 0 || question.userId == profileId) && (orderby != 3 || question.answers.isEmpty());
            for (String word : query.isEmpty() ? new String[0] : query.split("\\s+"))
                matches &= question.tags.contains(word) || (question.title + " " + question.message).toLowerCase().contains(word);
            if (matches) list.add(question);
        }
        Comparator<Post> newest = (a, b) -> Long.compare(b.date, a.date);
        list.sort(orderby == 2 ? Comparator.comparingInt((Post post) -> -score(post)).thenComparing(newest) : newest);
        return page(list, call);
    }

    /** Param query (a word): tags: the tags held that start with it, the most used first. */
    private Object autocompleteTags(ApiServer.Call call) {
        String word = Objects.toString(call.string("query"), "").toLowerCase().trim();
        Map<String, Integer> uses = new HashMap<>();
        for (Post question : questions)
            for (String tag : question.tags)
                if (!word.isEmpty() && tag.startsWith(word)) uses.merge(tag, 1, Integer::sum);
        List<String> tags = new ArrayList<>(uses.keySet());
        tags.sort(Comparator.comparingInt((String tag) -> -uses.get(tag)).thenComparing(tag -> tag));
        return ApiServer.result("tags", ApiServer.gson.toJsonTree(tags));
    }

    /** The post of that id, as the viewer sees it. */
    JsonObject post(int id, ApiServer.Account viewer) throws ApiServer.Fault {
        return json(find(id), viewer);
    }

    private Post find(int id) throws ApiServer.Fault {
        for (Post question : questions) {
            if (question.id == id) return question;
            for (Post answer : question.answers)
                if (answer.id == id) return answer;
        }
        throw new ApiServer.Fault(ApiServer.OPERATION, 0);
    }

    /** Params id (a question), index, count: posts: a page of the question followed by its answers. */
    private Object getPost(ApiServer.Call call) throws ApiServer.Fault {
        Post question = find(call.integer("id"));
        if (question.parentId != 0) throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        List<Post> thread = new ArrayList<>();
        thread.add(question);
        thread.addAll(question.answers);
        return page(thread, call);
    }

    /**
     * Signed in. Params parentId (the question answered; none for a new question), title and tags
     * (a question's), message: post: the new post.
     */
    private Object createPost(ApiServer.Call call) throws ApiServer.Fault {
        Post post = new Post(), question = null;
        post.parentId = call.integer("parentId");
        post.title = post.parentId == 0 ? call.string("title") : null;
        post.message = call.string("message");
        if (call.session.user == null || post.message == null || post.message.trim().isEmpty()
                || post.parentId == 0 && (post.title == null || post.title.trim().isEmpty()))
            throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        if (post.parentId != 0) {
            question = find(post.parentId);
            if (question.parentId != 0) throw new ApiServer.Fault(ApiServer.OPERATION, 0);
            question.answers.add(post);
        } else {
            if (call.params.has("tags"))
                for (JsonElement tag : call.params.getAsJsonArray("tags"))
                    post.tags.add(tag.getAsString().toLowerCase());
            questions.add(post);
        }
        post.id = ++lastId;
        post.userId = call.session.user.id;
        post.date = System.currentTimeMillis();
        JsonObject extras = ApiServer.result("post", json(post, call.viewer()));
        server.feed.add(call.session.user, question == null ? 201 : 202, extras);
        if (question != null && question.userId != post.userId)
            server.notifications.add(server.accounts.get(question.userId), call.session.user, 202, extras);
        return extras;
    }

    /** Signed in. Params id (a post), vote (1, 0 to take the vote back, or -1). */
    private Object votePost(ApiServer.Call call) throws ApiServer.Fault {
        Post post = find(call.integer("id"));
        int vote = call.integer("vote");
        if (call.session.user == null || Math.abs(vote) > 1)
            throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        Integer before = vote == 0 ? post.votes.remove(call.session.user.id) : post.votes.put(call.session.user.id, vote);
        server.feed.voted(call.session.user, server.accounts.get(post.userId), before, vote, 205,
                ApiServer.result("post", json(post, call.viewer())));
        return new JsonObject();
    }
}
