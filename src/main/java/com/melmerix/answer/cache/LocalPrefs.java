package com.melmerix.answer.cache;

import com.melmerix.base.util.MoneyFormatter;

/** Marks kept on this device (viewed and liked questions and answers), in the app's one preference store. */
public class LocalPrefs {
    /** The stored value, or "" when none. */
    public static String get(String key) {
        return MoneyFormatter.getString(key);
    }

    public static void put(String key, String value) {
        MoneyFormatter.setPreference(key, value);
    }
}
