/*
 * Tracks one playground code through its life. An initialize call picks where it comes from, load
 * fetches its texts and metadata, edits go into the current texts, and save sends them back. Two
 * maps per slot, current and saved, let hasChanges compare edits against what was last loaded or
 * saved. Overlapping load calls share one request through a listener queue, while save and compile
 * call the web service directly. Subclasses supply only the input pattern that isInputRequired
 * searches for.
 */
package com.zenradex.core;

import com.android.volley.Response;
import com.zenradex.core.models.Code;
import com.zenradex.core.web.CodeResult;
import com.zenradex.core.web.CompileResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One playground code: where it comes from (public id, code id, sample or new), its texts per slot
 * ("html", "css", "js"; the key "" is the main slot "html") and its metadata.
 */
public abstract class CodeManagerBase {

    private final WebService webService;
    private String language;
    /**
     * publicId, codeId and sampleId decide what load asks for: publicId wins, then a positive
     * codeId, else sampleId.
     */
    private String publicId;
    private int codeId;
    private int sampleId;
    private boolean isLoaded;
    private boolean isLoading;
    /**
     * Set only for code built from given texts; a successful save clears it.
     */
    private boolean isDefaultCode;
    /**
     * Set by setAsNewCode; while true, save sends id 0, and a successful save clears it.
     */
    private boolean isNewCode;
    /**
     * Texts being edited, keyed by slot; savedCode holds the texts last loaded or saved, and
     * hasChanges compares the two.
     */
    private final Map<String, String> currentCode = new HashMap<>();
    private final Map<String, String> savedCode = new HashMap<>();
    /**
     * Callers waiting on the one load in flight; emptied when its answer arrives.
     */
    private final List<Response.Listener<CodeResult>> loadListeners = new ArrayList<>();

    private String name;
    private int userId;
    private String userName;
    private boolean hasAvatar;
    private boolean isPublic;
    private int vote;
    private int votes;

    public CodeManagerBase(WebService webService) {
        this.webService = webService;
    }

    /**
     * Only sets fields; load must follow to fetch the texts. Ids set earlier keep their values,
     * and load prefers publicId over any codeId.
     */
    public void initialize(String language, String publicId) {
        this.language = language;
        this.publicId = publicId;
    }

    public void initialize(String language, int codeId) {
        this.language = language;
        this.codeId = codeId;
    }

    /**
     * load uses sampleId only when publicId is null and codeId is not positive.
     */
    public void initializeSample(String language, int sampleId) {
        this.language = language;
        this.sampleId = sampleId;
    }

    /** New code from the given texts (css and js may be null); it counts as loaded at once. */
    public void initialize(String language, String htmlCode, String cssCode, String jsCode) {
        // Null texts are skipped by setLoadedCode, so those slots read as empty and hasChanges
        // does not compare them until they are set.
        this.language = language;
        setLoadedCode("html", htmlCode);
        setLoadedCode("css", cssCode);
        setLoadedCode("js", jsCode);
        isDefaultCode = true;
        isLoaded = true;
    }

    /**
     * Writing both maps keeps a freshly loaded slot from counting as changed.
     */
    private void setLoadedCode(String key, String code) {
        if (code != null) {
            currentCode.put(key, code);
            savedCode.put(key, code);
        }
    }

    /** The pattern of code that reads input; null when the language has none. */
    public abstract Pattern getInputPattern();

