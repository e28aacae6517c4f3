/*
 * An ImageSpan that stores an index and a click listener. LinkTouchMethod calls dispatchClick on
 * touch release, which hands the index to the listener.
 */
package com.melmerix.forum.span;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

public class ClickImageSpan extends ImageSpan {
    private OnImageClickListener listener;
    private int index;

    public ClickImageSpan(Drawable d) {
        super(d);
    }

    public void setListener(int index, OnImageClickListener listener) {
        this.index = index;
        this.listener = listener;
    }

    public void dispatchClick(View view) {
        // With no listener set, the click is ignored.
        if (listener != null) listener.onImageClick(index);
    }

    @Override
    public String getSource() {
        return super.getSource();
    }

    public interface OnImageClickListener {
        void onImageClick(int index);
    }
}
