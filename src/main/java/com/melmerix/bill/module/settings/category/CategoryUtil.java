/*
 * Static helpers for categories. loadCategories reads the stored categories of one kind and falls
 * back to generated defaults. The other two methods give a bill's display name and its click-state
 * icon, choosing between built-in and custom categories through BillAdapter.usesDefaultIcon.
 */
package com.melmerix.bill.module.settings.category;

import com.melmerix.base.db.DbHelper;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.module.bill.adapter.BillAdapter;
import com.melmerix.bill.module.bill.model.BillModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CategoryUtil {

    public static String getCategoryName(BillModel model) {
		if (BillAdapter.usesDefaultIcon(model)) {
			return BillAdapter.getTypeName(model.type, model.nameIndex);
		} else {
			return model.name;
		}
	}
	
	/**
	 * Returns the stored rows for this kind when the query finds any. An empty result or an
	 * SQLException falls back to defaults that are built in memory and not saved here.
	 */
	public static List<CategoryModel> loadCategories(int mode) {
		List<CategoryModel> models;
		try {
			models = DbHelper.getQueryBuilder(CategoryModel.class).where()
                    .eq("mode", mode).query();
            if (models != null && models.size() > 0) {
				return models;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return createDefaultCategories(mode);
	}
	
	// 默认类别按 nameIndex 取图标(从 1 开始), 自定义类别按 picIndex 取图标
	public static int getClickIconId(BillModel model) {
		// Built-in icons use nameIndex + 1; a type 0 bill with nameIndex 4 resolves to jz_5_click.
		// Custom categories use picIndex as it is, so picIndex 3 on type 1 gives sr_3_click.
		return BillAdapter.usesDefaultIcon(model) ?
				(model.type == 0 ?
						AppContext.getInstance().getResources().getIdentifier("jz_" + (model.nameIndex + 1) + "_click", "drawable", AppContext.getInstance().getPackageName()) :
						AppContext.getInstance().getResources().getIdentifier("sr_" + (model.nameIndex + 1) + "_click", "drawable", AppContext.getInstance().getPackageName())) :
						(model.type == 0 ?
								AppContext.getInstance().getResources().getIdentifier("jz_" + model.picIndex + "_click", "drawable", AppContext.getInstance().getPackageName()) :
								AppContext.getInstance().getResources().getIdentifier("sr_" + model.picIndex + "_click", "drawable", AppContext.getInstance().getPackageName()));
	}
	
	private static List<CategoryModel> createDefaultCategories(int mode) {
		List<CategoryModel> models = new ArrayList<CategoryModel>();
        // 18 and 5 match the icon grid sizes in AddCategoryActivity. Each default i gets its name
        // from BillAdapter.getTypeName, picIndex i + 1 and position i.
        int max = mode == 0 ? 18 : 5;
		for (int i = 0; i < max; i++) {
			CategoryModel model = new CategoryModel();
			model.mode = mode;
			model.name = BillAdapter.getTypeName(mode, i);
			model.picIndex = i + 1;
			model.position = i;
			model.use = true;
			models.add(model);
		}
		return models;
	}
}
