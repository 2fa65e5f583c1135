/*
 * Lets ClickableSpan regions of a text view respond to touch: each touch is mapped to a character
 * offset through the layout, an up event clicks the span there and a down event selects and
 * highlights it. A TouchableSpan is also marked pressed and kept in activeSpan, which up, cancel
 * and outside events release before anything else.
 */
package com.welsazo.android.common.views;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.welsazo.android.common.util.TouchableSpan;

public class ClickableSpanTextView extends TextView {
    /** Currently active span, if any */
    private TouchableSpan activeSpan = null;

    /** Default constructors */
    public ClickableSpanTextView(Context context) {
        super(context);
    }

    public ClickableSpanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableSpanTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence rowText = getText();
        if(rowText instanceof Spanned) {
            Spannable s = SpannableString.valueOf(rowText);
            int action = event.getAction();
            // After a consumed down, moves return false here while the rest of the gesture keeps
            // arriving.
            if(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN &&
                    action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_OUTSIDE) {
                // Only up, down, cancel and outside are handled
                return false;
            }

            if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                    action == MotionEvent.ACTION_OUTSIDE) {
                // Releasing before the hit test clears the highlight even when the finger lifts
                // outside the span.
                if(activeSpan != null) {
                    activeSpan.setPressed(false);
                    invalidate();
                    activeSpan = null;
                }
                if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                    // Cancelled touches are not handled
                    return false;
                }
            }

            // Converts view coordinates to layout coordinates by subtracting padding and adding
            // scroll: padding 10 and scroll 0 map a touch at (15, 40) to (5, 30).
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();

            x += getScrollX();
            y += getScrollY();

            Layout layout = getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] link = s.getSpans(off, off, ClickableSpan.class);
            // Only the first span at the offset is used. A down that hits no span returns false,
            // so under standard view dispatch the rest of that gesture is not delivered here.
            if(link.length > 0) {
                if(action == MotionEvent.ACTION_UP) {
                    // Short tap, start click
                    link[0].onClick(this);
                } else if(action == MotionEvent.ACTION_DOWN){
                    // Start touching - highlight span
                    Selection.setSelection(s, s.getSpanStart(link[0]), s.getSpanEnd(link[0]));
                    if(link[0] instanceof TouchableSpan) {
                        if(activeSpan != null) {
                            // Never two active
                            activeSpan.setPressed(false);
                        }
                        activeSpan = (TouchableSpan) link[0];
                        activeSpan.setPressed(true);
                        invalidate();
                    }
                }
                // Touch handled
                return true;
            }
        }

        // No span was touched
        return false;
    }


}
