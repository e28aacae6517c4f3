/*
 * Reuses the date picker as a month picker by hiding the day column and clearing the year column's
 * margins, and shows it as a full-width popup dialog.
 */
package com.melmerix.bill.module.bill.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melmerix.bill.R;
import com.melmerix.starts.view.datepicker.UIDatePicker;

public class UIMonthPicker extends UIDatePicker {
    /**
     * Defaults to bottom and is applied on every show.
     */
    int gravity = Gravity.BOTTOM;

    public UIMonthPicker(Context context) {
        super(context);
        findViewById(R.id.day).setVisibility(GONE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(R.id.year).getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        findViewById(R.id.year).setLayoutParams(layoutParams);
    }

    /**
     * Sets gravity, full width and the popup animation after showing the dialog, then attaches
     * this view as its content.
     */
    @Override
    public void show() {
        dialog.show();
        window = dialog.getWindow();
        windowParams = window.getAttributes();
        windowParams.gravity = gravity;
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(windowParams);
        window.setWindowAnimations(com.melmerix.starts.R.style.PopupAnimation);
        dialog.setContentView(this);
    }

    /**
     * Joins getYear() and getMonth() with a hyphen, adding no padding of its own.
     */
    @Override
    public String getSelectDate() {
        return getYear() + "-" + getMonth();
    }

    /**
     * Only stores the value, which takes effect on the next show.
     */
    @Override
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
}
