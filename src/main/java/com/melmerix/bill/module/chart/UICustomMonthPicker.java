/*
 * A date-range picker shown in a centered dialog, with a left and a right set of year, month and
 * day wheels. initViews builds the dialog and wheels, starts both sides near today, and hooks year
 * and month changes so that side's day wheel is rebuilt for the month's length; show then puts
 * this view into the dialog. The confirm button closes the dialog and calls
 * OnPickerSelectListener, after which callers read the chosen values through getYear, getMonth,
 * getDay and their 2 variants. Optional time labels can be tapped to load a slash-separated date
 * into the left wheels.
 */
package com.melmerix.bill.module.chart;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.melmerix.starts.view.datepicker.NumericWheelAdapter;
import com.melmerix.starts.view.datepicker.OnPickerSelectListener;
import com.melmerix.starts.view.datepicker.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UICustomMonthPicker extends LinearLayout implements
        WheelView.OnWheelScrollListener, View.OnTouchListener {
    private static int gregorianStartYear = 1582;
    String startDate;
    String endDate;
    protected Dialog dialog;
    private Calendar calendar;
    /**
     * Captured once when the views are built; the default months and starting days of both sides
     * come from it.
     */
    private Date currentDate;
    /**
     * Only ever changed to true, so once set it stays set for the life of this picker.
     */
    private boolean dayScrolled = false;
    private Button leftButton;
    /**
     * Chooses which label onChanged updates; set by tapping a time label and by setTimeTitleView.
     */
    private boolean leftActive = true;
    private TextView leftTimeView;
    private Button rightButton;
    private TextView rightTimeView;
    /**
     * Reused with different patterns (yyyy, MM, dd); each use assigns a new formatter first, so
     * the pattern held is whichever was set last.
     */
    private SimpleDateFormat dateFormat;
    private WheelView dayWheel;
    private WheelView day2Wheel;
    private OnPickerSelectListener onPickerSelectListener;
    protected Window window;
    protected WindowManager.LayoutParams windowParams;
    private WheelView monthWheel;
    private WheelView month2Wheel;
    private TextView titleView;
    private RelativeLayout titleLineLayout;
    private LinearLayout wheelLinearLayout;
    private RelativeLayout wheelRelativeLayout;
    private android.widget.LinearLayout.LayoutParams wheelLayoutParams;
    private WheelView yearWheel;
    private WheelView year2Wheel;

    //tag
    private int tag;
    private Context context;

    public UICustomMonthPicker(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public UICustomMonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * Example: 1900 is not leap (divisible by 100 but not 400) and 2000 is; years before 1582 are
     * leap whenever divisible by 4.
     */
    private boolean isLeapYear(int year) {
        return year >= gregorianStartYear ? year % 4 == 0
                && (year % 100 != 0 || year % 400 == 0) : year % 4 == 0;
    }

    /**
     * i is the month's length from updateLeftDays; only February's 28 grows to 29 in a leap year.
     * The current index is read before the adapter is replaced and is clamped to the new last day:
     * going from 31 March (index 30) to April gives index 29, day 30.
     */
    private void setLeftDayWheel(int i, boolean isLeapYear) {
        if (isLeapYear && i == 28) {
            i += 1;
        }
        int dayIndex = this.dayWheel.getCurrentItem();
        if (dayIndex > i - 1) {
            dayIndex = i - 1;
        }
        dayWheel.setAdapter(new NumericWheelAdapter(1, i, "%02d"));
        dateFormat = new SimpleDateFormat("dd", Locale.getDefault());
        // Until either day wheel has been turned (the flag is shared by both sides), the day
        // follows today's day of month, at most the month's last day. After that, the clamped
        // previous pick is kept.
        if (dayScrolled) {
            // The item text at dayIndex is dayIndex + 1, so this selects dayIndex itself.
            dayWheel.setCurrentItem(Integer.parseInt(dayWheel.getAdapter().getItem(dayIndex)) - 1);
        } else {
            // Example: today is the 31st and the month is a non-leap February (i = 28), so day 28,
            // index 27, is selected.
            dayWheel.setCurrentItem(Math.min(Integer.parseInt(dateFormat
                    .format(currentDate)), i) - 1);
        }
    }

    /**
     * Same rules as setLeftDayWheel, applied to day2Wheel; because dayScrolled is shared, turning
     * the left day wheel also makes this side keep its previous pick.
     */
    private void setRightDayWheel(int i, boolean isLeapYear) {
        if (isLeapYear && i == 28) {
            i += 1;
        }
        int dayIndex = this.day2Wheel.getCurrentItem();
        if (dayIndex > i - 1) {
            dayIndex = i - 1;
        }
        day2Wheel.setAdapter(new NumericWheelAdapter(1, i, "%02d"));
        dateFormat = new SimpleDateFormat("dd", Locale.getDefault());
        if (dayScrolled) {
            day2Wheel.setCurrentItem(Integer.parseInt(day2Wheel.getAdapter().getItem(dayIndex)) - 1);
        } else {
            day2Wheel.setCurrentItem(Math.min(Integer.parseInt(dateFormat
                    .format(currentDate)), i) - 1);
        }
    }

    private void initViews() {

        // Created here, but only filled with this view and shown by show().
        this.dialog = new Dialog(context, R.style.FullHeightDialog);
        this.dialog.setCanceledOnTouchOutside(true);
        LayoutInflater layoutInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the wheel layout into this LinearLayout, so the findViewById calls below search
        // its children.
        layoutInflater.inflate(R.layout.uimultidatepicker, this);
        this.yearWheel = (WheelView) findViewById(R.id.year);
        // Each wheel reports scrolling to this view, whose onChanged refreshes the date labels.
        this.yearWheel.addScrollingListener(this);
        this.monthWheel = (WheelView) findViewById(R.id.month);
        this.monthWheel.addScrollingListener(this);
        this.dayWheel = (WheelView) findViewById(R.id.day);
        this.dayWheel.addScrollingListener(this);

        this.year2Wheel = (WheelView) findViewById(R.id.year2);
        this.year2Wheel.addScrollingListener(this);
        this.month2Wheel = (WheelView) findViewById(R.id.month2);
        this.month2Wheel.addScrollingListener(this);
        this.day2Wheel = (WheelView) findViewById(R.id.day2);
        this.day2Wheel.addScrollingListener(this);

        this.leftButton = (Button) findViewById(R.id.leftButtonForDatePicker);
        this.rightButton = (Button) findViewById(R.id.rightButtonForDatePicker);
        this.leftTimeView = (TextView) findViewById(R.id.leftButtonForDatePickerTitle);
        this.rightTimeView = (TextView) findViewById(R.id.rightButtonForDatePickerTitle);
        rightButton.setText("确定");
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With no listener set, confirm does nothing and the dialog stays open; the
                // listener gets the title view and -1, not the chosen dates.
                if (onPickerSelectListener != null) {
                    dialog.dismiss();
                    onPickerSelectListener.onPickerSelect(titleView, -1);
                }
            }
        });
        leftButton.setText("取消");
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

        });
        this.titleView = (TextView) findViewById(R.id.datePickerTitleView);
        this.titleLineLayout = (RelativeLayout) findViewById(R.id.titleViewLineForDatePicker);

        calendar = Calendar.getInstance();
        currentDate = calendar.getTime();
        /** 年 **/
        NumericWheelAdapter yearWheelAdapter = new NumericWheelAdapter(1949, 2100);
        dateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        this.yearWheel.setAdapter(yearWheelAdapter);
        this.yearWheel.setLabel("年");
        // The left side starts on the device's current year and month.
        this.yearWheel.setCurrentItem((Integer.parseInt(dateFormat.format(currentDate)) - 1949));
        /** 月 **/
        this.monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
        this.monthWheel.setLabel("月");
        this.monthWheel.setCyclic(true);
        dateFormat = new SimpleDateFormat("MM", Locale.getDefault());
        this.monthWheel.setCurrentItem((Integer.parseInt(dateFormat.format(currentDate))) - 1);
        /** 日 **/
        this.dayWheel.setLabel("日");
        this.dayWheel.setCyclic(true);
        // Must come after the year and month wheels are set, since the day count is taken from
        // their current items; dayScrolled is still false, so the day starts on today's date.
        updateLeftDays(Integer.parseInt(yearWheel.getAdapter().getItem(yearWheel.getCurrentItem())), Integer.parseInt(monthWheel.getAdapter().getItem(monthWheel.getCurrentItem())));

        // Year and month changes rebuild the left day wheel for the new month length; day changes
        // only set dayScrolled.
        this.yearWheel.addChangingListener(new WheelView.OnWheelChangedListener() {
            @Override
            public void onValueChanged(WheelView wheelView, int i, int i2) {
                updateLeftDays(Integer.parseInt(yearWheel.getAdapter().getItem(yearWheel.getCurrentItem())), Integer.parseInt(monthWheel.getAdapter().getItem(monthWheel.getCurrentItem())));
            }
        });
        this.monthWheel.addChangingListener(new WheelView.OnWheelChangedListener() {
            @Override
            public void onValueChanged(WheelView wheelView, int i, int i2) {
                updateLeftDays(Integer.parseInt(yearWheel.getAdapter().getItem(yearWheel.getCurrentItem())), Integer.parseInt(monthWheel.getAdapter().getItem(monthWheel.getCurrentItem())));
            }
        });
        this.dayWheel.addChangingListener(new WheelView.OnWheelChangedListener() {
            @Override
            public void onValueChanged(WheelView wheelView, int i, int i2) {
                dayScrolled = true;
            }
        });
        /**右年月日***/
        year2Wheel.setAdapter(yearWheelAdapter);
        year2Wheel.setLabel("年");
        // The right year comes from AppContext.year rather than the device date used on the left;
        // its month still comes from the device date.
        year2Wheel.setCurrentItem(AppContext.year - 1949);
        /** 月 **/
        month2Wheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
        month2Wheel.setLabel("月");
        month2Wheel.setCyclic(true);
        dateFormat = new SimpleDateFormat("MM", Locale.getDefault());
        month2Wheel.setCurrentItem((Integer.parseInt(dateFormat.format(currentDate))) - 1);
        /** 日 **/
        day2Wheel.setLabel("日");
        day2Wheel.setCyclic(true);
        updateRightDays(Integer.parseInt(year2Wheel.getAdapter().getItem(year2Wheel.getCurrentItem())), Integer.parseInt(month2Wheel.getAdapter().getItem(month2Wheel.getCurrentItem())));

        this.year2Wheel.addChangingListener(new WheelView.OnWheelChangedListener() {
            @Override
            public void onValueChanged(WheelView wheelView, int i, int i2) {
                updateRightDays(Integer.parseInt(year2Wheel.getAdapter().getItem(year2Wheel.getCurrentItem())), Integer.parseInt(month2Wheel.getAdapter().getItem(month2Wheel.getCurrentItem())));
            }
        });
        this.month2Wheel.addChangingListener(new WheelView.OnWheelChangedListener() {
            @Override
            public void onValueChanged(WheelView wheelView, int i, int i2) {
                updateRightDays(Integer.parseInt(year2Wheel.getAdapter().getItem(year2Wheel.getCurrentItem())), Integer.parseInt(month2Wheel.getAdapter().getItem(month2Wheel.getCurrentItem())));
            }
        });
        this.day2Wheel.addChangingListener(new WheelView.OnWheelChangedListener() {
            @Override
            public void onValueChanged(WheelView wheelView, int i, int i2) {
                dayScrolled = true;
            }
        });

        // The title starts as the left date in yyyy-MM-dd form, e.g. 2024-03-05.
        if (this.dialog != null) {
            this.titleView.setText(getSelectDate());
        }
    }

    /**
     * Shows the dialog, then centers its window at the screen width minus 100dp, applies the popup
     * animation and sets this view as the dialog's content.
     */
    public void show() {
        this.dialog.show();
        this.window = this.dialog.getWindow();
        this.windowParams = this.window.getAttributes();
        this.windowParams.gravity = Gravity.CENTER;
        this.windowParams.width = ScreenUtil.screenWidth - DensityUtil.dp2px(100.0F);
        dialog.onWindowAttributesChanged(this.windowParams);
        this.window.setWindowAnimations(R.style.PopupAnimation);
        this.dialog.setContentView(this);
    }

    /**
     * Both branches take their text from getSelectDate, which reads the left wheels: the title and
     * left label when the left side is active, otherwise the right label.
     */
    @Override
    public void onChanged(WheelView wheelView) {
        if (leftActive) {
            this.titleView.setText(getSelectDate());
            this.leftTimeView.setText(getSelectDate());
        } else {
            this.rightTimeView.setText(getSelectDate());
        }
    }

    @Override
    public void onScrollingStarted(WheelView wheelView) {
    }

    /**
     * Returns the wheel's item text, so days and months come zero-padded, such as "05", and
     * callers parse them.
     */
    public String getDay() {
        return this.dayWheel.getAdapter().getItem(this.dayWheel.getCurrentItem());
    }

    public String getDay2() {
        return this.day2Wheel.getAdapter().getItem(this.day2Wheel.getCurrentItem());
    }

    public Button getLeftButton() {
        return this.leftButton;
    }

    public String getLeftTime() {
        return leftTimeView != null ? (String) leftTimeView.getText() : null;
    }

    public String getMonth() {
        return this.monthWheel.getAdapter().getItem(this.monthWheel.getCurrentItem());
    }

    public String getMonth2() {
        return this.month2Wheel.getAdapter().getItem(this.month2Wheel.getCurrentItem());
    }

    public Button getRightButton() {
        return this.rightButton;
    }

    public String getRightTime() {
        return rightTimeView != null ? (String) rightTimeView.getText()
                : null;
    }

    /**
     * Joins the left wheels' item texts with "-": year 2024, month index 2 and day index 4 give
     * 2024-03-05. The right wheels are not read.
     */
    public String getSelectDate() {
        StringBuilder selectDate = new StringBuilder();
        selectDate.append(this.yearWheel.getAdapter().getItem(
                this.yearWheel.getCurrentItem()));
        selectDate.append("-");
        selectDate.append(this.monthWheel.getAdapter().getItem(
                this.monthWheel.getCurrentItem()));
        selectDate.append("-");
        selectDate.append(this.dayWheel.getAdapter().getItem(
                this.dayWheel.getCurrentItem()));
        return selectDate.toString();
    }

    public TextView getTitle() {
        return this.titleView;
    }

    /**
     * Joins both label texts with "-", or returns null if either label view is missing.
     */
    public String getTitleTime() {
        return leftTimeView != null && rightTimeView != null ? leftTimeView
                .getText()
                + "-" + rightTimeView.getText()
                : null;
    }

    public String getYear() {
        return this.yearWheel.getAdapter().getItem(this.yearWheel.getCurrentItem());
    }

    public String getYear2() {
        return this.year2Wheel.getAdapter().getItem(this.year2Wheel.getCurrentItem());
    }

    /**
     * After measuring, the wheel container is sized to the wheel layout's measured height plus
     * 10px. The params object is created once and reused.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.wheelLinearLayout = (LinearLayout) findViewById(R.id.uidatepicker_wheelLinearLayout);
        this.wheelRelativeLayout = (RelativeLayout) findViewById(R.id.uidatepicker_wheelRelativeLayout);
        if (this.wheelLayoutParams == null) {
            this.wheelLayoutParams = new android.widget.LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, this.wheelLinearLayout.getMeasuredHeight() + 10);
        }
        this.wheelLayoutParams.height = (wheelLinearLayout.getMeasuredHeight() + 10);
        wheelRelativeLayout.setLayoutParams(wheelLayoutParams);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a release selects a side. Every other action is consumed (true).
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                String time = null;
                TextView button = (TextView) v;
                if (button == leftTimeView) {
                    time = getLeftTime();
                    leftActive = true;
                }
                if (button == rightTimeView) {
                    time = getRightTime();
                    leftActive = false;
                }
                // Only slash-separated text, as written by setLeftRightTime, passes: 2024/03/05
                // becomes setWheelDate(2024, 3, 5). The dash form from getSelectDate, or a touch
                // on any other view, returns false and leaves the wheels unchanged.
                if (time == null || !time.contains("/")) {
                    return false;
                }
                String[] dateString = time.split("/");
                // Whichever label was tapped, its date goes into the left wheels, since
                // setWheelDate only moves those.
                setWheelDate(Integer.parseInt(dateString[0]), Integer
                        .parseInt(dateString[1]), Integer.parseInt(dateString[2]));
                return true;
        }
        return true;
    }

    public void setLeftButton(String text, int textColor, OnClickListener listener) {
        styleButton(this.leftButton, text, textColor, listener);
    }

    public void setLeftRightTime(int leftYear, int leftMonth, int leftDay, int rightYear, int rightMonth, int rightDay) {
        setWheelDate(leftYear, leftMonth, leftDay);
        // Writes slash-separated, zero-padded dates, e.g. (2024, 3, 5) becomes 2024/03/05, the
        // form onTouch parses back; only the left date also moves the wheels.
        leftTimeView.setText(new StringBuilder().append(leftYear).append("/").append(leftMonth < 10 ? "0" + leftMonth : Integer.valueOf(leftMonth)).append("/").append(leftDay < 10 ? "0" + leftDay : Integer.valueOf(leftDay)).toString());
        rightTimeView.setText(new StringBuilder().append(rightYear).append("/").append(rightMonth < 10 ? "0" + rightMonth : Integer.valueOf(rightMonth)).append("/").append(rightDay < 10 ? "0" + rightDay : Integer.valueOf(rightDay)).toString());
    }

    public void setOnPickerSelectListener(OnPickerSelectListener onSelectListener) {
        // A null listener is ignored and the previous one is kept.
        if (onSelectListener != null) {
            this.onPickerSelectListener = onSelectListener;
        }
    }

    public void setRightButton(String text, int textColor, OnClickListener listener) {
        styleButton(this.rightButton, text, textColor, listener);
    }

    /**
     * Overloads View.setTag(Object) and stores the int only in this class's own field.
     */
    public void setTag(int tag) {
        this.tag = tag;
    }

    /**
     * Makes the time labels tappable range ends: both start as the current left date in yyyy-MM-dd
     * form, also kept in startDate and endDate, at text size 8sp, and the title becomes a dash.
     * The title view must be a Button for the cast to succeed.
     */
    public void setTimeTitleView(boolean isTimeTitleView) {
        if (isTimeTitleView) {
            ((Button) this.titleView).setText("—");
            leftActive = true;
            leftTimeView.setOnTouchListener(this);
            rightTimeView.setOnTouchListener(this);
            startDate = getSelectDate();
            leftTimeView.setText(getSelectDate());
            endDate = getSelectDate();
            rightTimeView.setText(getSelectDate());
            leftTimeView.setTextSize(8);
            rightTimeView.setTextSize(8);
        }
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    /**
     * Turns the values into wheel indices with no range check: the year minus 1949, the month and
     * day minus 1, so (2024, 3, 5) gives 75, 2 and 4. The day index applies to whichever day
     * adapter is current.
     */
    public void setWheelDate(int currentYear, int currentMonth, int currentDay) {
        yearWheel.setCurrentItem(currentYear - 1949);
        monthWheel.setCurrentItem(currentMonth - 1);
        dayWheel.setCurrentItem(currentDay - 1);
    }

    /**
     * Replaces the button's click listener, so setLeftButton and setRightButton drop the default
     * cancel and confirm handlers from initViews.
     */
    private void styleButton(Button button, String text, int textColor, OnClickListener listener) {
        button.setText(text);
        button.setTextColor(textColor);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(listener);
    }

    /**
     * Passes the month's usual length; February gets 28 and setLeftDayWheel adds the leap day, so
     * February 2024 has 29 days. A month outside 1 to 12 leaves the day wheel unchanged.
     */
    private void updateLeftDays(int year, int month) {
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                setLeftDayWheel(31, isLeapYear(year));
                break;
            case 2:
                setLeftDayWheel(28, isLeapYear(year));
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                setLeftDayWheel(30, isLeapYear(year));
                break;
        }
    }

    /**
     * The same month lengths, applied to the right side's day wheel.
     */
    private void updateRightDays(int year, int month) {
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                setRightDayWheel(31, isLeapYear(year));
                break;
            case 2:
                setRightDayWheel(28, isLeapYear(year));
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                setRightDayWheel(30, isLeapYear(year));
                break;
        }
    }
}
