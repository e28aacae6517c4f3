/*
 * Writes account records to the cloud store through AVObject, in a class named after AccountModel.
 * Each call saves in the background and reports to the caller's SaveCallback. Create and update
 * write the same fields: name, colorIndex, select, the current user, the app's package name, the
 * platform, and a delete flag of 0. Removal is a soft delete that only sets that flag to 1.
 */
package com.melmerix.bill.module.bill.cloud;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.base.BaseApplication;
import com.melmerix.bill.module.bill.model.AccountModel;

public class AccountCloud {

    /**
     * Addresses the existing cloud object by account.objectId without fetching it, so only the
     * listed fields are overwritten.
     */
    public static void updateAccount(final AccountModel account, final SaveCallback callback) {
        final AVObject avObject = AVObject.createWithoutData(AccountModel.class.getSimpleName(), account.objectId);
        avObject.put("name", account.name);
        avObject.put("colorIndex", account.colorIndex);
        avObject.put("select", account.select);
        avObject.put("user", AVUser.getCurrentUser());
        avObject.put("packageName", BaseApplication.app.getPackageName());
        avObject.put("platform", "android");
        avObject.put("delete", 0);
        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // Copies the id back before forwarding, even when e is non-null, and callback must
                // not be null.
                account.objectId = avObject.getObjectId();
                callback.done(e);
            }
        });
    }

    public static void createAccount(final AccountModel account, final SaveCallback callback) {
        final AVObject avObject = new AVObject(AccountModel.class.getSimpleName());
        avObject.put("name", account.name);
        avObject.put("colorIndex", account.colorIndex);
        avObject.put("select", account.select);
        avObject.put("user", AVUser.getCurrentUser());
        avObject.put("packageName", BaseApplication.app.getPackageName());
        avObject.put("platform", "android");
        avObject.put("delete", 0);
        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // Stores the newly assigned id on the model so later update and delete calls can
                // address this object.
                account.objectId = avObject.getObjectId();
                callback.done(e);
            }
        });
    }

    public static void deleteAccount(AccountModel account, SaveCallback callback) {
        AVObject avObject = AVObject.createWithoutData(AccountModel.class.getSimpleName(), account.objectId);
        avObject.put("delete", 1);
        avObject.saveInBackground(callback);
    }
}
