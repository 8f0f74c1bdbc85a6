/*
 * Builds the rows of a completion list for the code editor. Each row is a single-line monospace
 * TextView sized from textSize, with the part of the word already typed shown in bold.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenradex.app.R;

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
        // A recycled row already has its style, so only a new row is configured.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(context);
            row.setTypeface(Typeface.MONOSPACE);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setSingleLine(true);
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Horizontal padding is half the text size, so 28px text gives 14px on each side; the
            // row height comes from a dimension resource instead.
            row.setPadding((int) (textSize / 2), 0, (int) (textSize / 2), 0);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    context.getResources().getDimensionPixelSize(R.dimen.autocomplete_list_view_item_size)));
        }
        // The typed part of the word is shown in bold.
        String item = items.get(position);
        SpannableString text = new SpannableString(item);
        // The match ignores the item's case, then bolds currentWord.length() characters: with
        // "pri" typed, "Println" shows "Pri" in bold. An item that does not start with the typed
        // part stays plain.
        if (item.toLowerCase().startsWith(currentWord))
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, currentWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        row.setText(text);
        return row;
    }
}
