/*
 * Immutable record of one coloured span that SyntaxHighlighter.parse produces, with start
 * inclusive and end exclusive, as the matcher reports them.
 */
package com.zenradex.app.parsers;

/**
 * A colour over the characters [start, end) of the parsed code.
 */
public class SpanStyle {
    private int start;
    private int end;
    private int color;

    public SpanStyle(int start, int end, int color) {
        this.start = start;
        this.end = end;
        this.color = color;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getColor() {
        return color;
    }
}
