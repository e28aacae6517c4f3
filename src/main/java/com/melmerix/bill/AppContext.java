/*
 * Extends the base start-up: after super.onCreate sets app and the handler, it creates the WeChat
 * handle, sets the selected year and month to today, fills ScreenUtil's static values, then starts
 * skinning and the image loader, loads the selected account and migrates first-time bills.
 */
package com.melmerix.bill;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.melmerix.base.BaseApplication;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.bill.db.smallapp.SmallAppDbHelper;
import com.melmerix.bill.module.bill.panel.AccountStore;
import com.melmerix.bill.util.MetaDataReader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zhy.changeskin.SkinManager;

import java.util.Calendar;

/**
 * The bill app: the shared calendar with the selected year and month (0-based), and the start-up
 * work the screens rely on.
 */
public class AppContext extends BaseApplication {
    public static Calendar calendar;
    public static int year;
    public static int month;
    /** The WeChat handle: QqLogin sends the sign-in request, wxapi.WXEntryActivity reads the answer. */
    public static IWXAPI wxApi;

    @Override
    public void onCreate() {
        // Must come first: it sets BaseApplication.app, which MoneyFormatter reads for every
        // preference.
        super.onCreate();
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so a day in March gives month 2.
        month = calendar.get(Calendar.MONTH);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ScreenUtil.screenWidth = metrics.widthPixels;
        ScreenUtil.screenHeight = metrics.heightPixels;
        ScreenUtil.packageName = getPackageName();
        ScreenUtil.cacheDir = getCacheDir().getAbsolutePath() + "/";
        ScreenUtil.appTag = ScreenUtil.appCategory = getPackageName();
        ScreenUtil.userAgent = getPackageName() + " (Android " + Build.VERSION.RELEASE + ")";
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files folder is used instead. Task.imageCacheDir is built from rootPath when Task is
        // first loaded, so rootPath has to be set before that happens.
        ScreenUtil.rootPath = (getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir()).getAbsolutePath() + "/";
        try {
            ScreenUtil.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ScreenUtil.versionName = "";
        }
        ScreenUtil.channel = MetaDataReader.readMetaData(this, "UMENG_CHANNEL");
        ScreenUtil.reportLimit = 10;
        SkinManager.getInstance().init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AccountStore.loadSelectedAccount();
        SmallAppDbHelper.migrateFirstTimeBills(this);
    }

    public static Context getInstance() {
        return app;
    }
}
