/*
 * Manages a second ORMLite database, lbkj_small.db at schema version 1, stored through
 * SdCardContextWrapper, and copies its bills into the main database. getInstance picks the
 * directory and builds the single helper. migrateFirstTimeBills reads every BillModel through that
 * helper, inserts each one into the DatabaseHelper store, then records a flag so later calls
 * return at once. getDao memoizes DAOs by simple class name.
 */
package com.melmerix.bill.db.smallapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.j256.ormlite.dao.Dao;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.db.DatabaseHelper;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.module.bill.model.BillModel;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库管理单例
 */
public class SmallAppDbHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Created lazily by getInstance and shared for the process; it is built on the application
     * context, not the caller's.
     */
    private static SmallAppDbHelper instance;
    private static String dbDirectory = null;

    private Map<String, Dao> daoCache = new HashMap<String, Dao>();

    private SmallAppDbHelper(Context context, String path) {
        super(new SdCardContextWrapper(context, path), "lbkj_small.db", null, 1);
    }

    public static synchronized SmallAppDbHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (SmallAppDbHelper.class) {
                if (instance == null) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        // When storage is not mounted a fixed path is chosen, but the wrapper then
                        // resolves the database to private storage, so this directory is not used
                        // for it.
                        dbDirectory = Environment.getExternalStorageDirectory() + "/lbkj/smallapp/";
                    } else {
                        dbDirectory = "/mnt/emmc/lbkj/smallapp/";
                    }
                    File dir = new File(dbDirectory);
                    if (!dir.exists()) {
                        // mkdir makes only the final folder; the wrapper later calls mkdirs on the
                        // same path while resolving the database file, which creates any missing
                        // parents.
                        dir.mkdir();
                    }
                    
                    instance = new SmallAppDbHelper(appContext, dbDirectory);
                }
            }
        }

        return instance;
    }

    public static void migrateFirstTimeBills(Context context) {
        // Any non-empty stored value under first_migrate means the copy has already run.
        if (!TextUtils.isEmpty(MoneyFormatter.getString("first_migrate"))) {
            return;
        }

        try {
            SmallAppDbHelper smallHelper = getInstance(context);
            Dao dao = smallHelper.getDao(BillModel.class);
            List<BillModel> bills = dao.queryForAll();

            DatabaseHelper bigHelper = DatabaseHelper.getInstance(AppContext.getInstance());
            Dao bigDao = bigHelper.getDao(BillModel.class);
            // Inserts run one at a time without a transaction; the flag below is set only after
            // all of them finish without an exception.
            for (int i = 0; i < bills.size(); i++) {
                bigDao.create(bills.get(i));
            }
            MoneyFormatter.setPreference("first_migrate", "true");

        } catch (SQLException e) {
            // On a SQL or null-pointer failure the flag stays unset, so the copy is attempted
            // again on the next call.
            e.printStackTrace();

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {
        try {
            TableUtils.createTableIfNotExists(cs, BillModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource cs, int i, int i2) {
        // An upgrade only creates the bill table if it is missing; existing tables and rows are
        // left as they are.
        onCreate(sqLiteDatabase, cs);
    }

    @Override
    public void close() {
        super.close();
        for (String key : daoCache.keySet()) {
            Dao dao = daoCache.get(key);
            dao = null;
        }
    }

    @Override
    public synchronized Dao getDao(Class clazz) {
        Dao dao = null;
        String className = clazz.getSimpleName();

        // A cached null, left by an earlier failed lookup, still reaches the dao == null branch,
        // so that lookup is retried on the next call.
        if (daoCache.containsKey(className)) {
            dao = daoCache.get(className);
        }
        if (dao == null) {
            try {
                dao = super.getDao(clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
            daoCache.put(className, dao);
        }
        return dao;
    }
}
