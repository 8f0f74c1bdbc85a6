package com.zenradex.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Completion words for the code editor; currentWord is the typed prefix, textSize the editor's
 * base text size in px.
 */
public class AutoCompleteListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> items;
    private String currentWord;
    private float textSize;

    public AutoCompleteListAdapter(Context context, ArrayList<String> items, String currentWord, float textSize) {
        this.context = context;
        this.items = items;
        this.currentWord = currentWord;
        this.textSize = textSize;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        throw new UnsupportedOperationException("J15: completion rows");
    }
}
