/*
 * Local ORMLite row for one bill entry, optionally linked to an account.
 */
package com.melmerix.bill.module.bill.model;

import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.field.DatabaseField;
import com.melmerix.base.db.BaseOrmModel;

@DatabaseTable(tableName = "BillModel")
public class BillModel extends BaseOrmModel {

    @DatabaseField(columnName = "time")
    public long time;
    /**
     * The drawer counts type 1 as income and every other value as expense.
     */
    @DatabaseField(columnName = "type")
    public int type;
    @DatabaseField(columnName = "name")
    public String name;
    @DatabaseField(columnName = "nameIndex")
    public int nameIndex;
    @DatabaseField(columnName = "value")
    public float value;
    @DatabaseField(columnName = "extra")
    public String extra;
    @DatabaseField(columnName = "address")
    public String address;
    @DatabaseField(columnName = "payLevel")
    public String payLevel;
    @DatabaseField(columnName = "picIndex")
    public int picIndex;

    /**
     * Null links the bill to the default account; foreignAutoRefresh loads the linked AccountModel
     * when the bill is read.
     */
    @DatabaseField(columnName = "account", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public AccountModel account;

}
