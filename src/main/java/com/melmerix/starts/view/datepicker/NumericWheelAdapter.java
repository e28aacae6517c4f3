package com.melmerix.starts.view.datepicker;

import java.util.Locale;

/**
 * The whole numbers from min to max, both included. Example: (1, 12, "%02d") lists "01".."12".
 */
public class NumericWheelAdapter implements WheelAdapter {

    private int minValue;
    private int maxValue;
    private String format;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    /**
     * A null format prints the plain number. Digits are always ASCII, so callers can parse them.
     */
    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = minValue + index;
        return format != null ? String.format(Locale.US, format, value) : Integer.toString(value);
    }
}
