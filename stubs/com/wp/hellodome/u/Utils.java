// Stand-in for the pay hook: always answers unpaid, shows nothing, and only logs that pay was asked.
package com.wp.hellodome.u;

import android.content.Context;
import android.util.Log;

public class Utils {

    /** Whether the write-bill button should ask for payment first. */
    public static final boolean isOpenDialog = true;

    private Utils() {
    }

    /** True means the user has not paid; this stand-in has no way to pay, so it is always true. */
    public static boolean getBoolean(Context context) {
        return true;
    }

    /** Takes no payment and shows no UI; the request is only written to the log (tag "PayHook"). */
    public static void pay(Context context) {
        Log.i("PayHook", "pay asked by " + (context == null ? "null" : context.getClass().getName()));
    }
}
