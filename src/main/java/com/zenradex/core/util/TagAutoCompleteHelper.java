/*
 * Takes the last space-separated word of the text, records it as the current word and asks the
 * server for matching tags. The subclass receives results through onTagSuggestionsReceived. Each
 * response keeps its own word and is delivered only if that word is still current, so a late
 * answer for an older word is dropped.
 */
package com.zenradex.core.util;

import com.android.volley.Response;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests discussion tags for the word being typed, the last word of the text. Only the answer
 * to the latest text is delivered; an empty word clears the suggestions.
 */
public abstract class TagAutoCompleteHelper {

    private final WebService webService;
    private String currentWord = "";

    public TagAutoCompleteHelper(WebService webService) {
        this.webService = webService;
    }

    public abstract void onTagSuggestionsReceived(List<String> items);

    public void getSuggestions(String text) {
        // For example, "java and andr" gives "andr"; a text that ends in a space gives "" and
        // clears the suggestions.
        final String word = text == null ? "" : text.substring(text.lastIndexOf(' ') + 1).trim();
        currentWord = word;
        if (word.isEmpty()) {
            onTagSuggestionsReceived(new ArrayList<String>());
            return;
        }
        webService.request(TagResult.class, "Discussion/AutocompleteTags", ParamMap.create().add("query", word),
                new Response.Listener<TagResult>() {
                    @Override
                    public void onResponse(TagResult response) {
                        if (word.equals(currentWord) && response.isSuccessful() && response.tags != null)
                            onTagSuggestionsReceived(response.tags);
                    }
                });
    }

    public static class TagResult extends ServiceResult {
        private List<String> tags;
    }
}
