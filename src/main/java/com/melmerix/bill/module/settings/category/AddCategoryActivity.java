/*
 * Lets the user name a new category and pick its icon from a grid, then hands the result back to
 * the activity that started it. onCreate reads the "mode" extra before building the grid, because
 * the adapter uses mode to choose both the cell count (18 for mode 0, 5 otherwise) and the
 * drawable prefix (jz_ or sr_). A grid tap stores the position in selectedIndex and redraws the
 * grid. Save packs name, mode and a 1-based picIndex into a CategoryModel and returns it under the
 * "model" extra with RESULT_OK. Cancel returns RESULT_CANCELED with no data.
 */
package com.melmerix.bill.module.settings.category;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.base.util.BottomLayoutHelper;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;

/**
 * 新增分类界面
 */
public class AddCategoryActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener{
	
	private TextView titleText;
	private GridView gridView;
	private EditText nameEdit;
	private RelativeLayout addEditLayout;
	private TextView cancelButton;
	private TextView saveButton;
	
	private IconGridAdapter iconAdapter;
	
	/**
	 * Holds -1 only until onCreate replaces it with the intent extra, which defaults to 0. Any
	 * value other than 0 gets the second title and the sr_ icon set.
	 */
	private int mode = -1;
	/**
	 * 0-based grid position of the chosen icon, so the first icon is preselected.
	 */
	private int selectedIndex = 0;

	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v == saveButton) {
            String name = nameEdit.getText().toString();
			// Only an empty name is rejected; a name made only of spaces passes through as typed.
			if (TextUtils.isEmpty(name)) {
				ToastUtil.show("请输入类别名称");
			} else {
				Intent data = new Intent();
				CategoryModel model = new CategoryModel();
				model.mode = mode;
				model.name = name;
				// Drawable names are 1-based, so the 0-based grid position is shifted up by one.
				// Choosing the third cell (index 2) saves picIndex 3, which CategoryAdapter
				// resolves to jz_3_normal or sr_3_normal.
				model.picIndex = selectedIndex + 1;
				model.use = true;
				// CategoryActivity.onActivityResult reads this back with
				// getSerializableExtra("model").
				data.putExtra("model", model);
				setResult(RESULT_OK, data);
				finish();
			}
		} else if (v == addEditLayout) {
			// Tapping the area around the name field brings up the soft keyboard for nameEdit.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(nameEdit, 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must be read before the adapter is attached, since getCount and getView branch on mode.
        mode = getIntent().getIntExtra("mode", 0);
		setContentView(R.layout.activity_add_category);
        gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(iconAdapter = new IconGridAdapter());
		titleText = (TextView) findViewById(R.id.title);
		if(mode == 0){
			titleText.setText("新增支出类别");
		}else{
			titleText.setText("新增收入类别");
		}
		cancelButton = (TextView) findViewById(R.id.cancel);
		saveButton = (TextView) findViewById(R.id.save);
		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		nameEdit = (EditText) findViewById(R.id.edit);
		addEditLayout = (RelativeLayout) findViewById(R.id.addedit_layout);
		addEditLayout.setOnClickListener(this);
		new BottomLayoutHelper(this, findViewById(R.id.space)).attach();
	}

	private class IconGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
            // These counts match those in CategoryUtil.createDefaultCategories. Each cell needs a
            // jz_N or sr_N drawable pair for N from 1 to the count.
            return mode == 0 ? 18 : 5;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call and convertView is not reused, so each
			// notifyDataSetChanged rebuilds every cell.
			convertView = getLayoutInflater().inflate(R.layout.weather_item,
					null);
			ImageView image = (ImageView) convertView.findViewById(R.id.img);
			TextView txt = (TextView) convertView.findViewById(R.id.text);

			// 隐藏文字，只显示图标
			txt.setVisibility(View.GONE);
			int normalIconId = 0;
			int clickIconId = 0;
            // Cell position p maps to drawable number p + 1; position 0 looks up jz_1_normal and
            // jz_1_click. getIdentifier returns 0 when no such drawable exists.
            if (mode == 0) {
				normalIconId = parent.getResources().getIdentifier(
						"jz_" + (position + 1) + "_normal", "drawable",
						parent.getContext().getPackageName());
				clickIconId = parent.getResources().getIdentifier(
						"jz_" + (position + 1) + "_click", "drawable",
						parent.getContext().getPackageName());
			} else {
				normalIconId = parent.getResources().getIdentifier(
						"sr_" + (position + 1) + "_normal", "drawable",
						parent.getContext().getPackageName());
				clickIconId = parent.getResources().getIdentifier(
						"sr_" + (position + 1) + "_click", "drawable",
						parent.getContext().getPackageName());
			}
			// 选中项使用点击状态的图标
            if (selectedIndex == position) {
				// The selected cell passes the click icon in both slots, so it shows that icon
				// whatever its state. Other cells pass the normal icon first and the click icon
				// second.
				image.setImageDrawable(DrawableUtil.createStateDrawable(
						AddCategoryActivity.this, clickIconId, clickIconId));
			} else {
				image.setImageDrawable(DrawableUtil.createStateDrawable(
						AddCategoryActivity.this, normalIconId, clickIconId));
			}

			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the index changes here; notifyDataSetChanged makes getView repaint every cell
		// against the new selectedIndex.
		selectedIndex = position;
		iconAdapter.notifyDataSetChanged();
	}
}
