/*
 * Builds a menu item's action view in code: an icon filling the view, with a small accent-coloured
 * pill at its top end. initialize copies the item's id, icon and title, and setCount updates the
 * pill afterward.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.R;

/**
 * Action view of a menu item: the item's icon with a count badge, hidden at 0. It takes the item's
 * id, so its clicks can be told apart like the item's.
 */
public class ActionMenuItemBadgeView extends FrameLayout {

    private final ImageView iconView;
    private final TextView badgeView;

    public ActionMenuItemBadgeView(Context context) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        // The theme's action bar item background gives it the same press feedback as a plain
        // action item; the attribute array is recycled right after.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarItemBackground});
        setBackground(a.getDrawable(0));
        a.recycle();
        setMinimumWidth((int) (48 * dp));

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        badgeView = new TextView(context);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setMinWidth((int) (16 * dp));
        badgeView.setPadding((int) (4 * dp), 0, (int) (4 * dp), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.app_accent_color));
        background.setCornerRadius(8 * dp);
        badgeView.setBackground(background);
        // 16dp tall with an 8dp corner radius, so the ends are fully round, and a single digit at
        // the 16dp minimum width shows as a circle.
        LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (16 * dp), Gravity.TOP | Gravity.END);
        badgeParams.setMargins(0, (int) (8 * dp), (int) (6 * dp), 0);
        addView(badgeView, badgeParams);
        // Starts hidden until a positive count is set.
        setCount(0);
    }

    public void initialize(MenuItem item) {
        setId(item.getItemId());
        iconView.setImageDrawable(item.getIcon());
        setContentDescription(item.getTitle());
    }

    public void setCount(int count) {
        // Counts above 99 show as "99+", e.g. 150; zero or a negative count hides the badge.
        badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
        badgeView.setVisibility(count > 0 ? VISIBLE : GONE);
    }
}
