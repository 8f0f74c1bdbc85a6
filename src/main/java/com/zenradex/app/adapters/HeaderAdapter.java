/*
 * Base for list adapters that can also say which of their items is currently selected.
 */
package com.zenradex.app.adapters;

import android.widget.BaseAdapter;

/**
 * Adapter of the header list shown above a screen; one item is the selected one.
 */
public abstract class HeaderAdapter extends BaseAdapter {

    public abstract int getSelectedPosition();
}
