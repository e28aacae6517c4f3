package com.melmerix.starts.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.melmerix.starts.R;

/**
 * One wheel of strings under a cancel and a confirm button. The view becomes the content of its
 * own dialog at the bottom of the screen in show(), and confirm dismisses the dialog and reports
 * the wheel's current index through the listener.
 */
public class UIPickerView extends LinearLayout {
    private Dialog dialog;
    private WheelView wheelView;
    private OnPickerSelectListener onPickerSelectListener;

    public UIPickerView(Context context) {
        super(context);
        this.dialog = new Dialog(context, R.style.FullHeightDialog);
        this.dialog.setCanceledOnTouchOutside(true);
        LayoutInflater.from(context).inflate(R.layout.datepicker_uipickerview, this);
        this.wheelView = (WheelView) findViewById(R.id.datepicker_wheel);
        findViewById(R.id.datepicker_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        findViewById(R.id.datepicker_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onPickerSelectListener != null) {
                    onPickerSelectListener.onPickerSelect(UIPickerView.this, getCurrentItem());
                }
            }
        });
    }

    /**
     * The wheel lists the values in order; the current index is kept where the new values reach.
     */
    public void setWheelValue(final String[] values) {
        this.wheelView.setAdapter(new WheelAdapter() {
            @Override
            public int getItemsCount() {
                return values.length;
            }

            @Override
            public String getItem(int index) {
                return index >= 0 && index < values.length ? values[index] : null;
            }
        });
    }

    /**
     * 0 until the wheel is turned or setCurrentItem is called.
     */
    public int getCurrentItem() {
        return this.wheelView.getCurrentItem();
    }

    /**
     * Clamped to the values; ignored before setWheelValue.
     */
    public void setCurrentItem(int index) {
        this.wheelView.setCurrentItem(index);
    }

    public void setOnPickerSelectListener(OnPickerSelectListener onPickerSelectListener) {
        this.onPickerSelectListener = onPickerSelectListener;
    }

    /**
     * Window attributes are changed after dialog.show(): full width at the bottom. This view
     * becomes the content last.
     */
    public void show() {
        this.dialog.show();
        Window window = this.dialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.gravity = Gravity.BOTTOM;
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(windowParams);
        window.setWindowAnimations(R.style.PopupAnimation);
        this.dialog.setContentView(this);
    }
}
