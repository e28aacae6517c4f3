/*
 * List adapter for a DragSortListView that shows a List<CategoryModel> owned by the caller.
 * getCategories returns that same list, so CategoryActivity edits it directly. editMode 0 shows a
 * drag handle on each row; any other value shows a delete button. A delete tap calls
 * listView.removeItem with the row position stored in the button's tag. The list view then calls
 * remove(which), because the constructor registered this adapter as its RemoveListener, and the
 * entry is dropped from the list.
 */
package com.melmerix.bill.module.settings.category;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmerix.base.BaseApplication;
import com.melmerix.bill.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

public class CategoryAdapter extends BaseAdapter implements
        View.OnClickListener, DragSortListView.RemoveListener {

	private DragSortListView listView;
	/**
	 * Stays null until setCategories is called; getCount reports 0 in the meantime.
	 */
	private List<CategoryModel> categories;
	private int editMode;

	public CategoryAdapter(DragSortListView listView) {
		this.listView = listView;
		listView.setRemoveListener(this);
	}

	public CategoryModel getCategory(int position) {
		return categories.get(position);
	}

	public List<CategoryModel> getCategories() {
		return categories;
	}

	public void removeCategory(CategoryModel model) {
		// Removes by equals and takes only the first match.
		categories.remove(model);
	}

	public void insertCategory(CategoryModel model, int position) {
		categories.add(position, model);
	}

	public void setCategories(List<CategoryModel> categories) {
		this.categories = categories;
	}

	public void setEditMode(int mode) {
		this.editMode = mode;
	}

	@Override
	public void remove(int which) {
		// Positions past the end are ignored rather than throwing.
		if (which < categories.size()) {
			categories.remove(which);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return categories == null ? 0 : categories.size();
	}

	@Override
	public Object getItem(int position) {
		return getCategory(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.adapter_category, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.name);
		CategoryModel model = getCategory(position);
		name.setText(model.name);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		// picIndex is used as the 1-based drawable number, with mode choosing the prefix. mode 1
		// with picIndex 2 resolves to sr_2_normal.
		icon.setImageResource(model.mode == 0 ?
                BaseApplication.app.getResources().getIdentifier("jz_" + model.picIndex + "_normal", "drawable", BaseApplication.app.getPackageName()) :
                BaseApplication.app.getResources().getIdentifier("sr_" + model.picIndex + "_normal", "drawable", BaseApplication.app.getPackageName()));
		ImageView sort = (ImageView) convertView.findViewById(R.id.drag_handle);

		ImageView delete = (ImageView) convertView.findViewById(R.id.delete);
		if (editMode == 0) {
			// 排序模式
			delete.setVisibility(View.GONE);
			sort.setVisibility(View.VISIBLE);
		} else {
			// 删除模式
			delete.setVisibility(View.VISIBLE);
			sort.setVisibility(View.GONE);
			delete.setOnClickListener(this);
			// The tag is reset each time the row is bound, so a reused view carries its current
			// position and not an old one.
			delete.setTag(position);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Reads the position recorded in getView, then asks the list view to remove that row,
		// which calls back into remove.
		int position = (Integer) v.getTag();
		listView.removeItem(position);
		notifyDataSetChanged();
	}
}
