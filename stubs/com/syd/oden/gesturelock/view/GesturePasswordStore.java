// Stand-in for the gesture lock library: keeps the gesture password in SharedPreferences.
package com.syd.oden.gesturelock.view;

import android.content.Context;
import android.content.SharedPreferences;

public final class GesturePasswordStore {

    private static final String PREFS = "gesture_lock";
    private static final String KEY = "password";

    private GesturePasswordStore() {
    }

    public static boolean hasPassword(Context context) {
        return read(context) != null;
    }

    /** The stored gesture, point indexes 0..8 joined by commas, or null when none is set. */
    static String read(Context context) {
        return prefs(context).getString(KEY, null);
    }

    static void save(Context context, String password) {
        prefs(context).edit().putString(KEY, password).apply();
    }

    static void clear(Context context) {
        prefs(context).edit().remove(KEY).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
