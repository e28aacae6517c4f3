/*
 * Redirects where a SQLite helper puts its database file: a helper built on this wrapper gets a
 * path inside the given directory instead of the app's private database folder. When external
 * storage is mounted, getDatabasePath creates that directory and an empty file. Otherwise it falls
 * back to the base context's path. Both openOrCreateDatabase overloads then open whatever file it
 * returns.
 */
package com.melmerix.bill.db.smallapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 强制数据库写入SdCard
 *
 */
public class SdCardContextWrapper extends ContextWrapper {
    private static final String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    private String dbDirectory;

    public SdCardContextWrapper(Context base, String dbDirectory) {
        super(base);
        this.dbDirectory = dbDirectory;
    }

    @Override
    public File getDatabasePath(String name) {
        File file;
        // Without mounted external storage the name resolves to the normal private location, so
        // the database can still be opened there.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.e("Database error", "SD卡不存在");
            return super.getDatabasePath(name);
        } else {
            //将要保存数据库的路径
            String dir = dbDirectory;
            //数据库文件是否创建成功
            boolean isFileCreateSuccess = false;
            file = new File(dir);
            if (!file.exists())  //若不存在，新建文件夹
                file.mkdirs();
            // dbDirectory may already end in a slash, as the helper's does; java.io.File collapses
            // the doubled separator, so the path stays valid.
            dir = dir + "/" + name; //这里直接传入数据库名称
            file = new File(dir);
            //数据库文件是否创建成功
            if (!file.exists()) {
                try {
                    isFileCreateSuccess = file.createNewFile(); //创建文件
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                isFileCreateSuccess = true;
            // If the file neither existed nor could be created, null is returned in place of a
            // File.
            if (!isFileCreateSuccess)
                file = null;
            return file;
        }
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Mode, cursor factory and error handler are not forwarded; the resolved file is opened or
        // created directly with no factory.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }
}
