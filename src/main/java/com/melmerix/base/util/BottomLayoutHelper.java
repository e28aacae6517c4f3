package com.melmerix.base.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Keeps a bar at the bottom of a screen above the soft keyboard: while the keyboard covers the
 * window's bottom, the bar is moved up by the covered height.
 */
public class BottomLayoutHelper implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View root;
    private final View bottomView;

    public BottomLayoutHelper(Activity activity, View bottomView) {
        this.root = activity.getWindow().getDecorView();
        this.bottomView = bottomView;
    }

    public void attach() {
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int covered = root.getHeight() - visible.bottom;
        // Less than a quarter of the window is a navigation or status bar, not a keyboard.
        bottomView.setTranslationY(covered > root.getHeight() / 4 ? -covered : 0);
    }
}
