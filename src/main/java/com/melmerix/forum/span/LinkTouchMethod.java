/*
 * A shared movement method for TextViews. It maps each touch to a character offset and acts on the
 * span there: a press selects the span, and a release clicks it. A ClickableSpan is checked before
 * a ClickImageSpan.
 */
package com.melmerix.forum.span;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTouchMethod extends LinkMovementMethod {
    private static LinkTouchMethod instance;

    public static LinkTouchMethod getInstance() {
        if (instance == null) {
            instance = new LinkTouchMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates. For example, x 50 with a left
            // padding of 16 and scrollX 0 gives 34.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off,
                    ClickableSpan.class);
            ClickImageSpan[] images = buffer.getSpans(off, off, ClickImageSpan
                    .class);
            // A link takes priority over an image span at the same offset.
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
            } else if (images.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    images[0].dispatchClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart
                            (images[0]), buffer.getSpanEnd(images[0]));
                }
            } else {
                // A touch on plain text clears any selection left by an earlier press.
                Selection.removeSelection(buffer);
            }
        }
        // Returns false for every event, so each touch is reported as not handled here.
        return false;
    }
}
