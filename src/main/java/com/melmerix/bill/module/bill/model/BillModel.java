package com.melmerix.bill.module.bill.model;

import com.j256.ormlite.d.a_2;
import com.j256.ormlite.field.d;
import com.melmerix.base.db.BaseOrmModel;

@a_2(a = "BillModel")
public class BillModel extends BaseOrmModel {

    @d(a = "time")
    public long time;
    /**
     * The drawer totals count type 1 as income and any other value as expense.
     */
    @d(a = "type")
    public int type;
    @d(a = "name")
    public String name;
    @d(a = "nameIndex")
    public int nameIndex;
    @d(a = "value")
    public float value;
    @d(a = "extra")
    public String extra;
    @d(a = "address")
    public String address;
    @d(a = "payLevel")
    public String payLevel;
    @d(a = "picIndex")
    public int picIndex;

    /**
     * When an account is deleted, the drawer removes its bills before it removes the account row.
     */
    @d(a = "account", e = true, i = true, u = true)
    public AccountModel account;

}
