package com.melmerix.base.util;

/**
 * Text preferences, kept in MoneyFormatter's store, so a key written through either class is read
 * by the other.
 */
public class PrefsUtils {

    /** The stored text, or "" when nothing is stored under key. */
    public static String getString(String key) {
        return MoneyFormatter.getString(key);
    }

    public static void putString(String key, String value) {
        MoneyFormatter.setPreference(key, value);
    }
}
