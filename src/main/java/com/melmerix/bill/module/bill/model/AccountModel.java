/*
 * Local ORMLite row for an account; its delete and select fields mirror the cloud flags that
 * AccountCloud writes.
 */
package com.melmerix.bill.module.bill.model;

import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.field.DatabaseField;
import com.melmerix.base.db.BaseOrmModel;

@DatabaseTable(tableName = "AccountModel")
public class AccountModel extends BaseOrmModel {

    @DatabaseField(columnName = "name")
    public String name;
    /**
     * Stored in column color and defaults to 1, which the drawer maps to its first background.
     */
    @DatabaseField(columnName = "color")
    public int colorIndex = 1;

    @DatabaseField(columnName = "delete")
    public int delete;

    @DatabaseField(columnName = "select")
    public boolean select;
}
