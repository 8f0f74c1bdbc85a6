package com.zenradex.app.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * One row per language, in the order of the arrays, so a row index is an index into each of them.
 */
public class CodeLanguageSelectionAdapter extends BaseAdapter {
    private String[] names;
    private String[] extensions;
    private String[] colors;

    public CodeLanguageSelectionAdapter(String[] names, String[] extensions, String[] colors) {
        this.names = names;
        this.extensions = extensions;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        throw new UnsupportedOperationException("J14: language rows");
    }
}
