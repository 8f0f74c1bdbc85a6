/*
 * Stops link text from swallowing touches meant for its parent. LocalLinkMovementMethod handles
 * only touches that land on a ClickableSpan and returns false for all others. It flags a hit on
 * the owning TextViewFixTouchConsume, whose onTouchEvent then reports the event as consumed only
 * when the flag was set. The flag is cleared before every event, so the result reflects the
 * current touch alone.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView with links that consumes only the touches that hit a link, so taps elsewhere reach
 * its parent (e.g. a list row). Use it with LocalLinkMovementMethod.
 */
public class TextViewFixTouchConsume extends AppCompatTextView {

    /**
     * Set by LocalLinkMovementMethod while super.onTouchEvent runs.
     */
    private boolean linkHit;

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Must be cleared before super, which calls the movement method that may set it.
        linkHit = false;
        boolean handled = super.onTouchEvent(event);
        // With a movement method, only link hits are consumed; without one, the TextView's own
        // result is kept.
        return linkHit || (handled && getMovementMethod() == null);
    }

    /**
     * Handles taps on ClickableSpans and reports the others as not handled.
     */
    public static class LocalLinkMovementMethod extends LinkMovementMethod {
        private static LocalLinkMovementMethod instance;

        /**
         * Lazily created single instance shared by every widget that uses it.
         */
        public static LocalLinkMovementMethod getInstance() {
            if (instance == null)
                instance = new LocalLinkMovementMethod();
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            // Moves and other actions go only to the scrolling handler, and its result is passed
            // on.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN)
                return Touch.onTouchEvent(widget, buffer, event);

            // Turns view coordinates into text-layout coordinates by removing the padding and
            // adding the scroll.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            // The character offset nearest to the touch on the line under it.
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
            // A miss clears any highlight from an earlier link press and returns false, so the
            // parent gets the touch.
            if (links.length == 0) {
                Selection.removeSelection(buffer);
                Touch.onTouchEvent(widget, buffer, event);
                return false;
            }
            // On down the link is highlighted by selecting its span; on up it is clicked.
            if (action == MotionEvent.ACTION_UP)
                links[0].onClick(widget);
            else
                Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
            // Only this class has the flag; a plain TextView just receives the true result.
            if (widget instanceof TextViewFixTouchConsume)
                ((TextViewFixTouchConsume) widget).linkHit = true;
            return true;
        }
    }
}
