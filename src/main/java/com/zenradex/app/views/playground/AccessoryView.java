package com.zenradex.app.views.playground;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Bar of extra keys above the keyboard; a tapped key's text goes to the IAccessoryView ("Tab" for
 * the tab key).
 */
public class AccessoryView extends LinearLayout {

    public interface IAccessoryView {
        void onButtonAccessoryViewClicked(String text);
    }

    private IAccessoryView accessoryInterface;
    private boolean useDynamicStrings;

    public AccessoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterface(IAccessoryView accessoryInterface) {
        this.accessoryInterface = accessoryInterface;
    }

    public void setUseDynamicStrings(boolean useDynamicStrings) {
        this.useDynamicStrings = useDynamicStrings;
    }

    public void setLanguage(String language) {
        throw new UnsupportedOperationException("J15: accessory keys for a language");
    }

    public String getLanguage() {
        throw new UnsupportedOperationException("J15: accessory keys for a language");
    }
}
