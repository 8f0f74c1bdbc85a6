/*
 * Builds a centred vertical stack of a spinner, a message and a retry button in code, and lets one
 * int mode decide which of them are visible. Every setter that changes something the visibility
 * depends on calls setMode again with the current mode, so the view updates at once. The button
 * calls the retry Runnable only if one is set, and it is shown only in the error mode.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenradex.app.R;

/**
 * Stands in for content that is loading. Mode 0 hides it, 1 shows a spinner with the loading text,
 * 2 shows the error text with a button that runs the retry listener.
 */
public class LoadingView extends LinearLayout {

    private final ProgressBar progressBar;
    private final TextView messageView;
    private final Button button;
    /**
     * Any value other than 0, 1 or 2 shows the view with the loading text, no spinner and no
     * button.
     */
    private int mode;
    /**
     * Default texts; they are swapped through setLoadingRes and setErrorRes.
     */
    private int loadingRes = R.string.loading;
    private int errorRes = R.string.internet_connection_failed;
    private Runnable onRetryListener;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        // The children must exist before setMode below, which changes their visibility and text.
        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, padding / 2, 0, padding / 2);
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        button = new Button(context);
        button.setText(R.string.action_retry);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRetryListener != null)
                    onRetryListener.run();
            }
        });
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Gives the message its default dark-on-light colour.
        setDarkModeEnabled(false);
        // Starts hidden.
        setMode(0);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        setVisibility(mode == 0 ? GONE : VISIBLE);
        progressBar.setVisibility(mode == 1 ? VISIBLE : GONE);
        // The text is set even when the view is hidden, so it is already right when the mode
        // changes later.
        messageView.setText(mode == 2 ? errorRes : loadingRes);
        // Without a listener there is nothing to retry, so the button stays hidden even in mode 2.
        button.setVisibility(mode == 2 && onRetryListener != null ? VISIBLE : GONE);
    }

    public void setLoadingRes(@StringRes int loadingRes) {
        this.loadingRes = loadingRes;
        // Re-applies the mode so a new text shows without the caller setting the mode again.
        setMode(mode);
    }

    public void setErrorRes(@StringRes int errorRes) {
        this.errorRes = errorRes;
        setMode(mode);
    }

    public void setButtonRes(@StringRes int buttonRes) {
        // The button text does not depend on the mode, so there is no refresh here.
        button.setText(buttonRes);
    }

    /** Null hides the button. */
    public void setOnRetryListener(Runnable onRetryListener) {
        this.onRetryListener = onRetryListener;
        setMode(mode);
    }

    /** Light text for a dark background. */
    public void setDarkModeEnabled(boolean enabled) {
        // The non-dark colour is semi-transparent black.
        messageView.setTextColor(enabled ? Color.WHITE : 0x8a000000);
    }
}
