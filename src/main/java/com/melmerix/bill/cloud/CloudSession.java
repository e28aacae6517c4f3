/*
 * Keeps the login state in preferences and connects the cloud user and cloud tables with the local
 * database. A LOGIN_STATUS of "qq" or "weixin" decides which open id and user-info JSON are read,
 * and an empty value means logged out. syncFromCloud loads accounts first, storing them locally
 * and in accountCache, and only then loads bills, linking each bill to the cached account with the
 * same name. billCache lives across syncs and stops a bill from being written twice in one
 * process; logout clears it, together with the uploaded bills and all accounts.
 */
package com.melmerix.bill.cloud;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.melmerix.base.db.BaseOrmModel;
import com.melmerix.base.db.DbHelper;
import com.melmerix.base.util.PrefsUtils;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.model.AccountModel;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.bill.panel.AccountStore;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class CloudSession {

    /**
     * Keyed by account name and cleared at the start of each sync; bill sync uses it to swap the
     * included cloud account for the model already stored locally.
     */
    private static HashMap<String, AccountModel> accountCache = new HashMap<>();
    /**
     * Keyed by time followed by the cloud "id" field, e.g. time 1500 and id 7 give "15007". Sync
     * never clears it; only logout does.
     */
    private static HashMap<String, BillModel> billCache = new HashMap<>();

    /**
     * Returns null when logged out or when the login type is neither "qq" nor "weixin".
     */
    public static String getOpenId() {
        String loginType = PrefsUtils.getString("LOGIN_STATUS");
        String uid = null;
        if (!TextUtils.isEmpty(loginType)) {
            if (loginType.equals("qq")) {
                uid = PrefsUtils.getString("qq_openid");
            } else if (loginType.equals("weixin")) {
                uid = PrefsUtils.getString("wexin_openid");
            }
        }
        return uid;
    }

    /**
     * The "photo" field comes first, then a URL parsed from userInfo, then the default drawable,
     * which is also the answer when parsing finds no URL, for example for an unknown login type.
     */
    public static String getAvatarUrl(AVUser cloudUser) {
        String icon;
        //本地登录user为空时，显示默认头像
        if (cloudUser == null) {
            icon = "drawable://" + R.drawable.default_user_icon;
        } else {
            icon = cloudUser.getString("photo");
            if (TextUtils.isEmpty(icon)) {
                String status = cloudUser.getString("loginType");
                if (!TextUtils.isEmpty(status)) {
                    String result = cloudUser.getString("userInfo");
                    try {
                        // extractAvatarUrl already returns the default on JSON errors and unknown
                        // types, so this catch handles only other exceptions.
                        icon = extractAvatarUrl(status, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        icon = "drawable://" + R.drawable.default_user_icon;
                    }
                } else {
                    icon = "drawable://" + R.drawable.default_user_icon;
                }
            }
        }
        return icon;
    }

    /**
     * For "qq" it prefers figureurl_qq_2 and falls back to figureurl_qq_1; for "weixin" it reads
     * headimgurl. A parse error or missing key keeps the default drawable.
     */
    private static String extractAvatarUrl(String status, String result) {
        String icon = "drawable://" + R.drawable.default_user_icon;
        if (!TextUtils.isEmpty(status)) {
            if (status.equals("qq")) {
                try {
                    org.json.JSONObject qqUser = new org.json.JSONObject(result); // json转换
                    if (qqUser.has("figureurl_qq_2"))
                        icon = qqUser.getString("figureurl_qq_2");
                    else
                        icon = qqUser.getString("figureurl_qq_1");
                } catch (JSONException e) {
                }
            } else if (status.equals("weixin")) {
                try {
                    org.json.JSONObject weLoginBundle = new org.json.JSONObject(result);
                    icon = weLoginBundle.getString("headimgurl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return icon;
    }

    /**
     * Copies the active login type and its stored JSON onto the current cloud user, sets version
     * "1" and saves in the background. When logged out or with no cloud user, the callback is
     * never called.
     */
    public static void uploadUserInfo(SaveCallback saveCallback) {
        if (isLoggedIn() && AVUser.getCurrentUser() != null) {
            String loginType = PrefsUtils.getString("LOGIN_STATUS");
            AVUser loginUser = AVUser.getCurrentUser();
            // isLoggedIn has already ensured loginType is non-empty, so it is not null here.
            if (loginType.equals("qq")) {
                loginUser.put("loginType", "qq");
                loginUser.put("userInfo", PrefsUtils.getString("qq_json_result"));
            } else if (loginType.equals("weixin")) {
                loginUser.put("loginType", "weixin");
                loginUser.put("userInfo", PrefsUtils.getString("weixin_json_result"));
            }
            loginUser.put("version", "1");
            // Has the SDK refresh the user's fields from the server's reply to the save.
            loginUser.setFetchWhenSave(true);
            loginUser.saveInBackground(saveCallback);
        }
    }

    /**
     * Accounts are fetched by the user pointer and bills by the open id. onSynced fires only when
     * both queries succeed and at least one bill comes back; an error or an empty bill list ends
     * the sync silently.
     */
    public static void syncFromCloud(final SyncCallback syncCallback) {
        accountCache.clear();
        AVQuery<AVObject> query = new AVQuery<AVObject>(AccountModel.class.getSimpleName());
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.whereEqualTo("delete", 0);
        query.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> accountlist, AVException e) {
                if (e == null) {
                    for (int i = 0; i < accountlist.size(); i++) {
                        AccountModel accountModel = AccountStore.fromCloudObject(accountlist.get(i));
                        AccountStore.addAccountLocal(accountModel);
                        accountCache.put(accountModel.name, accountModel);
                    }
                    AVQuery<AVObject> query = new AVQuery<AVObject>(BillModel.class.getSimpleName());
                    query.whereEqualTo("userid", getOpenId());
                    query.whereEqualTo("delete", 0);
                    // Includes the full account object rather than a bare pointer, so its fields
                    // can be read below.
                    query.include("account");
                    // At most 1000 bills are fetched per sync; any beyond that are not loaded.
                    query.limit(1000);
                    query.findInBackground(new FindCallback<AVObject>() {
                        public void done(List<AVObject> avObjects, AVException e) {
                            if (e == null && avObjects != null && avObjects.size() > 0) {
                                for (int i = 0; i < avObjects.size(); i++) {
                                    BillModel billModel = new BillModel();
                                    AVObject avObject = avObjects.get(i);
                                    billModel.time = avObject.getLong("time");
                                    billModel.extra = avObject.getString("extra");
                                    billModel.type = avObject.getInt("type");
                                    billModel.nameIndex = avObject.getInt("nameIndex");
                                    // Reverses the text encoding used by BillUploader.
                                    billModel.value = Float.parseFloat(avObject.getString("value"));
                                    billModel.address = avObject.getString("address");
                                    billModel.hasUpLoaded = avObject.getBoolean("hasUpLoaded");
                                    billModel.objectId = avObject.getObjectId();
                                    billModel.picIndex = avObject.getInt("picIndex");
                                    billModel.name = avObject.getString("name");
                                    billModel.payLevel = avObject.getString("payLevel");
                                    AVObject account = avObject.getAVObject("account");
                                    // The account may be null when the bill has no account
                                    // pointer, which leads to the else branch.
                                    billModel.account = AccountStore.fromCloudObject(account);
                                    if (billModel.account != null) {
                                        HashMap<String, Object> filterMap = new HashMap<>();
                                        filterMap.put("objectId", billModel.objectId);

                                        // Bills whose account is marked deleted are skipped
                                        // entirely.
                                        if (billModel.account.delete == 0) {
                                            if (billCache.get("" + billModel.time + avObject.getInt("id")) == null) {
                                                billCache.put("" + billModel.time + avObject.getInt("id"), billModel);
                                                // Becomes null if the name was not among the
                                                // accounts fetched by the first query.
                                                billModel.account = accountCache.get(billModel.account.name);
                                                // Matching on objectId makes a repeated sync update
                                                // the same row rather than insert another.
                                                DbHelper.createOrUpdateWithMap(billModel, filterMap);
                                            }
                                        }
                                    } else {
                                        if (billCache.get("" + billModel.time + avObject.getInt("id")) == null) {
                                            billCache.put("" + billModel.time + avObject.getInt("id"), billModel);
                                            HashMap<String, Object> filterMap = new HashMap<>();
                                            filterMap.put("objectId", billModel.objectId);
                                            DbHelper.createOrUpdateWithMap(billModel, filterMap);
                                        }
                                    }
                                }
                                // This is the only call, so the status is 2 every time.
                                syncCallback.onSynced(2);
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Called once, on the main path of syncFromCloud, after all bills have been written.
     */
    public interface SyncCallback {
        void onSynced(int status);

    }

    /**
     * Any non-empty value counts as logged in, but getOpenId only recognises "qq" and "weixin".
     */
    public static void setLoginStatus(String status) {
        PrefsUtils.putString("LOGIN_STATUS", status);
    }


    /**
     * Falls back to the default name for a null user, no user info, a JSON error or an unknown login type. An
     * empty login type returns null instead.
     */
    public static String getNickname(AVUser cloudUser) {
        String nickname;
        // 本地登录user为空时，显示默认登录，没有昵称
        if (cloudUser == null) {
            nickname = "女生记账用户";
        } else {
            nickname = cloudUser.getString("nickname");
            //user昵称为空时，从userInfo中解析
            if (TextUtils.isEmpty(nickname)) {
                String status = cloudUser.getString("loginType");
                String result = cloudUser.getString("userInfo");
                if (TextUtils.isEmpty(status)) {
                    nickname = null;
                } else if (TextUtils.isEmpty(result)) {
                    nickname = "女生记账用户";
                } else if (status.equals("qq")) {
                    try {
                        org.json.JSONObject qqUser = new org.json.JSONObject(result); // json转换
                        // getString throws JSONException when the key is missing, so that case
                        // also yields the default name.
                        nickname = qqUser.getString("nickname");
                    } catch (JSONException e) {
                        nickname = "女生记账用户";
                    }
                } else if (status.equals("weixin")) {
                    try {
                        org.json.JSONObject weLoginBundle = new org.json.JSONObject(result);
                        nickname = weLoginBundle.getString("nickname");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        nickname = "女生记账用户";
                    }
                } else {
                    nickname = "女生记账用户";
                }
            }
        }
        return nickname;
    }

    /**
     * Clears billCache so the next login writes every cloud bill again. Only uploaded bills are
     * deleted, so bills that exist only on the device survive, while every account row goes.
     */
    public static void logout() {
        PrefsUtils.putString("LOGIN_STATUS", "");
        //退出本地登录
        AVUser.logOut();
        if (billCache != null) {
            billCache.clear();
        }
        try {
            DeleteBuilder<BaseOrmModel, Integer> uploadedBills = DbHelper.getDeleteBuilder(BillModel.class);
            uploadedBills.where().eq("hasUpLoaded", true);
            // If this throws, the account delete and the current-account reset below are skipped.
            uploadedBills.delete();
            DbHelper.getDeleteBuilder(AccountModel.class).delete();
            AccountStore.setCurrentAccount(null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(PrefsUtils.getString("LOGIN_STATUS"));
    }


    /**
     * Delegates to BillUploader, which runs the same login check.
     */
    public static void uploadPendingBills() {
        if (isLoggedIn()) {
            BillUploader.uploadUnsynced();
        }
    }
}
