/*
 * Shows a grid of twelve cells, each built from the same index of three parallel resource-id
 * arrays (icon, name text, date text), and hands the tapped index back to the calling activity.
 * Tapping a cell stores an RESULT_OK result whose Intent carries the 0-based position under the
 * extra "star", then finishes. The back image only runs the normal back handling and sets no
 * result here. The three arrays must keep the same length and order, because getCount reads only
 * starIcons and getView reads all three by position.
 */
package com.melmerix.starts.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmerix.starts.R;
import com.melmerix.starts.base.StarBaseSwipeBackActivity;

public class ChooseStarActivity extends StarBaseSwipeBackActivity implements View.OnClickListener  {

	private GridView gridView = null;
	private StarAdapter adapter =null;
	private ImageView backButton = null;
	/**
	 * Drawable ids, one per cell; this array's length alone sets the grid's item count, so an
	 * entry added here without matching entries in starNames and starDates makes getView throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] starIcons = new int[]{
			R.drawable.baiyangzuo,
			R.drawable.jinniuzuo,
			R.drawable.shuangzizuo,
			R.drawable.juxiezuo,
			R.drawable.shizizuo,
			R.drawable.chunvzuo,
			R.drawable.tianchengzuo,
			R.drawable.tianxiezuo,
			R.drawable.sheshouzuo,
			R.drawable.mojiezuo,
			R.drawable.shuipingzuo,
			R.drawable.shuangyuzuo
	};
	/**
	 * String ids for each cell's name, indexed in step with starIcons.
	 */
	public static int[] starNames = new int[]{
			R.string.stars_xingzuo_baiyang,
			R.string.stars_xingzuo_jinniu,
			R.string.stars_xingzuo_shuangzi,
			R.string.stars_xingzuo_juxie,
			R.string.stars_xingzuo_shizi,
			R.string.stars_xingzuo_chunv,
			R.string.stars_xingzuo_tiancheng,
			R.string.stars_xingzuo_tianxie,
			R.string.stars_xingzuo_sheshou,
			R.string.stars_xingzuo_mojie,
			R.string.stars_xingzuo_shuiping,
			R.string.stars_xingzuo_shuangyu
	};
	/**
	 * String ids for each cell's date text, indexed in step with starIcons and starNames.
	 */
	public static int[] starDates = new int[]{
			R.string.stars_xingzuo_baiyang_date,
			R.string.stars_xingzuo_jinniu_date,
			R.string.stars_xingzuo_shuangzi_date,
			R.string.stars_xingzuo_juxie_date,
			R.string.stars_xingzuo_shizi_date,
			R.string.stars_xingzuo_chunv_date,
			R.string.stars_xingzuo_tiancheng_date,
			R.string.stars_xingzuo_tianxie_date,
			R.string.stars_xingzuo_sheshou_date,
			R.string.stars_xingzuo_mojie_date,
			R.string.stars_xingzuo_shuiping_date,
			R.string.stars_xingzuo_shuangyu_date
	};


	@Override
	public void onClick(View v) {
		// Compares by reference with the stored ImageView, so only that view triggers back
		// handling.
		if (v == backButton) {
			this.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The style is looked up by name at runtime instead of through R; getIdentifier returns 0
		// when no such style exists in this package.
		setTheme(getResources().getIdentifier("Transparent.Theme", "style",
				getPackageName()));

		setContentView(R.layout.activity_choose_star);

		backButton = (ImageView)findViewById(R.id.imgBack);
		backButton.setOnClickListener(this);
		
		gridView = (GridView)findViewById(R.id.gridview);
		adapter = new StarAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// position is the 0-based cell index, e.g. the third cell sends 2, which maps back
				// to starIcons[2], starNames[2] and starDates[2].
				intent.putExtra("star", position);
				setResult(RESULT_OK, intent);
				finish();
			}
			
		});
	}
	
	private class StarAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return starIcons.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The id equals the position, so the id handed to onItemClick is the same number as
			// position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v =  getLayoutInflater().inflate(R.layout.star_item, null);
			ImageView imgIcon = (ImageView)v.findViewById(R.id.img);
			// The icon is set as the view's background, not as its image source.
			imgIcon.setBackgroundResource(starIcons[position]);
			TextView textName = (TextView) v.findViewById(R.id.text);
			textName.setText(starNames[position]);

			TextView textDate = (TextView) v.findViewById(R.id.date);
			textDate.setText(starDates[position]);
			return v;
		}
		
	}
	

}