    public String getLanguage() {
        return language;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Fetches the code by public id, code id or sample id. Pages that share this manager and ask
     * while the code loads wait for the same answer.
     */
    public void load(Response.Listener<CodeResult> listener) {
        // The listener is queued before the in-flight check, so a second caller is answered by the
        // first request instead of starting another.
        loadListeners.add(listener);
        if (isLoading)
            return;
        isLoading = true;
        ParamMap params = ParamMap.create();
        if (publicId != null)
            params.add("publicId", publicId);
        else if (codeId > 0)
            params.add("id", codeId);
        else
            params.add("sampleId", sampleId);
        webService.request(CodeResult.class, "Playground/GetCode", params, new Response.Listener<CodeResult>() {
            @Override
            public void onResponse(CodeResult result) {
                // Cleared before the listeners run, so a listener that calls load again starts a
                // new request.
                isLoading = false;
                // On failure the texts, metadata and isLoaded stay as they were, but every waiting
                // listener still gets the failed result.
                if (result.isSuccessful()) {
                    Code code = result.getCode();
                    setDetails(code);
                    setLoadedCode("html", code.getSourceCode());
                    setLoadedCode("css", code.getCssCode());
                    setLoadedCode("js", code.getJsCode());
                    isLoaded = true;
                }
                // Copying and then clearing lets a listener call load again without changing the
                // list being iterated.
                List<Response.Listener<CodeResult>> listeners = new ArrayList<>(loadListeners);
                loadListeners.clear();
                for (Response.Listener<CodeResult> listener : listeners)
                    listener.onResponse(result);
            }
        });
    }

    private void setDetails(Code code) {
        // For a sample, codeId keeps its value, so isUserCode stays false. save clears sampleId
        // before calling this, so the id the server returns is then taken.
        if (sampleId <= 0)
            codeId = code.getId();
        publicId = code.getPublicId();
        language = code.getLanguage();
        name = code.getName();
        userId = code.getUserId();
        userName = code.getUserName();
        hasAvatar = code.hasAvatar();
        isPublic = code.isPublic();
        vote = code.getVote();
        votes = code.getVotes();
    }

    /**
     * Stores the code under its name: a new code (new, sample, or after setAsNewCode) or an update
     * of the loaded one. The texts sent become the saved texts.
     */
    public void save(final Response.Listener<CodeResult> listener) {
        // Snapshot of the texts being sent; edits made while the request is out stay unsaved,
        // because only this copy is put into savedCode.
        final Map<String, String> sent = new HashMap<>(currentCode);
        // Id 0, used for a new code or a sample, makes the server create a code; otherwise the
        // loaded codeId is updated.
        webService.request(CodeResult.class, "Playground/SaveCode",
                ParamMap.create()
                        .add("id", isNewCode || sampleId > 0 ? 0 : codeId)
                        .add("name", name)
                        .add("language", language)
                        .add("sourceCode", sent.get("html"))
                        .add("cssCode", sent.get("css"))
                        .add("jsCode", sent.get("js"))
                        .add("isPublic", isPublic),
                new Response.Listener<CodeResult>() {
                    @Override
                    public void onResponse(CodeResult result) {
                        if (result.isSuccessful()) {
                            // Cleared before setDetails so the returned id becomes codeId, which
                            // turns a saved sample into a user code.
                            sampleId = 0;
                            setDetails(result.getCode());
                            // Only the snapshot is marked saved; later edits still show in
                            // hasChanges.
                            savedCode.putAll(sent);
                            isNewCode = false;
                            isDefaultCode = false;
                        }
                        listener.onResponse(result);
                    }
                });
    }

    /** Runs the current code on the server; input is its standard input (null for none). */
    public void compile(String input, Response.Listener<CompileResult> listener) {
        // Only the main slot is sent, so css and js take no part in a compile.
        webService.request(CompileResult.class, "Playground/Compile",
                ParamMap.create()
                        .add("language", language)
                        .add("code", getCurrentCode(""))
                        .add("input", input),
                listener);
    }

    /** The next save creates a new code instead of updating this one. */
    public void setAsNewCode() {
        isNewCode = true;
    }

    /** A stored code (it has an id), as opposed to new or sample code. */
    public boolean isUserCode() {
        return codeId > 0;
    }

    public boolean isDefaultCode() {
        return isDefaultCode;
    }

    private static String slot(String key) {
        // Normalising here keeps both maps from ever holding a null or empty key.
        return key == null || key.isEmpty() ? "html" : key;
    }

    public String getCurrentCode(String key) {
        String code = currentCode.get(slot(key));
        // Unset slots read as empty text, never null.
        return code == null ? "" : code;
    }

    public void setCurrentCode(String key, String code) {
        currentCode.put(slot(key), code);
    }

    public String getSavedCode(String key) {
        String code = savedCode.get(slot(key));
        return code == null ? "" : code;
    }

    public boolean hasChanges() {
        // Only slots in currentCode are compared, and a slot set to null reads as empty, so null
        // and empty text count as equal.
        for (String key : currentCode.keySet()) {
            if (!getCurrentCode(key).equals(getSavedCode(key))) return true;
        }
        return false;
    }

    public boolean isInputRequired() {
        Pattern pattern = getInputPattern();
        // find searches anywhere in the main slot's text rather than matching the whole text.
        return pattern != null && pattern.matcher(getCurrentCode("")).find();
    }

    /** Comment syntax of the language, so comments can be skipped. */
    public List<Pattern> getCommentPatterns() {
        List<Pattern> patterns = new ArrayList<>();
        // A null language falls through to the C-style patterns below.
        String lang = language == null ? "" : language;
        if (lang.equals("py")) {
            // The lazy .*? with MULTILINE $ ends each match at the end of its own line.
            patterns.add(Pattern.compile("#.*?$", Pattern.MULTILINE));
            return patterns;
        }
        if (lang.equals("html")) {
            // DOTALL lets one match span several lines.
            patterns.add(Pattern.compile("<!--.*?-->", Pattern.DOTALL));
            return patterns;
        }
        patterns.add(Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL));
        // CSS gets block comments only; every other language also gets line comments.
        if (!lang.equals("css")) {
            patterns.add(Pattern.compile("//.*?$", Pattern.MULTILINE));
        }
        return patterns;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean hasAvatar() {
        return hasAvatar;
    }

    public void setHasAvatar(boolean hasAvatar) {
        this.hasAvatar = hasAvatar;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public int getVote() {
        return vote;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public int getLoadedCodeId() {
        return codeId;
    }

    public String getPublicId() {
        return publicId;
    }
}
