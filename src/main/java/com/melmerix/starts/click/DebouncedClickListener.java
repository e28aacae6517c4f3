/*
 * Forwards a click to onViewClick only when more than 500 ms have passed since the last forwarded
 * click.
 */
package com.melmerix.starts.click;

import android.view.View;

import java.util.Calendar;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private final int debounceInterval = 500;
    private long lastClickTime = 0;


    @Override
    public void onClick(View v) {
        long currentClickTime = Calendar.getInstance().getTimeInMillis();
        // lastClickTime starts at 0, so the first click always passes. After a click at t, one at
        // t+300 is dropped and one at t+600 passes; dropped clicks do not move the window.
        if ((currentClickTime - lastClickTime) > debounceInterval) {
            lastClickTime = currentClickTime;
            onViewClick(v);
        }
    }

	public abstract void onViewClick(View v);
}
