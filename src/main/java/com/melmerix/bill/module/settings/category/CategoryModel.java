/*
 * ORMLite entity stored in table "CategoryModel", with one row per category. CategoryActivity
 * deletes a kind's rows by mode and writes them back as a batch.
 */
package com.melmerix.bill.module.settings.category;

import com.j256.ormlite.field.DatabaseField;
import com.melmerix.base.db.BaseOrmModel;

/**
 * 类别模型
 */
@com.j256.ormlite.table.DatabaseTable(tableName = "CategoryModel")
public class CategoryModel extends BaseOrmModel {
	// 0:支出 1:收入
	@DatabaseField(columnName = "mode")
	public int mode;
	@DatabaseField(columnName = "name")
	public String name;
	// 图标序号,对应 jz_N_normal / sr_N_normal 图标
	@DatabaseField(columnName = "picIndex")
	public int picIndex;
	// 在列表中的位置
	@DatabaseField(columnName = "position")
	public int position;
	/**
	 * Both creation paths, AddCategoryActivity and the defaults in CategoryUtil, set this to true.
	 */
	@DatabaseField(columnName = "use")
	public boolean use;
}
