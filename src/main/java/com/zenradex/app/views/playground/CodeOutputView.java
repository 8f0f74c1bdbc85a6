package com.zenradex.app.views.playground;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Panel that shows a run's output below the code editor.
 */
public class CodeOutputView extends FrameLayout {

    public CodeOutputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hide(boolean animate) {
        throw new UnsupportedOperationException("J15: code output panel");
    }

    public void action() {
        throw new UnsupportedOperationException("J15: code output panel");
    }

    public void setTheme(int theme) {
        throw new UnsupportedOperationException("J15: code output theme");
    }

    public void clearCode() {
        throw new UnsupportedOperationException("J15: code output");
    }

    public void setLoading(boolean loading) {
        throw new UnsupportedOperationException("J15: code output");
    }

    public void setCode(String output) {
        throw new UnsupportedOperationException("J15: code output");
    }
}
