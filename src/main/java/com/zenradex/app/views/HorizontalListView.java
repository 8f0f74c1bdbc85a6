/*
 * Lays out every adapter item at once inside one horizontal LinearLayout, with no recycling while
 * scrolling. setAdapter attaches a data observer that rebuilds the row on any change. The stored
 * selection is reapplied on each rebuild, so it survives data updates.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.zenradex.app.adapters.HeaderAdapter;

/**
 * A horizontally scrolling row of the adapter's item views; the selected item is marked selected
 * and scrolled into view.
 */
public class HorizontalListView extends HorizontalScrollView {

    private final LinearLayout itemContainer;
    private HeaderAdapter adapter;
    private int selection = -1;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView holds a single child, so all items go in this container.
        addView(itemContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Null empties the list. */
    public void setAdapter(HeaderAdapter adapter) {
        // Detaching from the old adapter first keeps its later changes from rebuilding this view.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        populate();
    }

    public void setSelection(int position) {
        selection = position;
        for (int i = 0; i < itemContainer.getChildCount(); i++)
            itemContainer.getChildAt(i).setSelected(i == position);
        // An out-of-range position only clears the marks; it is still stored and applied if items
        // appear at that position later.
        if (position >= 0 && position < itemContainer.getChildCount()) {
            final View item = itemContainer.getChildAt(position);
            post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the widths are laid out; this scrolls to centre the item, e.g.
                    // width 400 and an item at left 600 with width 100 gives 450.
                    smoothScrollTo(item.getLeft() - (getWidth() - item.getWidth()) / 2, 0);
                }
            });
        }
    }

    private void populate() {
        // Existing item views are handed back to the adapter for reuse.
        View[] old = new View[itemContainer.getChildCount()];
        for (int i = 0; i < old.length; i++)
            old[i] = itemContainer.getChildAt(i);
        itemContainer.removeAllViews();
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            // The old view at the same position is passed as the convert view; positions beyond
            // the old count get null.
            View item = adapter.getView(i, i < old.length ? old[i] : null, itemContainer);
            item.setSelected(i == selection);
            itemContainer.addView(item);
        }
    }
}
