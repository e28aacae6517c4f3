/*
 * Sets a static handle on the application and a main-thread Handler in onCreate; the static post
 * helpers and runOnUiThread use that handler from any thread. It also names the local database
 * ("bill.db", version 1) and creates its five tables through the two-argument onCreate.
 */
package com.melmerix.base;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.melmerix.a.share.LoginManager;
import com.melmerix.bill.module.bill.model.AccountModel;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.settings.category.CategoryModel;
import com.melmerix.forum.db.ReadRecord;
import com.melmerix.forum.db.VoteRecord;

import java.sql.SQLException;

/**
 * The application: a process-wide handle on itself, a main-thread handler, and the tables of the
 * local database that DatabaseHelper asks for.
 */
public class BaseApplication extends Application {
    public static BaseApplication app;
    /** Opens the login dialog (QQ / WeChat) for any screen. */
    public static LoginManager loginManager = new LoginManager();
    private static Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // post and postDelayed depend on this having run, since handler stays null until then.
        app = this;
        handler = new Handler(Looper.getMainLooper());
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /** Runs at once when called on the main thread, else posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers means a call already on the main thread runs before this method
        // returns, not after the current message.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public String getDbName() {
        return "bill.db";
    }

    public int getDbVersion() {
        return 1;
    }

    /**
     * Each table is created only if missing, so a repeated call leaves existing data alone; an
     * SQLException is rethrown unchecked, so a failed creation aborts the caller.
     */
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, AccountModel.class);
            TableUtils.createTableIfNotExists(connectionSource, BillModel.class);
            TableUtils.createTableIfNotExists(connectionSource, CategoryModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ReadRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, VoteRecord.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
