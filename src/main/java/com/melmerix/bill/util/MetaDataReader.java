/*
 * Reads a string from the application's manifest meta-data through the package manager. It returns
 * null when the context or key is null, when the package lookup fails, when there is no meta-data
 * bundle, or when the key is missing or not a string.
 */
package com.melmerix.bill.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class MetaDataReader {

    public static String emptyString = "";

    /**
     * 读取Meta-data标签的内容
     * @param context
     * @param key  如果<meta-data android:name="UMENG_APPKEY" android:value="YOUR_UMENG_APPKEY" />  则这里的key为 "UMENG_APPKEY"
     * @return 对应的String值，读取失败时返回null
     */
    public static String readMetaData(Context context, String key) {
        String value = null;
        if (context == null || key == null) {
            return value;
        }
        ApplicationInfo appInfo;
        try {
            // Without GET_META_DATA, metaData on the returned info is null.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = null;
            if(null != appInfo){
                bundle = appInfo.metaData;
            }
            if (null != bundle) {
                // Bundle.getString returns null when the stored value is not a String, e.g. a
                // purely numeric manifest value.
                value = bundle.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("RhythmMainActivity", "error " + e.getMessage());
        }
        return value;
    }
}
