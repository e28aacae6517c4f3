package com.melmerix.starts.view.datepicker;

import android.view.View;

/**
 * Called when a picker's confirm button is pressed, after its dialog is dismissed. The index is
 * the picked wheel position for UIPickerView and -1 for the date pickers, whose values are read
 * back through their getters.
 */
public interface OnPickerSelectListener {

    void onPickerSelect(View view, int index);

}
