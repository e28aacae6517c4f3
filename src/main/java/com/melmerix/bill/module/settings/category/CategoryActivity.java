/*
 * Manages the categories of one kind at a time (0 or 1), with two tabs to switch between them.
 * switchMode loads the list through CategoryUtil.loadCategories and gives it to CategoryAdapter.
 * After that, dragging, deleting and adding all change that same list object in place.
 * saveCategories removes duplicate names and then replaces the database rows for currentMode with
 * the list. It runs before each tab switch and again in finish, so edits reach the database only
 * at those points. nameMap is scratch space shared by saveCategories and onActivityResult, and
 * each of them clears it first.
 */
package com.melmerix.bill.module.settings.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.db.BaseOrmModel;
import com.melmerix.base.db.DbHelper;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.mobeta.android.dslv.DragSortListView;
import com.zhy.changeskin.SkinManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * 类别管理界面
 */
public class CategoryActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {

	private ImageView backImage;
	private TextView expenseTab;
	private TextView incomeTab;
	private TextView rightText;
	private TextView addButton;

	private DragSortListView listView;
	private CategoryAdapter adapter;
	
	// 标记当前是排序模式,还是删除模式
    private int editMode = 0;

    // 当前类别. 0:支出 1:收入
	private int currentMode = -1;
	
	/**
	 * Maps a name to its first category; used to find duplicate names. Rebuilt from scratch on
	 * each use.
	 */
	private HashMap<String, CategoryModel> nameMap = new HashMap<String, CategoryModel>();

