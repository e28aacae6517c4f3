/*
 * Provides one process-wide ORMLite SQLite helper, whose database name and version come from
 * BaseApplication.app. It builds DAOs once and memoizes them by model class simple name. Table
 * creation and upgrades are delegated to BaseApplication.app, so schema knowledge lives there
 * rather than here.
 */
package com.melmerix.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.melmerix.base.BaseApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DatabaseHelper extends com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper {
    private Map<String, Dao> daoCache = new HashMap<>();
    private DatabaseHelper(Context context) {
        super(context, BaseApplication.app.getDbName(), null, BaseApplication.app.getDbVersion());
    }

    private static DatabaseHelper instance;
    public static synchronized DatabaseHelper getInstance(Context context) {
        // The singleton keeps the application context, so it never holds on to an Activity context
        // passed in by a caller.
        context = context.getApplicationContext();
        //双重校验锁
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) instance = new DatabaseHelper(context);
            }
        }
        return instance;
    }

    @Override
    public synchronized Dao getDao(Class c) {
        Dao dao = null;
        // The cache is keyed by simple name, so two classes with the same simple name in different
        // packages share one cached DAO.
        String className = c.getSimpleName();
        if (daoCache.containsKey(className)) {
            dao = daoCache.get(className);
        }
        // If an earlier lookup failed, the cache holds null under this key, so the DAO lookup is
        // attempted again instead of returning the cached null forever.
        if (dao == null) {
            try {
                dao = super.getDao(c);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A null DAO is stored here when the lookup throws, and callers then receive null.
            daoCache.put(className, dao);
        }
        return dao;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        BaseApplication.app.onCreate(database,connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        BaseApplication.app.onUpgrade(database, connectionSource, oldVersion, newVersion);
        // Create runs again after the application's upgrade hook, so that hook and the create hook
        // must both tolerate tables that already exist.
        onCreate(database, connectionSource);
    }

    @Override
    public void close() {
        super.close();
        Set<String> daoKey = daoCache.keySet();

        for (String key : daoKey
                ) {
            Dao dao = daoCache.get(key);
        }
    }
}
