/*
 * Places a header above a RecyclerView that sits in the same parent. attachTo adds an item
 * decoration that pushes item 0 down by the header's current height, and it moves the header with
 * translationY on every scroll and on every layout change of the header. attachTo must run before
 * scrolling and layout, because until then no listener keeps the header in place. The RecyclerView
 * must have a layout manager when the header's position is updated.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A header laid over the top of a RecyclerView (both in the same parent): the list's first item
 * is pushed down by the header's height and the header scrolls along with it.
 */
public class RecyclerViewHeader extends FrameLayout {

    /**
     * Null until attachTo is called.
     */
    private RecyclerView recyclerView;

    public RecyclerViewHeader(Context context) {
        this(context, null);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachTo(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The header's height is read each time offsets are computed, so it changes only
                // when the decorations are invalidated.
                if (parent.getChildAdapterPosition(view) == 0)
                    outRect.top = getHeight();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updatePosition();
            }
        });
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A change in height makes the list recompute the gap above item 0.
                if (bottom - top != oldBottom - oldTop)
                    RecyclerViewHeader.this.recyclerView.invalidateItemDecorations();
                updatePosition();
            }
        });
    }

    /** Follows the first item; hidden above the list once that item is scrolled out. */
    private void updatePosition() {
        // decoratedTop includes the gap added above, so the header's top follows the top of that
        // gap. Example: with the list and the header both at top 0 and the list scrolled by 30 px,
        // the translation is -30. With no adapter or an empty list the header stays in place; when
        // item 0 is not laid out, the header is moved up by its own height.
        RecyclerView.ViewHolder first = recyclerView.findViewHolderForAdapterPosition(0);
        if (first != null)
            setTranslationY(recyclerView.getTop() + recyclerView.getLayoutManager().getDecoratedTop(first.itemView) - getTop());
        else if (recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0)
            setTranslationY(0);
        else
            setTranslationY(-getHeight());
    }
}
