package com.melmerix.base.util;

import com.melmerix.base.BaseApplication;

public class DensityUtil {
    /** Converts dp to whole pixels of this screen. */
    public static int dp2px(float dp) {
        float density = BaseApplication.app.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
