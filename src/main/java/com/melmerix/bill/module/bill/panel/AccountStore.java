/*
 * Keeps the local account table and the in-memory current account in step. setCurrentAccount
 * rewrites every row's select flag so only the chosen name stays marked, then updates
 * currentAccount and reloads the main view. loadSelectedAccount restores currentAccount from those
 * flags. Name checks compare names only and report a clash with a toast.
 */
package com.melmerix.bill.module.bill.panel;

import com.avos.avoscloud.AVObject;
import com.melmerix.base.db.DbHelper;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.bill.module.bill.BillMainView;
import com.melmerix.bill.module.bill.model.AccountModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountStore {

    /**
     * Converts a cloud object into an unsaved model and returns null for null input; _id is left
     * unset.
     */
    public static AccountModel fromCloudObject(AVObject object) {
        AccountModel account = null;
        if (object == null) {
            return account;
        }
        account = new AccountModel();
        account.name = object.getString("name");
        account.objectId = object.getObjectId();
        account.select = object.getBoolean("select");
        account.colorIndex = object.getInt("colorIndex");
        account.delete = object.getInt("delete");
        return account;
    }

    private static AccountModel currentAccount = null;

    public static AccountModel setCurrentAccount(AccountModel account) {
        // There is no early return here, so a null account still falls through and clears select
        // on every row.
        if (account == null) {
            currentAccount = null;
        }
        List<AccountModel> beans = DbHelper.queryAll(AccountModel.class);
        // With an empty table, a non-null account is not stored and currentAccount keeps its old
        // value.
        if (beans == null || beans.size() == 0) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        AccountModel bean;
        for (int i = 0; i < beans.size(); i++) {
            bean = beans.get(i);
            // Matches by name, not id, so names must be unique for exactly one row to stay
            // selected.
            if (account != null && account.name.equals(bean.name)) {
                bean.select = true;
            } else {
                bean.select = false;
            }
            // The one map is reused; each pass replaces its _id, so the update is keyed on that
            // row.
            map.put("_id", bean._id);
            DbHelper.createOrUpdate(bean, map);
        }
        currentAccount = account;
        if (BillMainView.instance != null) {
            BillMainView.instance.reload();
        }
        return account;
    }

    /**
     * Takes the first selected row; if none is selected, currentAccount keeps whatever it held.
     */
    public static void loadSelectedAccount() {
        List<AccountModel> accounts = listAccounts();
        AccountModel account;
        for (int i = 0; i < accounts.size(); i++) {
            account = accounts.get(i);
            if (account.select) {
                AccountStore.currentAccount = account;
                break;
            }
        }
    }

    public static List<AccountModel> listAccounts() {
        List<AccountModel> accounts = DbHelper.queryAll(AccountModel.class);
        if (accounts == null) {
            accounts = new ArrayList<AccountModel>();
        }
        return accounts;
    }

    public static boolean isNameAvailable(AccountModel account) {
        List<AccountModel> accounts = listAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            // Skips the account's own row by _id, so saving it under its unchanged name passes.
            if (accounts.get(i).name.equals(account.name) && accounts.get(i)._id != account._id) {
                ToastUtil.show("账本名已经被使用，请更换名字");
                return false;
            }
        }
        return true;
    }

    public static AccountModel getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Matches the row by objectId rather than _id.
     */
    public static boolean updateAccountLocal(AccountModel account) {
        HashMap<String, Object> where = new HashMap<String, Object>();
        where.put("objectId", account.objectId);
        DbHelper.createOrUpdate(account, where);
        return true;
    }

    public static boolean addAccountLocal(AccountModel account) {
        List<AccountModel> accounts = listAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            // Unlike isNameAvailable, no row is excluded, so any existing name is rejected before
            // the insert.
            if (accounts.get(i).name.equals(account.name)) {
                ToastUtil.show("账本名已经被使用，请更换名字");
                return false;
            }
        }
        DbHelper.create(account);
        return true;
    }
}
