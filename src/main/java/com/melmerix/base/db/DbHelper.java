/*
 * Static wrappers run the common ORMLite operations on the cached DAOs of DatabaseHelper for the
 * BaseApplication.app database. Most failures are caught and printed, so callers get 0, null or
 * nothing rather than an exception. createOrUpdate upserts a model by matching a column-to-value
 * map: the first matching row's _id is copied onto the model and that row is updated, otherwise a
 * new row is inserted. The batch variants run these upserts inside one callBatchTasks call on the
 * DAO of the first model's class.
 */
package com.melmerix.base.db;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.melmerix.base.BaseApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DbHelper {

    /**
     * Returns the row count from update or create, or 0 after an SQLException. For example, with
     * map {objectId: "a1"} matching a stored row whose _id is 5, model._id becomes 5 and update
     * returns 1.
     */
    public static synchronized int createOrUpdate(BaseOrmModel model,Map<String,Object> map) {
        int ret = 0;
        try {
            Dao<BaseOrmModel, Integer> dao = getDao(model);
            List list = dao.queryForFieldValues(map);
            if(list != null && list.size() > 0) {
                BaseOrmModel m = (BaseOrmModel) list.get(0);
                // ORMLite updates by id, so without this copy the update would target the model's
                // own _id instead of the matched row.
                model._id = m._id;
                ret = dao.update(model);
            } else {
                ret = dao.create(model);
            }
        } catch (SQLException e) {
            Log.e("devlog", "createOrUpdate:" + (e == null ? "fail" : e.getMessage()));
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns null, not an empty list, when the query throws an SQLException.
     */
    public static <T> List<T> queryAll(Class<T> cls) {
        DatabaseHelper helper = DatabaseHelper.getInstance(BaseApplication.app);
        Dao dao = helper.getDao(cls);
        List result = null;
        try {
            result = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static <T> List<T> queryByMap(Map<String,Object> map,Class<T> cls) {
        DatabaseHelper helper = DatabaseHelper.getInstance(BaseApplication.app);
        List result = null;
        Dao dao = helper.getDao(cls);
        try {
            result = dao.queryForFieldValues(map);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (java.lang.NullPointerException e){
            e.printStackTrace();
        }
        return result;
    }

    public static void create(final BaseOrmModel model){

        try {
            final Dao dao = getDao(model);
            dao.create(model);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The single model is wrapped in a list so it takes the same batched upsert path as
     * batchCreateOrUpdate.
     */
    public static void createOrUpdateWithMap(final BaseOrmModel model,final HashMap<String,Object> hashMap){
        final List<BaseOrmModel> list = new ArrayList<>();
        list.add(model);
        batchCreateOrUpdate(list,hashMap);
    }

    public static void batchCreateOrUpdate(final List<? extends BaseOrmModel> models,final HashMap<String,Object> map) {
        if(models == null || models.size() == 0) return;
        // The batch runs on the first model's DAO, while each createOrUpdate call inside looks up
        // the DAO for its own model's class.
        final Dao dao = getDao(models.get(0));
        try {
            dao.callBatchTasks(new Callable() {
                @Override
                public Object call() {
                int size = models.size();
                for(int i=0; i<size;i++){
                    // The same map is used for every model, so each upsert matches rows against
                    // identical field values.
                    createOrUpdate(models.get(i), map);
                }
                return models;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long count(Class modelClass){
        DatabaseHelper helper = DatabaseHelper.getInstance(BaseApplication.app);
        Dao dao = helper.getDao(modelClass);
        long count = 0;
        try {
            // Any failure, including a null DAO, is swallowed silently and the count stays 0.
            count = dao.countOf();
        } catch (Exception e) {

        }
        return count;
    }

    public static void delete(BaseOrmModel model){
        DatabaseHelper helper = DatabaseHelper.getInstance(BaseApplication.app);
        Dao dao = helper.getDao(model.getClass());
        try {
            // ORMLite deletes by the id field, so the model's _id must identify the stored row.
            dao.delete(model) ;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static <T> Dao<BaseOrmModel, Integer> getDao(BaseOrmModel model) {
        DatabaseHelper dbHelper =  DatabaseHelper.getInstance(BaseApplication.app);
        return dbHelper.getDao(model.getClass());
    }

    public static <T>QueryBuilder getQueryBuilder(Class<T> cls) {
        DatabaseHelper helper = DatabaseHelper.getInstance(BaseApplication.app);
        Dao dao = helper.getDao(cls);
        // There is no try here, so a null DAO throws a NullPointerException back to the caller.
        return dao.queryBuilder();
    }

    public static DeleteBuilder<BaseOrmModel, Integer> getDeleteBuilder(Class modelClass) {
        DatabaseHelper helper = DatabaseHelper.getInstance(BaseApplication.app);
        Dao dao = helper.getDao(modelClass);
        DeleteBuilder<BaseOrmModel, Integer> deleteBuilder = null;
        try {
            // On failure this stays null, so callers must check before building a delete.
            deleteBuilder = dao.deleteBuilder();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleteBuilder;
    }
}
