/*
 * A code editor field that reports selection, scroll and touch events to optional listeners and
 * adds line-level editing helpers. The helpers read the text and the selection start, find the
 * caret's line by searching for newlines, and use the comment tokens of the language set through
 * setLanguage. commentLine edits the text in place and then calls the styling listener so the
 * caller can redraw highlighting.
 */
package com.zenradex.app.views.playground;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * The code editor's text field. Selection, scroll and touch are reported to the listeners set
 * here; the secondary touch listener sees every event in addition to the normal handling.
 */
public class AdvancedEditText extends EditText {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    public interface OnApplyStilingListener {
        void onApply();
    }

    /**
     * Null or an unrecognised value gets the "//" comment style.
     */
    private String language;
    private OnSelectionChangedListener selectionChangedListener;
    private OnScrollChangedListener scrollChangedListener;
    /**
     * Its return value is ignored, so it cannot stop the normal touch handling.
     */
    private View.OnTouchListener touchSecondaryListener;
    private OnApplyStilingListener applyStilingListener;

    public AdvancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        selectionChangedListener = listener;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollChangedListener = listener;
    }

    public void setOnTouchSecondaryListener(View.OnTouchListener listener) {
        touchSecondaryListener = listener;
    }

    public void setOnApplyStilingListener(OnApplyStilingListener listener) {
        applyStilingListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // TextView calls this from its constructor, before any listener is set.
        if (selectionChangedListener != null)
            selectionChangedListener.onSelectionChanged(selStart, selEnd);
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        if (scrollChangedListener != null)
            scrollChangedListener.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs before the EditText's own handling.
        if (touchSecondaryListener != null)
            touchSecondaryListener.onTouch(this, event);
        return super.onTouchEvent(event);
    }

    /** The comment that a line starts with in the language: its start and its end ("" for none). */
    private String[] getLineComment() {
        // Returns the start token and end token; an empty end token matches any line ending in
        // commentLine.
        String lang = language == null ? "" : language;
        switch (lang) {
            case "py":
                return new String[]{"#", ""};
            case "html":
                return new String[]{"<!--", "-->"};
            case "css":
                return new String[]{"/*", "*/"};
            default:
                return new String[]{"//", ""};
        }
    }

    private int getLineStart(int offset) {
        // Index just after the previous newline, or 0 on the first line. Example: for "ab\ncd" and
        // offset 4, the newline at index 2 gives 3; offset 0 gives lastIndexOf(-1) + 1 = 0.
        return getText().toString().lastIndexOf('\n', offset - 1) + 1;
    }

    /** True when the caret is behind the start of a comment on its line. */
    public boolean isLineCommented() {
        // getSelectionStart is -1 without a selection, hence the clamp to 0.
        int caret = Math.max(0, getSelectionStart());
        // A comment start anywhere between the line start and the caret counts. For example, "x =
        // 1 # n" with the caret at the end is true for "py", and false with the caret before "#".
        return getText().toString().substring(getLineStart(caret), caret).contains(getLineComment()[0]);
    }

    /** The leading spaces of the line before the caret's, the one on which Enter was typed. */
    public int getLineIndentation() {
        String text = getText().toString();
        // After Enter, the character before the caret is the new newline, so its line is the one
        // just left.
        int lineEnd = Math.max(0, getSelectionStart() - 1);
        int start = getLineStart(lineEnd);
        int count = 0;
        // Counts spaces only; a tab ends the count. Example: "  ab\n" with the caret at 5 gives
        // lineEnd 4, line start 0 and a count of 2.
        while (start + count < lineEnd && text.charAt(start + count) == ' ')
            count++;
        return count;
    }

    /** Comments the caret's line out, or in again when it is a comment; then asks for styling. */
    public void commentLine() {
        String[] comment = getLineComment();
        String text = getText().toString();
        int caret = Math.max(0, getSelectionStart());
        int start = getLineStart(caret);
        // The line runs to the next newline or to the end of the text.
        int end = text.indexOf('\n', caret);
        if (end < 0)
            end = text.length();
        String line = text.substring(start, end);
        String code = line.trim();
        // Because code starts with a non-whitespace character, its first match sits right after
        // the leading whitespace. An empty line gives indent 0.
        int indent = line.indexOf(code);
        // Toggles: the line is uncommented only when it both starts and ends with the tokens.
        if (code.startsWith(comment[0]) && code.endsWith(comment[1])) {
            // Example for "py": "# print(1)" becomes "print(1)".
            code = code.substring(comment[0].length(), code.length() - comment[1].length()).trim();
        } else {
            code = comment[0] + " " + code + (comment[1].isEmpty() ? "" : " " + comment[1]);
        }
        // Replaces only the trimmed text, keeping the indentation and any trailing whitespace.
        getText().replace(start + indent, start + indent + line.trim().length(), code);
        // Called after the edit so styling sees the new text.
        if (applyStilingListener != null)
            applyStilingListener.onApply();
    }

    public void setTheme(int theme) {
        // Theme 2 is dark and uses light text; any other value uses dark text.
        setTextColor(theme == 2 ? Color.parseColor("#EEFFFF") : Color.parseColor("#212121"));
    }
}
