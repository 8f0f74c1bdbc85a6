/*
 * An output panel made of a monospace, selectable text area in a fixed-height scroller, with a
 * loading spinner centred on top of it. It starts hidden, light-themed and not loading. action and
 * hide only toggle visibility; the text and the spinner are driven separately through setCode,
 * clearCode and setLoading.
 */
package com.zenradex.app.views.playground;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Panel that shows a run's output below the code editor. It is closed until a run opens it.
 */
public class CodeOutputView extends FrameLayout {

    private final TextView output;
    private final ProgressBar progressBar;

    public CodeOutputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ScrollView scrollView = new ScrollView(context);
        output = new TextView(context);
        output.setTypeface(Typeface.MONOSPACE);
        output.setTextIsSelectable(true);
        output.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
        scrollView.addView(output);
        // The output area is always 160 dp tall, and longer output scrolls inside it.
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (160 * density)));
        progressBar = new ProgressBar(context);
        // The frame layout draws the spinner centred over the text.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The initial state has to be set here because callers may open the panel before calling
        // any setter.
        setLoading(false);
        setTheme(1);
        setVisibility(GONE);
    }

    /** Closes the panel; animate is not used, the panel closes at once. */
    public void hide(boolean animate) {
        setVisibility(GONE);
    }

    /** Opens the panel. */
    public void action() {
        setVisibility(VISIBLE);
    }

    /** 1 light, 2 dark. */
    public void setTheme(int theme) {
        // Any theme value other than 2 gets the light colours.
        setBackgroundColor(theme == 2 ? Color.parseColor("#1C262B") : Color.parseColor("#ECEFF1"));
        output.setTextColor(theme == 2 ? Color.parseColor("#EEFFFF") : Color.parseColor("#212121"));
    }

    public void clearCode() {
        output.setText("");
    }

    public void setLoading(boolean loading) {
        // Only the spinner changes; the text shown stays.
        progressBar.setVisibility(loading ? VISIBLE : GONE);
    }

    public void setCode(String text) {
        output.setText(text);
    }
}
