/*
 * Keeps a content view clear of the soft keyboard by setting its bottom margin to the height the
 * keyboard covers. attach switches the window to resize mode with the keyboard hidden. On KitKat
 * and later it also registers a global-layout listener on the decor view, and that listener
 * measures the covered height on every layout pass.
 */
package com.melmerix.bill.module.bill.panel;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.melmerix.base.util.DensityUtil;

import java.lang.reflect.Method;

public class SoftKeyboardAdjuster {

    private View contentView;
    private Activity activity;
    private View rootView;
    private int smartBarHeight;

    public SoftKeyboardAdjuster(Activity activity,View contentView) {
        this.activity = activity;
        Window window = activity.getWindow();
        rootView = window.getDecorView();
        this.contentView = contentView;
    }

    /**
     * Looks up a public method named hasSmartBar on Build by reflection. It is true only if that
     * method exists; any exception, including NoSuchMethodException, gives false.
     */
    public static boolean hasSmartBar() {
        try {
            Method method = Build.class.getMethod("hasSmartBar");
            return method != null;
        } catch (Exception e) {
        }
        return false;
    }

    public void attach() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    // Moves the content view up by the height the soft keyboard covers.
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);

            int screenHeight = rootView.getContext().getResources().getDisplayMetrics().heightPixels;
            // Covered height is the screen height minus the visible frame's bottom, e.g. 1920 -
            // 1200 = 720 pixels.
            int keyboardHeight = screenHeight - rect.bottom;
            if (hasSmartBar()) {
                // A small gap is the smart bar itself; remember it and subtract it.
                if (keyboardHeight < DensityUtil.dp2px(100.0F)) {
                    smartBarHeight = keyboardHeight;
                }
                keyboardHeight -= smartBarHeight;
            }
            if (keyboardHeight < 0) {
                keyboardHeight = 0;
            }
            // The content view must sit in a RelativeLayout, or this cast throws.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            if (keyboardHeight != 0) {
                // Requesting layout only on a change matters, because each requestLayout triggers
                // another global-layout callback.
                if (params.bottomMargin != keyboardHeight) {
                    params.setMargins(0, 0, 0, keyboardHeight);
                    contentView.requestLayout();
                }
            } else {
                if (params.bottomMargin != 0) {
                    params.setMargins(0, 0, 0, 0);
                    contentView.requestLayout();
                }
            }
        }
    };
}
