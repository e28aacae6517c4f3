package com.melmerix.base.db;

import com.j256.ormlite.field.d;

import java.io.Serializable;

/**
 * Base for stored models: every subclass shares the _id, objectId and hasUpLoaded columns.
 */
public class BaseOrmModel implements Serializable{
	@d(a="_id",g=true)
	public int _id;
	@d(a="objectId")
	public String objectId;

	@d(a="hasUpLoaded")
	public boolean hasUpLoaded=false;
}
