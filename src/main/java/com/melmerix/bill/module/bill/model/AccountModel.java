package com.melmerix.bill.module.bill.model;

import com.j256.ormlite.d.a_2;
import com.j256.ormlite.field.d;
import com.melmerix.base.db.BaseOrmModel;

@a_2(a = "AccountModel")
public class AccountModel extends BaseOrmModel {

    @d(a = "name")
    public String name;
    /**
     * Defaults to 1. The drawer maps 1 to 8 to backgrounds and any other value to the first one.
     */
    @d(a = "color")
    public int colorIndex = 1;

    @d(a = "delete")
    public int delete;

    @d(a = "select")
    public boolean select;
}
