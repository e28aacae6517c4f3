/*
 * Adds one loading dialog to the swipe-back screens: showLoading creates it on first use and
 * afterwards only shows it and changes its text.
 */
package com.melmerix.base.swipeactivity;

import com.melmerix.base.dialog.LoadingDialog;
import com.melmerix.starts.base.StarBaseSwipeBackActivity;

/**
 * Base of the app's screens: the swipe-back activity with one loading dialog.
 */
public class BaseSwipeBackActivity extends StarBaseSwipeBackActivity {
    private LoadingDialog loadingDialog;

    public void showLoading(String text) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        loadingDialog.loadingText.setText(text);
    }

    public void dismissLoading() {
        // Does nothing when the dialog was never created or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
