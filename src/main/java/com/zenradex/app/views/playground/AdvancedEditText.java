package com.zenradex.app.views.playground;

import android.content.Context;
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

    private String language;
    private OnSelectionChangedListener selectionChangedListener;
    private OnScrollChangedListener scrollChangedListener;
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
        if (touchSecondaryListener != null)
            touchSecondaryListener.onTouch(this, event);
        return super.onTouchEvent(event);
    }

    public boolean isLineCommented() {
        throw new UnsupportedOperationException("J15: comment detection");
    }

    public int getLineIndentation() {
        throw new UnsupportedOperationException("J15: line indentation");
    }

    public void commentLine() {
        throw new UnsupportedOperationException("J15: comment line");
    }

    public void setTheme(int theme) {
        throw new UnsupportedOperationException("J15: editor theme");
    }
}
