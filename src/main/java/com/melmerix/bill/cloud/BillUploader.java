/*
 * Uploads local bills that are not yet flagged as uploaded to the cloud store in one batch, then
 * writes the returned cloud object ids back to the local database. It does nothing unless
 * CloudSession reports a login. Each bill is copied field by field into a new cloud object of the
 * BillModel class name, tagged with the current open id and cloud user. Local rows are updated
 * only in the save callback, after the whole batch succeeds, by pairing bills and cloud objects by
 * list position.
 */
package com.melmerix.bill.cloud;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.base.db.BaseOrmModel;
import com.melmerix.base.db.DbHelper;
import com.melmerix.bill.module.bill.model.AccountModel;
import com.melmerix.bill.module.bill.model.BillModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BillUploader {
    public static void uploadUnsynced() {
        if (CloudSession.isLoggedIn()) {
            try {
                final List list = DbHelper.getQueryBuilder(BillModel.class)
                        .where().eq("hasUpLoaded", false).query();

                final List<AVObject> objects = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    BillModel billModel = (BillModel) list.get(i);
                    // The flag changes only in memory here and reaches the database when the
                    // success callback saves the model, so a failed batch leaves the rows
                    // unflagged and the next call picks them up again.
                    billModel.hasUpLoaded =true;
                    AVObject avObject = new AVObject(BillModel.class.getSimpleName());
                    avObject.put("time", billModel.time);
                    avObject.put("extra", billModel.extra);
                    avObject.put("type", billModel.type);
                    avObject.put("nameIndex", billModel.nameIndex);
                    // Stored as text; syncFromCloud reads it back with Float.parseFloat.
                    avObject.put("value", billModel.value + "");
                    avObject.put("payLevel", billModel.payLevel);
                    avObject.put("address", billModel.address);
                    avObject.put("id", billModel._id);
                    avObject.put("picIndex", billModel.picIndex);
                    avObject.put("name", billModel.name);
                    avObject.put("hasUpLoaded", true);
                    // syncFromCloud only fetches objects with delete equal to 0, so new uploads
                    // are found on the next sync.
                    avObject.put("delete", 0);
                    // Bills are fetched back by this open id, not by the user pointer.
                    avObject.put("userid", CloudSession.getOpenId());
                    avObject.put("user", AVUser.getCurrentUser());
                    // The account pointer is set only for accounts that already have a cloud
                    // objectId; other bills go up without one and come back through the no-account
                    // branch of syncFromCloud.
                    if (billModel.account != null && !TextUtils.isEmpty(billModel.account.objectId)) {
                        avObject.put("account", AVObject.createWithoutData(AccountModel.class.getSimpleName() , billModel.account.objectId));
                    }

                    objects.add(avObject);
                }
                if (objects.size() > 0) {
                    AVObject.saveAllInBackground(objects, new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                // Index i matches both lists because exactly one cloud object was
                                // added per bill, in the same order.
                                for (int i = 0; i < list.size(); i++) {
                                    ((BillModel) list.get(i)).objectId = objects.get(i).getObjectId();
                                    //更新到本地的
                                    HashMap<String,Object> filterMap = new HashMap<>();
                                    // Matching on the local _id updates the existing row instead
                                    // of inserting a copy.
                                    filterMap.put("_id", ((BillModel) list.get(i))._id);
                                    DbHelper.createOrUpdateWithMap((BaseOrmModel) list.get(i), filterMap);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
