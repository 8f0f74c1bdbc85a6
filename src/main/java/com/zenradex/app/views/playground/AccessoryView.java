/*
 * Shows a horizontally scrolling row of key buttons built from a string array and reports each
 * tapped key's text to the interface set through setInterface. setLanguage picks the array and
 * rebuilds the row. setUseDynamicStrings must be called before it to have any effect, because the
 * choice is made only while the row is being built.
 */
package com.zenradex.app.views.playground;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenradex.app.R;

/**
 * Bar of extra keys above the keyboard; a tapped key's text goes to the IAccessoryView ("Tab" for
 * the tab key).
 */
public class AccessoryView extends LinearLayout {

    public interface IAccessoryView {
        void onButtonAccessoryViewClicked(String text);
    }

    private IAccessoryView accessoryInterface;
    /**
     * Read only inside setLanguage.
     */
    private boolean useDynamicStrings;
    private String language;
    private final LinearLayout keys;

    public AccessoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Wraps the row in a horizontal scroller so that a long row can be scrolled sideways
        // instead of being clipped.
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        keys = new LinearLayout(context);
        scrollView.addView(keys);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setInterface(IAccessoryView accessoryInterface) {
        this.accessoryInterface = accessoryInterface;
    }

    public void setUseDynamicStrings(boolean useDynamicStrings) {
        this.useDynamicStrings = useDynamicStrings;
    }

    /** Shows the keys of the language: its own array (one-app build) or the common one. */
    public void setLanguage(String language) {
        this.language = language;
        int keysRes = 0;
        // Looks up a per-language array by its resource name, and getIdentifier returns 0 when no
        // such array exists. For example, for the language "py" the name looked up is
        // accessory_keys_py.
        if (useDynamicStrings && language != null)
            keysRes = getResources().getIdentifier("accessory_keys_" + language, "array", getContext().getPackageName());
        // Falls back to the common keys when the lookup was off or found nothing.
        if (keysRes == 0)
            keysRes = R.array.accessory_keys;
        // Clears the old keys so that repeated calls do not stack rows.
        keys.removeAllViews();
        // 12 dp turned into pixels.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (final String key : getResources().getStringArray(keysRes)) {
            TextView button = new TextView(getContext());
            button.setText(key);
            button.setTypeface(Typeface.MONOSPACE);
            button.setPadding(padding, padding, padding, padding);
            // Each listener captures its own key text, and the current interface is read at tap
            // time.
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (accessoryInterface != null)
                        accessoryInterface.onButtonAccessoryViewClicked(key);
                }
            });
            keys.addView(button);
        }
    }

    public String getLanguage() {
        return language;
    }
}
