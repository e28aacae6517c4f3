/*
 * Maps the ORMLite table VoteRecord, where each row declared here pairs a uuid string with an
 * integer stored in the column named index.
 */
package com.melmerix.forum.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.melmerix.base.db.BaseOrmModel;

@DatabaseTable(tableName = "VoteRecord")
public class VoteRecord extends BaseOrmModel {
    @DatabaseField(columnName = "uuid")
    public String uuid;

    @DatabaseField(columnName = "index")
    public int index;
}
