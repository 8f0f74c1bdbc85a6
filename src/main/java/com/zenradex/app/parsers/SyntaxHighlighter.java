/*
 * Turns source text into coloured spans. The constructor compiles one combined pattern per
 * language key. parse runs that pattern over the code and takes the colour for whichever of the
 * four capture groups matched from the current palette. setTheme only swaps the palette read by
 * later parse calls; spans already built keep their colours.
 */
package com.zenradex.app.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Colours code by language: comments, strings, numbers and keywords (for HTML its tags and
 * attributes, for CSS its properties). Theme 1 is light, 2 dark.
 */
public class SyntaxHighlighter {
    /**
     * Either quote style; a backslash escapes any character and a string cannot cross a line
     * break, so an unclosed quote colours nothing.
     */
    private static final String STRINGS = "\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*'";
    /**
     * The leading word boundary keeps digits inside names plain: in "x1" there is no boundary
     * before 1, while "3.14" is one number.
     */
    private static final String NUMBERS = "\\b\\d+(?:\\.\\d+)?";
    /**
     * With DOTALL the lazy .*? lets a block comment span lines, and $, the end of input here,
     * colours an unclosed comment to the end.
     */
    private static final String C_COMMENTS = "//[^\\n]*|/\\*.*?(?:\\*/|$)";
    private static final String C_KEYWORDS = "auto bool break case char const continue default do double else enum "
            + "false float for if int long return short signed sizeof static struct switch true typedef unsigned void while";

    // Group 1 comments, 2 strings, 3 numbers, 4 keywords (tags, properties).
    private static final int[] LIGHT = {0xFF8C8C8C, 0xFF067D17, 0xFFB35900, 0xFF0033B3};
    private static final int[] DARK = {0xFF7F8C8D, 0xFFC3E88D, 0xFFF78C6C, 0xFF82AAFF};

    private final Map<String, Pattern> patterns = new HashMap<>();
    private int[] colors = LIGHT;

    public SyntaxHighlighter() {
        String cpp = C_KEYWORDS + " catch class delete explicit friend inline namespace new nullptr operator private "
                + "protected public template this throw try using virtual";
        add("c", C_COMMENTS, words(C_KEYWORDS) + "|#\\s*\\w+");
        add("cpp", C_COMMENTS, words(cpp) + "|#\\s*\\w+");
        add("java", C_COMMENTS, words("abstract boolean break byte case catch char class continue default do double "
                + "else extends false final finally float for if implements import instanceof int interface long new "
                + "null package private protected public return short static super switch this throw throws true try "
                + "void while"));
        add("py", "#[^\\n]*", words("and as break class continue def del elif else except False finally for from "
                + "global if import in is lambda None not or pass raise return True try while with yield"));
        add("js", C_COMMENTS, words("break case catch class const continue default delete do else false finally for "
                + "function if in instanceof let new null return switch this throw true try typeof undefined var "
                + "void while"));
        add("php", C_COMMENTS + "|#[^\\n]*", words("array as break case class const continue default echo else elseif "
                + "false for foreach function if new null private public return static switch true while") + "|<\\?php|\\?>|\\$\\w+");
        // For HTML the keyword group takes tag names with their opening bracket, closing brackets,
        // and attribute names followed by =.
        add("html", "<!--.*?(?:-->|$)", "</?[a-zA-Z][\\w-]*|/?>|\\b[\\w-]+(?==)");
        add("css", "/\\*.*?(?:\\*/|$)", "[\\w-]+(?=\\s*:)|@[\\w-]+");
    }

    private static String words(String keywords) {
        // Turns a space-separated list into a whole-word alternation, e.g. "if else" becomes
        // \b(?:if|else)\b.
        return "\\b(?:" + keywords.replace(' ', '|') + ")\\b";
    }

    private void add(String language, String comments, String keywords) {
        // Since find scans left to right, the token that starts first wins and covers what it
        // spans: a // inside a string keeps the string colour, and a quote inside a comment keeps
        // the comment colour.
        patterns.put(language, Pattern.compile("(" + comments + ")|(" + STRINGS + ")|(" + NUMBERS + ")|(" + keywords + ")", Pattern.DOTALL));
    }

    public void setTheme(int theme) {
        colors = theme == 2 ? DARK : LIGHT;
    }

    /** Styles over the whole code, in order; none for a language it does not know. */
    public List<SpanStyle> parse(String language, String code) {
        List<SpanStyle> styles = new ArrayList<>();
        Pattern pattern = patterns.get(language);
        if (pattern == null || code == null)
            return styles;
        Matcher matcher = pattern.matcher(code);
        while (matcher.find()) {
            for (int group = 1; group <= 4; group++) {
                // Only one group is non-null per match of an alternation; the length check keeps
                // zero-length matches from adding empty spans.
                if (matcher.group(group) != null && matcher.end() > matcher.start()) {
                    styles.add(new SpanStyle(matcher.start(), matcher.end(), colors[group - 1]));
                    break;
                }
            }
        }
        return styles;
    }
}
