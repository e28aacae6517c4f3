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

import java.util.Calendar;

/**
 * Year, month and day wheels under a cancel and a confirm button, starting at today. The view
 * becomes the content of its own dialog in show(), and confirm dismisses the dialog and reports
 * through the listener with index -1; the picked date is read back with the getters.
 */
public class UIDatePicker extends LinearLayout {
    /**
     * The year wheel lists 1949..2100.
     */
    private static final int MIN_YEAR = 1949;
    private static final int MAX_YEAR = 2100;
    protected Dialog dialog;
    protected Window window;
    protected WindowManager.LayoutParams windowParams;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private OnPickerSelectListener onPickerSelectListener;

    public UIDatePicker(Context context) {
        super(context);
        initViews();
    }

    /**
     * Year and month get their items before updateDays reads them to build the day wheel.
     */
    private void initViews() {
        this.dialog = new Dialog(getContext(), R.style.FullHeightDialog);
        this.dialog.setCanceledOnTouchOutside(true);
        LayoutInflater.from(getContext()).inflate(R.layout.datepicker_uidatepicker, this);
        this.yearWheel = (WheelView) findViewById(R.id.year);
        this.monthWheel = (WheelView) findViewById(R.id.month);
        this.dayWheel = (WheelView) findViewById(R.id.day);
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
                    onPickerSelectListener.onPickerSelect(UIDatePicker.this, -1);
                }
            }
        });

        Calendar calendar = Calendar.getInstance();
        this.yearWheel.setAdapter(new NumericWheelAdapter(MIN_YEAR, MAX_YEAR));
        this.yearWheel.setLabel("年");
        this.yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - MIN_YEAR);
        this.monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
        this.monthWheel.setLabel("月");
        this.monthWheel.setCyclic(true);
        this.monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        this.dayWheel.setLabel("日");
        this.dayWheel.setCyclic(true);
        updateDays();
        this.dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);

        WheelView.OnWheelChangedListener changedListener = new WheelView.OnWheelChangedListener() {
            @Override
            public void onValueChanged(WheelView wheelView, int oldValue, int newValue) {
                updateDays();
            }
        };
        this.yearWheel.addChangingListener(changedListener);
        this.monthWheel.addChangingListener(changedListener);
    }

    /**
     * Gives the day wheel the length of the picked month. The picked day is kept where the month
     * has it and otherwise becomes the last day: 31 moving into April gives 30, and 29 February
     * moving into 2023 gives 28.
     */
    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(getYear()), Integer.parseInt(getMonth()) - 1, 1);
        this.dayWheel.setAdapter(new NumericWheelAdapter(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d"));
    }

    /**
     * Window attributes are changed after dialog.show(): full width at the bottom. This view
     * becomes the content last.
     */
    public void show() {
        this.dialog.show();
        this.window = this.dialog.getWindow();
        this.windowParams = this.window.getAttributes();
        this.windowParams.gravity = Gravity.BOTTOM;
        this.windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(this.windowParams);
        this.window.setWindowAnimations(R.style.PopupAnimation);
        this.dialog.setContentView(this);
    }

    public String getYear() {
        return this.yearWheel.getAdapter().getItem(this.yearWheel.getCurrentItem());
    }

    /**
     * 1-based and zero-padded, "01".."12".
     */
    public String getMonth() {
        return this.monthWheel.getAdapter().getItem(this.monthWheel.getCurrentItem());
    }

    /**
     * 1-based and zero-padded, "01".."31".
     */
    public String getDay() {
        return this.dayWheel.getAdapter().getItem(this.dayWheel.getCurrentItem());
    }

    /**
     * Example: "2024-03-07".
     */
    public String getSelectDate() {
        return getYear() + "-" + getMonth() + "-" + getDay();
    }

    public void setOnPickerSelectListener(OnPickerSelectListener onPickerSelectListener) {
        this.onPickerSelectListener = onPickerSelectListener;
    }
}
