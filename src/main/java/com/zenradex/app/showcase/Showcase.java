/*
 * Plays a sequence of highlight overlays over an activity's window, one at a time. startSequence
 * waits the sequence's start delay, then show adds a full-window overlay for one item. Tapping it
 * removes that overlay and calls show for the next index, and reaching the end stores the flag
 * that isDismissed reads.
 */
package com.zenradex.app.showcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenradex.app.App;

/**
 * Runs intro sequences over an activity. A sequence that was shown or dismissed once is not shown
 * again; that state is kept in storage under "showcase_" + sequence id.
 */
public class Showcase {
    private Activity activity;

    public Showcase(Activity activity) {
        this.activity = activity;
    }

    public boolean isDismissed(String sequenceId) {
        // Stays false until a sequence has been played to its end; it reads the same key that show
        // writes.
        return App.getInstance().getStorage().getBoolean("showcase_" + sequenceId, false);
    }

    /**
     * After the start delay, shows the items one by one over the window; a tap goes on. Callers ask
     * isDismissed first.
     */
    public void startSequence(final ShowcaseSequence sequence) {
        if (activity == null)
            return;
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                show(root, sequence, 0);
            }
        }, sequence.startDelay);
    }

    private void show(final ViewGroup root, final ShowcaseSequence sequence, final int index) {
        // Stops the chain when the activity is going away; the flag is then not stored, so the
        // sequence runs again next time.
        if (activity.isFinishing())
            return;
        // An empty sequence reaches this at index 0 and is marked shown without any overlay.
        if (index == sequence.items.size()) {
            App.getInstance().getStorage().setBoolean("showcase_" + sequence.id, true);
            return;
        }
        final View overlay = new Overlay(activity, sequence.items.get(index));
        // Setting a click listener also makes the overlay clickable, so a tap anywhere advances
        // and does not reach the views beneath.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.removeView(overlay);
                show(root, sequence, index + 1);
            }
        });
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Dims the window but for a ring around the item's view, with the item's texts at the bottom. */
    private static class Overlay extends FrameLayout {
        private final ShowcaseItem item;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Overlay(Context context, ShowcaseItem item) {
            super(context);
            this.item = item;
            // FrameLayout skips onDraw by default; without this the dim and the ring would not be
            // drawn.
            setWillNotDraw(false);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) (24 * getResources().getDisplayMetrics().density);
            texts.setPadding(padding, padding, padding, padding * 3);
            for (int res : new int[]{item.titleRes, item.messageRes}) {
                // A zero resource id means that text was not set, so no view is added for it.
                if (res == 0)
                    continue;
                TextView text = new TextView(context);
                text.setText(res);
                text.setTextColor(Color.WHITE);
                text.setTextSize(res == item.titleRes ? 22 : 16);
                texts.addView(text);
            }
            addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.argb(200, 0, 0, 0));
            int[] target = new int[2];
            int[] self = new int[2];
            item.view.getLocationInWindow(target);
            // Both positions are in window coordinates, so their difference places the target's
            // centre in the overlay's own space.
            getLocationInWindow(self);
            // Half the larger side, scaled: a 48x40 view with scale 1.2 gives a radius of 28.8 px.
            float radius = item.radiusScale * Math.max(item.view.getWidth(), item.view.getHeight()) / 2f;
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
            canvas.drawCircle(target[0] - self[0] + item.view.getWidth() / 2f,
                    target[1] - self[1] + item.view.getHeight() / 2f, radius, paint);
        }
    }
}
