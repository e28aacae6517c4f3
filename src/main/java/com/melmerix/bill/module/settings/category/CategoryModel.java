package com.melmerix.bill.module.settings.category;

import com.j256.ormlite.field.d;
import com.melmerix.base.db.BaseOrmModel;

/**
 * 类别模型
 */
@com.j256.ormlite.d.a_2(a = "CategoryModel")
public class CategoryModel extends BaseOrmModel {
	// 0:支出 1:收入
	@d(a = "mode")
	public int mode;
	/**
	 * CategoryActivity uses this name to reject or drop duplicates within one type.
	 */
	@d(a = "name")
	public String name;
	// 图标序号,对应 jz_N_normal / sr_N_normal 图标
	@d(a = "picIndex")
	public int picIndex;
	// 在列表中的位置
	@d(a = "position")
	public int position;
	@d(a = "use")
	public boolean use;
}
