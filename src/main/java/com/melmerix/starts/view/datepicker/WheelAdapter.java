package com.melmerix.starts.view.datepicker;

/**
 * The items of a WheelView, read by position as display strings.
 */
public interface WheelAdapter {

    int getItemsCount();

    /**
     * null for a position outside 0..getItemsCount() - 1.
     */
    String getItem(int index);

}
