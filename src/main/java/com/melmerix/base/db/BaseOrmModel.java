/*
 * Base record for ORMLite tables: a generated integer _id key, a string objectId column, and a
 * hasUpLoaded boolean column defaulting to false.
 */
package com.melmerix.base.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class BaseOrmModel implements Serializable{
	@DatabaseField(columnName ="_id",generatedId =true)
	public int _id;
	@DatabaseField(columnName ="objectId")
	public String objectId;

	@DatabaseField(columnName ="hasUpLoaded")
	public boolean hasUpLoaded=false;
}
