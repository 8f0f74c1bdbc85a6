package com.zenradex.app.parsers;

import java.util.List;

/**
 * Colours code by language. Theme 1 is light, 2 dark.
 */
public class SyntaxHighlighter {
    private int theme;

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public List<SpanStyle> parse(String language, String code) {
        throw new UnsupportedOperationException("J15: syntax highlighting");
    }
}
