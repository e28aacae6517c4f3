/*
 * Returns the days in a month for a zero-based month index, applying Gregorian leap-year rules to
 * February.
 */
package com.melmerix.bill.util;

import java.util.Calendar;

public class DateUtils {

    static Calendar mCalendar = Calendar.getInstance();

    /**
     * 获取指定月内的天数（month从0开始）
     */
    public static int getDaysInMonth(int year, int month) {

        // Shifts to calendar numbering, e.g. month 1 becomes case 2, February.
        switch (month + 1) {
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                // 2024 and 2000 are leap years; 1900 is not, since it divides by 100 but not by
                // 400.
                boolean isLeapYear = (year % 4 == 0 && year % 100 != 0)
                        || (year % 400) == 0;
                return isLeapYear ? 29 : 28;
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            default:
                // Any month outside 0 to 11 gives -1.
                return -1;
        }
    }

}
