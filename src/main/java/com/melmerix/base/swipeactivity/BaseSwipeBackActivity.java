package com.melmerix.base.swipeactivity;

import android.app.Activity;
import android.view.View;

import com.melmerix.base.dialog.LoadingDialog;
import com.melmerix.starts.base.StarBaseSwipeBackActivity;

/**
 * Base of the app's screens: the swipe-back activity with one loading dialog.
 */
public class BaseSwipeBackActivity extends StarBaseSwipeBackActivity {
    private LoadingDialog loadingDialog;

    /** Gives a page that an activity hosts the same status bar treatment as the activity. */
    public static void setupSwipeBack(Activity activity, View view) {
        setStatusBarTransparent(activity, view);
    }

    public void showLoading(String text) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        loadingDialog.loadingText.setText(text);
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
