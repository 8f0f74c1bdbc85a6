/*
 * Supplies divider lines to a RecyclerView in two steps that must agree: getItemOffsets reserves
 * the divider's intrinsic thickness after each item, and onDraw paints the divider into that gap.
 * Without the theme's listDivider drawable it does neither.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider between the items of a linear list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;

    /** orientation is LinearLayoutManager.VERTICAL or HORIZONTAL. */
    public DividerItemDecoration(Context context, int orientation) {
        // Read from the theme, so the look and thickness follow the activity's theme; both methods
        // check it for null.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null)
            return;
        boolean vertical = orientation == LinearLayoutManager.VERTICAL;
        // start and end span the cross axis inside the list's padding: left to right for a
        // vertical list, top to bottom for a horizontal one.
        int start = vertical ? parent.getPaddingLeft() : parent.getPaddingTop();
        int end = vertical ? parent.getWidth() - parent.getPaddingRight() : parent.getHeight() - parent.getPaddingBottom();
        // No divider after the last item.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (vertical) {
                // Placed just past the child's margin and moved with its translation, so the
                // divider follows items while they animate.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(start, top, end, top + divider.getIntrinsicHeight());
            } else {
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                divider.setBounds(left, start, left + divider.getIntrinsicWidth(), end);
            }
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null)
            return;
        if (orientation == LinearLayoutManager.VERTICAL)
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        else
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
    }
}
