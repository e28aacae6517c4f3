package com.melmerix.base.util;

import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.melmerix.base.BaseApplication;

import java.text.DecimalFormat;

/**
 * Money formatting and the app's one preference store (the file "config").
 */
public class MoneyFormatter {
    private static final String PREFS = "config";

    /** Two decimals, e.g. 12.50. */
    public static String format(float value) {
        return new DecimalFormat("0.00").format(value);
    }

    private static SharedPreferences prefs() {
        return BaseApplication.app.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
    }

    /** The stored text, or "" when nothing is stored under key. */
    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    /** The value stored as JSON under key, read as type; null when nothing is stored. */
    public static <T> T getPreference(String key, Class<T> type) {
        String json = getString(key);
        return json.isEmpty() ? null : JSON.parseObject(json, type);
    }

    /** An 11-digit mainland mobile number, e.g. 13812345678. */
    public static boolean isPhoneNumber(String text) {
        return text != null && text.matches("1[3-9]\\d{9}");
    }

    /** The signature of a query string (the secret appended): MD5 of its UTF-8 bytes, 32 lowercase hex digits. */
    public static String signParams(String params) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(params.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the package is installed on this device. */
    public static boolean isAppInstalled(android.content.Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Stores a String as it is, any other value as JSON; null removes the key. */
    public static void setPreference(String key, Object value) {
        if (value == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, value instanceof String ? (String) value : JSON.toJSONString(value)).apply();
        }
    }
}
