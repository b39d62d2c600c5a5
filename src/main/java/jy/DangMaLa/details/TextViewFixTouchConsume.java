/*
 * Makes links inside a TextView clickable without the view swallowing every touch. Once it is set
 * as the view's movement method, LocalLinkMovementMethod finds the ClickableSpan under a down or
 * up touch. It highlights the span on down, fires it on up, and marks the TextViewFixTouchConsume
 * through mLinkHit. The view's onTouchEvent clears that flag, lets the framework run the movement
 * method, and returns only the flag. Touches that miss a link therefore stay unconsumed and reach
 * the parent.
 */
package jy.DangMaLa.details;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 含链接的TextView: 点到链接时自己处理, 点到其他地方时把触摸交给父控件(整行的点击)
 */
public class TextViewFixTouchConsume extends TextView {
    private boolean mLinkHit;

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cleared before every event so that a link hit from an earlier event never carries over
        // into this one.
        mLinkHit = false;
        super.onTouchEvent(event);
        // The result of super is dropped: when no link was hit this returns false, and the touch
        // goes to the parent even though the TextView handled it.
        return mLinkHit;
    }

    public static class LocalLinkMovementMethod extends LinkMovementMethod {
        private static LocalLinkMovementMethod sInstance;

        /**
         * Created lazily on first use and then shared by every view that uses it.
         */
        public static LocalLinkMovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new LocalLinkMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Converts the touch into text-layout coordinates by removing padding and adding
                // scroll. For example, a touch at x=50 with 10px of left padding and no scroll
                // lands at x=40 of the layout.
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Asks for spans from off to off, that is, any ClickableSpan covering that
                // character; only the first span found is used.
                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
                if (links.length != 0) {
                    // On down the link text is selected as a highlight; the click fires only on
                    // up.
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    } else {
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                    }
                    if (widget instanceof TextViewFixTouchConsume) {
                        ((TextViewFixTouchConsume) widget).mLinkHit = true;
                    }
                    return true;
                }
                // A down or up that misses every link clears any highlight left by an earlier down
                // and returns false.
                Selection.removeSelection(buffer);
                return false;
            }
            // Moves and other actions go to Touch so the text can still scroll; a link is never
            // clicked from them.
            return Touch.onTouchEvent(widget, buffer, event);
        }
    }
}
