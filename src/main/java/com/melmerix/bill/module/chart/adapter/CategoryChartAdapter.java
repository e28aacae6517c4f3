/*
 * Shows one row per category group in a chart list. Each group is a list of bills, and its row
 * shows the first bill's icon and category name, the summed amount, the bill count, the share of
 * the overall total and a progress bar set to that share. setBills copies the group lists out of
 * the given map entries and recomputes total across every bill. getView divides each group's sum
 * by that total.
 */
package com.melmerix.bill.module.chart.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.adapter.BillAdapter;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.settings.category.CategoryUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class CategoryChartAdapter extends BaseAdapter {
	/**
	 * Raw lists, one per map entry and in the entries' order; getBill hands each one back as a
	 * list of bills.
	 */
	private ArrayList<ArrayList> groups = new ArrayList<ArrayList>();

	public ArrayList<BillModel> getBill(int position) {
		return groups.get(position);
	}

	/**
	 * Sum of every bill in every group, recomputed only when setBills receives at least one group.
	 */
	public float total;

	/**
	 * Formats to one decimal, e.g. 33.333 gives "33.3"; zero alone returns the two-decimal "0.00".
	 */
	public static String formatMoney(float money) {
		if (money == 0) {
			return "0.00";
		}
	    java.text.DecimalFormat df = new java.text.DecimalFormat("#0.0");
	    return df.format(money);
	}

	/**
	 * Clears the previous groups first. Map keys are ignored, and only the bill lists are kept.
	 */
	public void setBills(List<Entry<String, ArrayList>> groups) {
		this.groups.clear();

		if (groups == null || groups.size() == 0) {
			return;
		}
		total = 0;
		Iterator<Entry<String, ArrayList>> ita = groups.iterator();
		while (ita.hasNext()) {
			Entry<String, ArrayList> entry = ita.next();
			ArrayList group = entry.getValue();
			this.groups.add(group);
			for (int i = 0; i < group.size(); i++) {
				// Elements are cast to BillModel because the groups are raw lists.
				total += ((BillModel) group.get(i)).value;
			}
		}

	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return getBill(position);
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
					R.layout.chart_adapter, null);
		}
		ArrayList<BillModel> group = getBill(position);
		// The first bill stands for the whole group, supplying its icon, type colour and category
		// name, so each group needs at least one bill.
		BillModel bill = group.get(0);
		float value = 0;
		for (int i = 0; i < group.size(); i++) {
			value += group.get(i).value;
		}
		// The progress bar gets the truncated integer share, while the label formats the unrounded
		// share. With value 25 and total 75, the bar gets 33 and the label shows "33.3%".
		int percent = (int) (100 * value / total);
		TextView tvValue = (TextView) convertView.findViewById(R.id.value);

		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

		Drawable drawable = parent.getResources()
				.getDrawable(CategoryUtil.getClickIconId(bill)).mutate();
		drawable = BillAdapter.tintDrawableByIndex(drawable, position);
		icon.setImageDrawable(drawable);
		tvValue.setText(MoneyFormatter.format(value));

		// Type 0 amounts are pink and all other types are green, matching the bill list rows.
		if (bill.type == 0) {
			tvValue.setTextColor(0xffff9ab7);
		} else {
			tvValue.setTextColor(0xff81e57f);
		}
		((TextView) convertView.findViewById(R.id.type)).setText(CategoryUtil
				.getCategoryName(bill) + "  " + group.size() + "笔  " + formatMoney(100 * value / total) + "%");

		ProgressBar progressBar = (ProgressBar) convertView
				.findViewById(R.id.progressBar);
		progressBar.setProgress(percent);

		return convertView;
	}
}
