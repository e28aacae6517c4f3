package com.melmerix.base.util;

/**
 * Values about the screen and the app, filled in once at start by the application.
 */
public class ScreenUtil {
    public static int screenWidth;
    public static int screenHeight;
    /** The app's package name. */
    public static String packageName;
    /** The app's cache folder, ending with a separator. */
    public static String cacheDir;
    /** The app's folder for files a person may open (exports), ending with a separator. */
    public static String rootPath;
    /** Set on the questions (tag) and answers (category) that this app writes. */
    public static String appTag;
    public static String appCategory;
    /** The User-Agent header of the app's own http requests. */
    public static String userAgent;
    /** The app's versionName and its channel (manifest meta-data UMENG_CHANNEL). */
    public static String versionName;
    public static String channel;
    /** Posts reported more often than this are no longer listed. */
    public static int reportLimit;
}
