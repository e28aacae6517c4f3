/*
 * Lists bills newest first and groups the rows by calendar day. The first row of each day shows a
 * header with the date, the weekday and that day's payout and income totals, read from the
 * database. setBills sorts the given list in place. getView then compares each bill with the one
 * above it to decide whether the header is shown. The Calendar in a field is shared by getView and
 * showDayTotals, and each resets it from a bill's time before reading fields from it.
 */
package com.melmerix.bill.module.chart.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmerix.base.db.DbHelper;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.adapter.BillAdapter;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.settings.category.CategoryUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BillListAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list object itself, sorted in place by setBills, so positions follow
	 * newest-first order.
	 */
	private List<BillModel> bills;

	/**
	 * Returns null when no list is set or it is empty; otherwise position must lie in 0..size-1.
	 */
	public BillModel getBill(int position) {
		if (bills == null || bills.size() == 0) {
			return null;
		}
		return bills.get(position);
	}

	/**
	 * Shared instance whose time is overwritten on every use, so its earlier state never matters.
	 */
	private Calendar calendar = AppContext.calendar;

	/**
	 * Finds midnight of the bill's day, queries every bill stored within that day, and sums type 0
	 * as payout and all other types as income. Any exception is printed and leaves the text view
	 * unchanged.
	 */
	public void showDayTotals(TextView textView, BillModel bill) {

		try {
			// 获取到账单当天的起始时间
			calendar.setTimeInMillis(bill.time);
			int year1 = calendar.get(Calendar.YEAR);
			int month1 = calendar.get(Calendar.MONTH);
			int day1 = calendar.get(Calendar.DATE);

			// Zeroing the hour, minute and second here, and the millisecond on the next line,
			// makes begin 00:00:00.000 of the bill's day; a bill at 14:30 gives that same day's
			// midnight.
			calendar.set(year1, month1, day1, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// The query bounds run from begin to begin + 86400000 - 1, the last millisecond of a
			// 24-hour span, so the inclusive range does not also take in the next midnight.
			long begin = calendar.getTimeInMillis();

			// 查询时间段内的条目
			List<BillModel> todays = DbHelper.getQueryBuilder(BillModel.class)
					.where().between("time", begin, begin + 86400000 - 1)
					.query();
			float payout = 0, income = 0;

			for (int i = 0; i < todays.size(); i++) {
				BillModel today = todays.get(i);
				if (today.type == 0) {
					payout += today.value;
				} else {
					income += today.value;
				}
			}

			// 显示到TextView上
			textView.setText("支出：" + MoneyFormatter.format(payout) + "    收入："
					+ MoneyFormatter.format(income));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setBills(List<BillModel> bills) {
		this.bills = bills;
		if (bills != null) {
			// 按时间倒序
			Comparator<BillModel> c = new Comparator<BillModel>() {
				@Override
				public int compare(BillModel lhs, BillModel rhs) {
					// Compares the longs directly rather than subtracting them into an int. For
					// times 100 and 200, compare(100, 200) returns 1, so 200 sorts first.
					return rhs.time > lhs.time ? 1 : (rhs.time < lhs.time ? -1 : 0);
				}
			};
			// Does not call notifyDataSetChanged; the caller has to refresh the list after this.
			Collections.sort(bills, c);
		}
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return bills == null ? 0 : bills.size();
	}

	@Override
	public Object getItem(int position) {
		return getBill(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is given; a recycled row keeps the previous bill's
		// state, so every field below is set again.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.bill_adapter, null);
		}
		BillModel bill = getBill(position);
		// Reset because a recycled row may have had its header hidden.
		convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
		TextView tvDay = (TextView) convertView.findViewById(R.id.day);
		TextView tvWeek = (TextView) convertView.findViewById(R.id.week);

		calendar.setTimeInMillis(bill.time);
		// Calendar.MONTH is zero-based, hence the +1 before the month text.
		tvDay.setText((calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日");
		tvWeek.setText(BillAdapter
				.weekdayName(calendar.get(Calendar.DAY_OF_WEEK)));
		// The list is sorted newest first, so bills from the same day are adjacent. If rows 0 and
		// 1 share a day, row 0 shows the header with totals and row 1 hides it.
		if (position > 0) {
			BillModel prevBill = getBill(position - 1);
			if (BillAdapter.isSameDay(prevBill.time, bill.time)) {
				convertView.findViewById(R.id.top).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
				TextView textView = (TextView) convertView
						.findViewById(R.id.billBanner);
				// Runs a database query on the calling thread for each header row drawn.
				showDayTotals(textView, bill);
			}
		} else {
			convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
			TextView textView = (TextView) convertView
					.findViewById(R.id.billBanner);
			showDayTotals(textView, bill);
		}
		TextView tvValue = (TextView) convertView.findViewById(R.id.value);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

		// mutate() gives this row its own drawable state, so the tint below does not spread to
		// other uses of the same resource.
		Drawable drawable = parent.getResources()
				.getDrawable(CategoryUtil.getClickIconId(bill)).mutate();

		drawable = BillAdapter.tintDrawableByIndex(drawable, position);
		icon.setImageDrawable(drawable);

		// Payout is shown with '-' in pink, and any other type with '+' in green; the raw float is
		// shown here, unlike the MoneyFormatter totals in the header.
		if (bill.type == 0) {
			tvValue.setText("-" + bill.value);
			tvValue.setTextColor(0xffff9ab7);
		} else {
			tvValue.setText("+" + bill.value);
			tvValue.setTextColor(0xff81e57f);
		}

		((TextView) convertView.findViewById(R.id.type))
				.setText(CategoryUtil.getCategoryName(bill));

		TextView extraView = (TextView) convertView.findViewById(R.id.extra);
		// Clears the text when there is no note, so a recycled row does not show an older bill's
		// note.
		if (!TextUtils.isEmpty(bill.extra)) {
			extraView.setText(bill.extra);
		} else {
			extraView.setText("");
		}
		return convertView;
	}
}
