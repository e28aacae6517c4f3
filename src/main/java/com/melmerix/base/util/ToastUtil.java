/*
 * Hops to the main thread through BaseApplication and uses the application as context, so callers
 * need no activity.
 */
package com.melmerix.base.util;

import android.widget.Toast;

import com.melmerix.base.BaseApplication;

/** Shows a short toast from any thread. */
public class ToastUtil {
    public static void show(final String text) {
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseApplication.app, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
