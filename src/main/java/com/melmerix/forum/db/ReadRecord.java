/*
 * Maps the ORMLite table ReadRecord, whose only column declared here is a uuid string.
 */
package com.melmerix.forum.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.melmerix.base.db.BaseOrmModel;

@DatabaseTable(tableName = "ReadRecord")
public class ReadRecord extends BaseOrmModel {

    @DatabaseField(columnName = "uuid")
    public String uuid;

}
