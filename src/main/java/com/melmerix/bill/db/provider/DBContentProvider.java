/*
 * Exposes the bill table to other components through a content URI, for reading only. A static
 * matcher maps authority com.melmerix.bill with path bill to code 1. For that code, query opens
 * the shared readable database, runs a strict query on the BillModel table and ties the cursor to
 * the request URI. Any other URI yields a null cursor, and insert, delete and update change
 * nothing and return null or 0.
 */
package com.melmerix.bill.db.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.melmerix.base.db.DatabaseHelper;

/**
 * android组件之一，对外提供数据访问接口
 *
 */
public class DBContentProvider extends ContentProvider {
    ContentResolver contentResolver;

    private static UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.melmerix.bill", "bill", 1);
    }

    @Override
    public boolean onCreate() {
        // Kept for query, which registers each returned cursor's notification URI with this
        // resolver.
        contentResolver = getContext().getContentResolver();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        //匹配Uri
        Cursor cursor = null;
        // Unmatched URIs fall through with cursor still null, so callers must handle a null
        // result.
        switch (uriMatcher.match(uri)) {
            case 1:
                SQLiteDatabase db = DatabaseHelper.getInstance(getContext()).getReadableDatabase();
                //通过SQLiteQueryBuilder调用query方法
                //BillModel要跟表一样
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables("BillModel");
                // Strict mode makes the builder check the selection before running it; grouping
                // and having are passed as null.
                queryBuilder.setStrict(true);
                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(contentResolver, uri);
                break;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
