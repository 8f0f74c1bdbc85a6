/*
 * Lists code languages as rows, each showing the language's extension on a colored badge beside
 * its name, all taken from three parallel arrays.
 */
package com.zenradex.app.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenradex.app.R;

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
        // The count comes from names, so extensions and colors must be at least as long.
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
        View row = convertView;
        // Inflated with the parent for its layout params but not attached; the adapter view adds
        // it.
        if (row == null)
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_code_language_item, parent, false);
        TextView extension = (TextView) row.findViewById(R.id.code_language);
        extension.setText(extensions[position]);
        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB"; a string it cannot parse
        // throws IllegalArgumentException.
        extension.setBackgroundColor(Color.parseColor(colors[position]));
        ((TextView) row.findViewById(R.id.name)).setText(names[position]);
        return row;
    }
}
