/*
 * Draws a level label and an XP readout on one text line, with a rounded progress bar along the
 * bottom edge. setValueAnimated stores the thresholds and the starting point, then runs a
 * ValueAnimator that rewrites xp on every frame and raises level whenever xp crosses the next
 * threshold. onDraw reads levels, level and xp, and getFraction turns them into how full the bar
 * is. The only state between the animator and the drawing is these three fields.
 */
package com.zenradex.app.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zenradex.app.R;

/**
 * A bar of the XP within the current level, with the level and the XP above it. Level thresholds
 * are total XP values: levels[l - 1] is where level l starts.
 */
public class LevelProgressBar extends View {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so that onDraw allocates no rectangle.
     */
    private final RectF rect = new RectF();
    private final float barHeight;
    /**
     * Null until setValueAnimated runs; with null thresholds the bar is empty and no " / next"
     * target is shown.
     */
    private int[] levels;
    /**
     * Level 0 is treated as outside the thresholds, so it never advances and its bar is drawn
     * full.
     */
    private int level;
    private int xp;
    /**
     * Kept so a new call or a detach can cancel a running fill; otherwise two animators would both
     * write xp.
     */
    private ValueAnimator animator;

    public LevelProgressBar(Context context) {
        this(context, null);
    }

    public LevelProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        textPaint.setColor(0xde000000);
        trackPaint.setColor(0x1f000000);
        barPaint.setColor(ContextCompat.getColor(context, R.color.app_accent_color));
        barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    }

    /** Starts at fromXp in fromLevel and fills by gainedXp, moving up the levels it passes. */
    public void setValueAnimated(int[] levels, int fromLevel, int fromXp, int gainedXp) {
        // Level and xp jump to the start at once, and the invalidate below shows them during the
        // 300 ms start delay.
        this.levels = levels;
        level = fromLevel;
        xp = fromXp;
        if (animator != null)
            animator.cancel();
        animator = ValueAnimator.ofInt(fromXp, fromXp + gainedXp);
        animator.setDuration(1500);
        animator.setStartDelay(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                xp = (Integer) animation.getAnimatedValue();
                // Level only climbs here and never falls back. For example, with levels {0, 100,
                // 250}, fromLevel 1, fromXp 90 and gainedXp 200, level becomes 2 when xp reaches
                // 100 and 3 when it reaches 250. Level 3 equals levels.length, so the loop stops
                // there.
                while (levels != null && level > 0 && level < levels.length && xp >= levels[level])
                    level++;
                invalidate();
            }
        });
        animator.start();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the update listener from running against a view that is no longer shown.
        if (animator != null)
            animator.cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is one text line plus half a line of gap, the bar and the vertical padding; width
        // falls back to the framework default.
        int height = (int) (textPaint.getFontSpacing() * 1.5f + barHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        // ascent() is negative, so subtracting it puts the top of the text at the top padding.
        float baseline = getPaddingTop() - textPaint.ascent();
        // Past the last threshold there is no next target, so only "xp XP" is drawn.
        String next = levels != null && level > 0 && level < levels.length ? " / " + levels[level] : "";
        String xpText = xp + next + " XP";
        canvas.drawText(getResources().getString(R.string.level_progress_level, level), left, baseline, textPaint);
        // Right-aligns the XP text by measuring its width.
        canvas.drawText(xpText, right - textPaint.measureText(xpText), baseline, textPaint);

        // The bar sits on the bottom padding: first the full-width track, then the filled part
        // over it.
        float top = getHeight() - getPaddingBottom() - barHeight;
        rect.set(left, top, right, top + barHeight);
        canvas.drawRoundRect(rect, barHeight / 2, barHeight / 2, trackPaint);
        // Example: with a 200 px width and a fraction of 0.5, the fill ends 100 px from the left.
        rect.right = left + (right - left) * getFraction();
        canvas.drawRoundRect(rect, barHeight / 2, barHeight / 2, barPaint);
    }

    /** The part of the current level done; a level past the thresholds is full. */
    private float getFraction() {
        // An empty bar before any data is set.
        if (levels == null)
            return 0;
        // Covers level 0 as well as any level at or past the last threshold.
        if (level <= 0 || level >= levels.length)
            return 1;
        int start = levels[level - 1];
        int end = levels[level];
        // Example: levels {0, 100, 250}, level 2 and xp 175 give (175 - 100) / 150 = 0.5. Equal
        // thresholds count as full to avoid dividing by zero, and the result is clamped to 0..1.
        return end <= start ? 1 : Math.max(0, Math.min(1, (xp - start) / (float) (end - start)));
    }
}