	@Override
	public void onClick(View v) {
		if (v == backImage) {
			finish();
		} else if (v == expenseTab) {
			switchMode(0);
		} else if (v == incomeTab) {
			switchMode(1);
		} else if (v == addButton) {
			// onActivityResult checks only the result code, not this request code.
			Intent intent = new Intent(this, AddCategoryActivity.class);
			intent.putExtra("mode", currentMode);
			this.startActivityForResult(intent, 10000);
		} else if (v == rightText) {
            // Toggles between mode 0 (drag to sort) and mode 1 (delete buttons). The label shows
            // the mode the next tap will switch to, and dragging is turned off while delete
            // buttons are shown.
            if (editMode == 0) {
                editMode = 1;
                rightText.setText("排序");
                listView.setDragEnabled(false);
			} else {
                editMode = 0;
                rightText.setText("删除");
                listView.setDragEnabled(true);
			}
			adapter.setEditMode(editMode);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing when the tab is already active. On the first call currentMode is -1 and the
	 * adapter has no list, so saveCategories has nothing to write.
	 */
	private void switchMode(int mode) {
		if (currentMode != mode) {
            // 切换前,先保存排序
			saveCategories();
			// Assigned only after saving, so the save deletes and rewrites rows for the tab being
			// left, not the one being opened.
			currentMode = mode;
            if (currentMode == 1) {
				// 收入
				incomeTab.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("right_category_choose"));
				incomeTab.setTextColor(getResources()
						.getColor(R.color.title_bg_color));
				expenseTab.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("left_category_normal"));
				expenseTab.setTextColor(getResources().getColor(R.color.white));
			} else {
				// 支出
				incomeTab
						.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("right_category_normal"));
				incomeTab.setTextColor(getResources().getColor(R.color.white));
				expenseTab
						.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("left_category_choose"));
				expenseTab.setTextColor(getResources().getColor(
						R.color.title_bg_color));
			}
			// Replaces the adapter's list with a freshly loaded one. When no rows are stored for
			// this kind, the list is the in-memory defaults.
			adapter.setCategories(CategoryUtil.loadCategories(currentMode));
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		initViews();
		bindListeners();
	}

	private void bindListeners() {
		backImage.setOnClickListener(this);
		expenseTab.setOnClickListener(this);
		incomeTab.setOnClickListener(this);
		addButton.setOnClickListener(this);
		rightText.setOnClickListener(this);
	}

	private void initViews() {
		backImage = (ImageView) findViewById(R.id.imgBack);
		listView = (DragSortListView) findViewById(R.id.list);
		// The adapter is given the list view so it can register itself as the drag-sort remove
		// listener.
		listView.setAdapter(adapter = new CategoryAdapter(listView));
		listView.setDropListener(dropListener);
		expenseTab = (TextView) findViewById(R.id.zhichu);
		incomeTab = (TextView) findViewById(R.id.shouru);
		rightText = (TextView) findViewById(R.id.rightText);
		addButton = (TextView) findViewById(R.id.addCategory);
		addButton.setBackgroundDrawable(DrawableUtil.createStateDrawable(0xfff0f0f0, 0xffe0e0e0));
		// The first tab selection runs 100 ms after setup through AppContext.postDelayed. Because
		// currentMode starts at -1, this call always loads a list; without a "mode" extra it loads
		// kind 0.
		AppContext.postDelayed(new Runnable() {
			@Override
			public void run() {
                switchMode(getIntent().getIntExtra("mode", 0));
			}
		}, 100);
	}

	/**
	 * Moves one entry by removing it and re-inserting it at the drop index. On [A, B, C], drop(0,
	 * 2) gives [B, C] and then [B, C, A]. The removal goes by object equality and takes the first
	 * match.
	 */
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			CategoryModel model = adapter.getCategory(from);
			adapter.removeCategory(model);
			adapter.insertCategory(model, to);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Removes duplicate names and keeps the first occurrence; i-- makes the next pass re-check the
	 * index that just received the following entry. For example, [A, B, A] becomes [A, B]. If no
	 * categories remain, a toast is shown and the database is left as it was.
	 */
	private void saveCategories() {
		List<CategoryModel> categories = adapter.getCategories();
		if (categories != null) {
			nameMap.clear();
			// 去掉重名的类别
			for (int i = 0; i < categories.size(); i++) {
				CategoryModel m = categories.get(i);
				if(nameMap.get(m.name) != null){
					categories.remove(i--);
				}else{
					nameMap.put(m.name, m);
				}
			}
			if (categories.size() == 0) {
				ToastUtil.show("至少需要一个类别");
			} else {
				try {
					// 先删掉当前类别在数据库中的条目,再重新写入
					DeleteBuilder<BaseOrmModel, Integer> categoryBuilder = DbHelper
							.getDeleteBuilder(CategoryModel.class);
                    // Only rows of the current kind are deleted, so the other tab's stored
                    // categories are kept.
                    categoryBuilder.where().eq("mode", currentMode);
					categoryBuilder.delete();
					DbHelper.batchCreateOrUpdate(categories,
							new HashMap<String, Object>());
				} catch (SQLException e) {
					// A database error is printed and then ignored; no message reaches the user.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The save runs after super.finish, while the adapter still holds the edited list.
		saveCategories();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is dereferenced without a null check, so a RESULT_OK reply must carry the "model"
		// extra.
		if (resultCode == RESULT_OK) {
			CategoryModel model = (CategoryModel) data
					.getSerializableExtra("model");
			// 添加之前，先判断存不存在，不存在才添加
			List<CategoryModel> categories = adapter.getCategories();
			// Same duplicate pass as saveCategories. It also fills nameMap with every current
			// name, which the exact, case-sensitive check below depends on.
			nameMap.clear();
            // 去掉重名的类别
			for (int i = 0; i < categories.size(); i++) {
				CategoryModel m = categories.get(i);
				if (nameMap.get(m.name) != null) {
					categories.remove(i--);
				} else {
					nameMap.put(m.name, m);
				}
			}
			if (nameMap.get(model.name) != null) {
				ToastUtil.show("类别已存在，请重新设置");
			} else {
				// New categories are added at the end of the list. They reach the database only at
				// the next saveCategories.
				adapter.insertCategory(model, adapter.getCount());
				adapter.notifyDataSetChanged();
			}
		}
	}
}
