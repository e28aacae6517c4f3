/*
 * Static helpers that read, write and clear string values in the shared preferences file named
 * Star. The SharedPreferences handle is loaded lazily from whichever Context arrives first and is
 * cached in a static field for all later calls.
 */
package com.melmerix.starts.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SpHelper {

    public static SharedPreferences prefs = null;
    private static final int mode = Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE;

    public static String getString(Context context, String key) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("Star", mode);
        }
        // A missing key reads as an empty string, the same as a stored empty value.
        return prefs.getString(key, "");
    }

    public static void clear(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("Star", mode);
        }
        prefs.edit().clear().commit();
    }

    public static void putString(Context context, String key, String value) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("Star", mode);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
