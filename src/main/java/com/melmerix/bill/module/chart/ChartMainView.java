/*
 * Shows bill statistics for one month or a custom date range. It queries the current account's
 * bills, puts total income and expense in the list header, plots daily totals on a line chart, and
 * groups the bills of the viewed type by name for a pie chart and a ranking list. refresh runs
 * loadMonthStats before selectTab. In range mode that order matters: loadRangeStats sets dayCount,
 * and loadLineData reads it. All date math reuses the shared AppContext.calendar, so each step
 * first resets the fields it relies on. A year of -1 marks custom-range mode, with the range kept
 * in the start and end fields.
 */
package com.melmerix.bill.module.chart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.db.DbHelper;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.adapter.BillAdapter;
import com.melmerix.bill.module.bill.model.AccountModel;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.bill.panel.AccountStore;
import com.melmerix.bill.module.chart.adapter.CategoryChartAdapter;
import com.melmerix.bill.module.settings.category.CategoryUtil;
import com.melmerix.bill.util.DateUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

public class ChartMainView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
	private int dayFilter = 0;
	/**
	 * Passed as the type argument to loadLineData, where only 2 builds the line chart and fills
	 * categoryBills; any other value leaves both empty.
	 */
	private int rangeType = 2;

	/**
	 * Also decides which bills go into categoryBills and which colors and center texts the charts
	 * use.
	 */
	private int viewType = 0;     //0——支出；1——收入

	/**
	 * Daily averages of the loaded period (total divided by a month's day count), shown by
	 * selectTab under the totals.
	 */
	float avgExpense = 0.0f;
	float avgIncome = 0.0f;

	/**
	 * Gets the same sorted category list as the pie chart, so adapter index i and slice i describe
	 * the same category.
	 */
	private CategoryChartAdapter adapter;
	private PieChartData pieData;
	private LineChartData lineData;

	private TextView titleView;
	private RelativeLayout topLayout;
	private ListView listView;
	private View headerView;
	private RelativeLayout leftLayout;
	private RelativeLayout rightLayout;
	private TextView incomeText;
	private TextView expenseText;
	private TextView averageText;
	private TextView rankTitleText;
	private Button switchButton;
	private PieChartView pieChart;
	private LineChartView lineChart;

	//默认0  线型图   1 饼图
	private int chartMode = 0;
	/**
	 * Month is 0-based as in Calendar, which is why titles add 1. onDatesSelected sets year to -1
	 * to switch loadMonthStats and loadLineData into range mode.
	 */
	private int month = AppContext.month;
	private int year = AppContext.year;

	//下面这些参数用于自定义时间段
	private int startYear, startMonth, startDay;
	private int endYear, endMonth, endDay;
	/**
	 * Number of whole days from the range's start midnight to its end midnight. Set by
	 * loadRangeStats and used by loadLineData as the number of points in range mode.
	 */
	private int dayCount;

	public ChartMainView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.module_chart, this);
		// The context is cast to Activity here and in onItemClick, so this view must be created
		// with an Activity.
		BaseSwipeBackActivity.setStatusBarTransparent((Activity) context, this);
		titleView = (TextView) this.findViewById(R.id.tvTitle);
		topLayout = (RelativeLayout) this.findViewById(R.id.top_layout);
		topLayout.setOnClickListener(this);
		listView = (ListView) this.findViewById(R.id.list);
		// The header sits at list position 0, so list positions are one above adapter indexes;
		// onItemClick corrects for this.
		headerView = LayoutInflater.from(context).inflate(R.layout.chart_header, null);

		listView.setOnItemClickListener(this);
		// The header is added before setAdapter, an order that older ListView versions require.
		listView.addHeaderView(headerView);
		adapter = new CategoryChartAdapter();
		listView.setAdapter(adapter);
		switchButton = (Button) findViewById(R.id.switch_chart_btn);
		switchButton.setOnClickListener(this);
		lineChart = (LineChartView) findViewById(R.id.linechart);
		lineChart.setZoomEnabled(false);
		// Taps on the line chart do nothing; pie taps update the center text through
		// PieSliceTouchListener.
		lineChart.setOnValueTouchListener(new NoOpLineTouchListener());
		pieChart = (PieChartView) findViewById(R.id.piechart);
		pieChart.setZoomEnabled(false);
		pieChart.setOnValueTouchListener(new PieSliceTouchListener());

		leftLayout = (RelativeLayout) headerView.findViewById(R.id.leftLayout);
		rightLayout = (RelativeLayout) headerView.findViewById(R.id.rightLayout);
		incomeText = (TextView) headerView.findViewById(R.id.shouru);
		expenseText = (TextView) headerView.findViewById(R.id.zhichu);
		averageText = (TextView) headerView.findViewById(R.id.billDes);
		rankTitleText = (TextView) findViewById(R.id.text3);

		leftLayout.setOnClickListener(this);
		rightLayout.setOnClickListener(this);

		// Runs last, after every view field has been found, because refresh writes to all of them.
		refresh();
	}

	/**
	 * viewType is stored before reloadData because buildPieChart and PieSliceTouchListener read
	 * the field rather than a parameter. The averages shown come from the last loadMonthStats, not
	 * from reloadData.
	 */
	private void selectTab(int index) {
		if (index == 0) {
			rightLayout.findViewById(R.id.rightV).setVisibility(View.INVISIBLE);
			leftLayout.findViewById(R.id.leftV).setVisibility(View.VISIBLE);
			viewType = 0;
			reloadData(year, month, dayFilter, rangeType, viewType);
			averageText.setText("月平均支出：" + MoneyFormatter.format(avgExpense));
			rankTitleText.setText("支出排行榜");
		} else {
			rightLayout.findViewById(R.id.rightV).setVisibility(View.VISIBLE);
			leftLayout.findViewById(R.id.leftV).setVisibility(View.INVISIBLE);
			viewType = 1;
			reloadData(year, month, dayFilter, rangeType, viewType);
			averageText.setText("月平均收入：" + MoneyFormatter.format(avgIncome));
			rankTitleText.setText("收入排行榜");
		}
	}

	/**
	 * Row order matches slice order because buildPieChart passes its sorted list both here and to
	 * the slices.
	 */
	private void showRanking(final List<Map.Entry<String, ArrayList>> list) {
		adapter.setBills(list);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 加载自定义日期范围内的数据
	 */
	private void loadRangeStats() {
		// Range mode forces the pie chart, hides the switch button and hides the average text.
		// loadMonthStats makes the button visible again when a month is chosen.
		switchButton.setVisibility(View.GONE);
		chartMode = 1;
		switchButton.setBackgroundResource(R.drawable.line_chart_icon);
		lineChart.setVisibility(View.GONE);
		pieChart.setVisibility(View.VISIBLE);
		averageText.setVisibility(View.GONE);

		// Uses the shared calendar, so every field that matters is set explicitly before reading
		// the time.
		Calendar calendar = AppContext.calendar;
		calendar.set(Calendar.YEAR, startYear);
		calendar.set(Calendar.MONTH, startMonth);
		calendar.set(Calendar.DAY_OF_MONTH, startDay);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long start = calendar.getTimeInMillis();

		calendar.set(Calendar.YEAR, endYear);
		calendar.set(Calendar.MONTH, endMonth);
		calendar.set(Calendar.DAY_OF_MONTH, endDay);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		// MILLISECOND still holds 0 from the start step. Subtracting 1 ms makes end the last
		// instant before the end day's midnight.
		long end = calendar.getTimeInMillis() - 1;

		// Example: start day 1, end day 4 of the same month gives (1 + end - start) / 86,400,000 =
		// 3 days, covering days 1 to 3.
		dayCount = (int) ((1 + end - start) / (24 * 60 * 60 * 1000));

		try {
			QueryBuilder queryBuilder = DbHelper.getQueryBuilder(BillModel.class); // 自定义时间段
			Where where = queryBuilder.where().between("time", start, end);
			AccountModel account = AccountStore.getCurrentAccount();
			// With no current account, only bills whose account column is null match; otherwise
			// only bills of that account match.
			if (account == null) where.and().isNull("account"); else where.and().eq("account", account);
			List<BillModel> result = where.query();
			float totalExpense = 0; // 总支出
			float totalIncome = 0; // 总收入
			for (int i = 0; i < result.size(); i++) {
				BillModel bill = result.get(i);
				// Type 0 counts as expense and any other type as income, the same split used in
				// loadMonthStats and loadLineData.
				if (bill.type == 0) {
					totalExpense += bill.value;
				} else {
					totalIncome += bill.value;
				}
			}
			// This local hides the field dayCount. It is the day count of the calendar's current
			// month, which at this point is the end date's month.
			int dayCount = DateUtils.getDaysInMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
			avgExpense = totalExpense / dayCount;
			avgIncome = totalIncome / dayCount;
			incomeText.setText(MoneyFormatter.format(totalIncome));
			expenseText.setText(MoneyFormatter.format(totalExpense));
			// Months are shown 1-based, for example start month 2 prints as 3.
			titleView.setText(startYear + "-" + (startMonth + 1) + "-" + startDay + "至" + endYear + "-" + (endMonth + 1) + "-" + endDay);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts categoryBills by descending total, hands the sorted list to the ranking, then builds
	 * one slice per category in that order.
	 */
	private void buildPieChart() {
		List<SliceValue> values = new ArrayList<SliceValue>();

		int i = 0;

		List<Map.Entry<String, ArrayList>> list = new ArrayList<Map.Entry<String, ArrayList>>(categoryBills.entrySet());
		// The comparator sums both groups on every compare. Larger totals sort first, and equal
		// totals return 0.
		Collections.sort(list, new Comparator<Map.Entry<String, ArrayList>>() {

			public int compare(Map.Entry<String, ArrayList> m1, Map.Entry<String, ArrayList> m2) {
				float total1 = 0;
				ArrayList<BillModel> list1 = m1.getValue();
				ArrayList<BillModel> list2 = m2.getValue();
				float total2 = 0;
				for (int i = 0; i < list1.size(); i++) {
					total1 += list1.get(i).value;
				}
				for (int i = 0; i < list2.size(); i++) {
					total2 += list2.get(i).value;
				}
				if (total1 > total2) {
					return -1;
				} else {
					return total1 < total2 ? 1 : 0;
				}
			}
		});


		showRanking(list);
		for (Map.Entry<String, ArrayList> pair : list) {
			final ArrayList<BillModel> list1 = pair.getValue();

			float total = 0.0f;

			for (int j = 0; j < list1.size(); j++) {
				total += list1.get(j).value;
			}

			// The color comes from the rank position i, so the largest category always gets color
			// index 0.
			SliceValue value = new SliceValue(total, BillAdapter.colorForIndex(i));
			values.add(value);

			i++;
		}

		pieData = new PieChartData(values);
		pieData.setHasLabels(labelsEnabled);
		pieData.setHasLabelsOnlyForSelected(labelsOnlyForSelected);
		pieData.setHasCenterCircle(true);
		// Default center text; PieSliceTouchListener.onValueDeselected restores it after a slice
		// is deselected.
		pieData.setCenterText1("100%");

		if (viewType == 0) {
			this.pieData.setCenterText2("总体支出");
			this.pieData.setCenterText1Color(0xffff9ab7);
		} else {
			this.pieData.setCenterText2("总体收入");
			this.pieData.setCenterText1Color(0xff81e57f);
		}
		pieData.setCenterText1FontSize(20);
		pieData.setCenterText2FontSize(12);

		pieChart.setPieChartData(pieData);
		pieChart.setValueSelectionEnabled(true);
	}

	/**
	 * In range mode loadMonthStats must run first because it sets dayCount, which loadLineData
	 * uses through selectTab.
	 */
	public void refresh() {
		loadMonthStats();
		selectTab(viewType);

	}

	/**
	 * loadLineData refills categoryBills and buildPieChart reads it, so the two calls must stay in
	 * this order. Only loadLineData declares SQLException.
	 */
	public void reloadData(int year, int month, int dayFilter, int type, int viewType) {
		try {
			loadLineData(year, month, dayFilter, type, viewType);
			buildPieChart();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Totals one month (or delegates to loadRangeStats when year is -1). The month spans its first
	 * midnight up to 1 ms before the next month's first midnight.
	 */
	public void loadMonthStats() {
		float totalExpense = 0; // 总支出
		float totalIncome = 0; // 总收入
		if (year == -1) {
			loadRangeStats();
		} else {
			switchButton.setVisibility(View.VISIBLE);
			Calendar calendar = AppContext.calendar;
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, 1);

			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			//获得当月的开始时间戳
			long start = calendar.getTimeInMillis();

			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			// Month 11 (December) moves to January of year + 1; any other month moves to month + 1
			// of the same year.
			if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
				calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
				calendar.set(Calendar.MONTH, Calendar.JANUARY);
			} else {
				calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
				calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
			}
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			//获得 下一个月开始的时间戳
			long end = calendar.getTimeInMillis();

			try {
				QueryBuilder queryBuilder = DbHelper.getQueryBuilder(BillModel.class); // 当月的查询
				Where where = queryBuilder.where().between("time", start, end - 1);
				AccountModel account = AccountStore.getCurrentAccount();
				if (account == null) where.and().isNull("account");
				else where.and().eq("account", account);

				// The query goes through queryBuilder, which already carries the time and account
				// conditions built above.
				List<BillModel> result = queryBuilder.query();

				for (int i = 0; i < result.size(); i++) {
					BillModel bill = result.get(i);
					if (bill.type == 0) {
						totalExpense += bill.value;
					} else {
						totalIncome += bill.value;
					}
				}

				// Divides by the days in the selected month, for example 31 for month 0.
				int dayCount = DateUtils.getDaysInMonth(year, month);
				avgExpense = totalExpense / dayCount;
				avgIncome = totalIncome / dayCount;

				incomeText.setText(MoneyFormatter.format(totalIncome));
				expenseText.setText(MoneyFormatter.format(totalExpense));
				titleView.setText(year + "年" + (month + 1) + "月");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 按类别名称归集的账单
	 */
	private HashMap<String, ArrayList> categoryBills = new HashMap<String, ArrayList>();

	private boolean showLine = true;
	private boolean showPoints = true;
	private ValueShape pointShape = ValueShape.CIRCLE;
	private boolean pointsEnabled = true;
	private boolean labelsEnabled = false;
	private boolean cubicEnabled = false;
	private boolean labelsOnlyForSelected = false;
	private boolean filled = false;

	/**
	 * 加载数据：按天统计折线图需要的数据，渲染折线图，同时按类别归集账单
	 */
	public void loadLineData(int year, int month, int dayFilter, int type, int viewType) throws SQLException {
		// Only year and month are set here; the day loop below sets the full date for each point.
		AppContext.calendar.set(Calendar.YEAR, year);
		AppContext.calendar.set(Calendar.MONTH, month);


		//清空上一次的统计数据
		categoryBills.clear();
		// The empty layout stays visible unless some day has a positive total of the viewed type.
		findViewById(R.id.emptylayout).setVisibility(VISIBLE);
		findViewById(R.id.container).setVisibility(GONE);
		if (type == 2) {
			// Y, M, D, 00:00:00.000 按月，按天的数据做线图
			List<Line> lines = new ArrayList<Line>();

			// The mode is tested with the field this.year, not the year parameter. Range mode
			// plots dayCount points; month mode plots one point per day of the month.
			int day = dayCount;
			if (this.year != -1) {
				day = DateUtils.getDaysInMonth(year, month);
			}

			List<PointValue> values = new ArrayList<PointValue>();
			//初始化线性图上的点的数据
			for (int i = 1; i < day + 1; i++) {
				if (this.year != -1) {
					AppContext.calendar.set(year, month, i, 0, 0, 0);
				} else {
					// Calendar is lenient by default, so a day past the month's end rolls into the
					// next month. Example: startDay 30 in a 31-day month with i = 3 gives day 32,
					// which becomes the 1st of the next month.
					AppContext.calendar.set(startYear, startMonth, startDay + i - 1, 0, 0, 0);
				}
				AppContext.calendar.set(Calendar.MILLISECOND, 0);
				long start = AppContext.calendar.getTimeInMillis();// 天开始时间

				QueryBuilder queryBuilder = DbHelper.getQueryBuilder(BillModel.class); // 按天的月账本查询
				// One query per day, covering start to start + 86,399,999 ms, so an n-day period
				// runs n queries.
				Where where = queryBuilder.where().between("time", start, start + 24 * 60 * 60 * 1000 - 1);
				AccountModel account = AccountStore.getCurrentAccount();
				if (account == null) where.and().isNull("account");
				else where.and().eq("account", account);

				List<BillModel> result = queryBuilder.query();
				float totalExpense = 0; // 总支出
				float totalIncome = 0; //总收入
				for (int j = 0; j < result.size(); j++) {
					BillModel bill = result.get(j);

					if (bill.type == 0) {
						totalExpense += bill.value;
					} else {
						totalIncome += bill.value;
					}

					// Only bills of the viewed type are grouped. Bills using the default icon get
					// bill.name overwritten with their type name first, so that name becomes their
					// grouping key.
					if (viewType == bill.type) {
						if (BillAdapter.usesDefaultIcon(bill)) {
							bill.name = BillAdapter.getTypeName(bill.type, bill.nameIndex);
						}

						ArrayList<BillModel> value = categoryBills.get(bill.name);
						if (value == null) {
							value = new ArrayList<BillModel>();
						}
						value.add(bill);
						categoryBills.put(bill.name, value);
					}

				}
				// 当天的总支出，总收入
				if (viewType == 0) {
					// The x value is the day's 1-based position in the period and the y value is
					// that day's total.
					values.add(new PointValue(i, totalExpense));
					if (totalExpense > 0) {
						findViewById(R.id.emptylayout).setVisibility(GONE);
						findViewById(R.id.container).setVisibility(VISIBLE);
					}
				} else {
					values.add(new PointValue(i, totalIncome));
					if (totalIncome > 0) {
						findViewById(R.id.emptylayout).setVisibility(GONE);
						findViewById(R.id.container).setVisibility(VISIBLE);
					}
				}

			}

			Line line = new Line(values);
			if (viewType == 0) {
				line.setColor(0xffff9ab7);
			} else {
				line.setColor(0xff81e57f);
			}
			line.setShape(pointShape);
			line.setCubic(cubicEnabled);
			line.setHasPoints(pointsEnabled);
			line.setHasLabels(labelsEnabled);
			line.setHasLabelsOnlyForSelected(labelsOnlyForSelected);
			line.setHasLines(showLine);
			// setHasPoints is called twice, so showPoints decides the final value.
			line.setHasPoints(showPoints);
			line.setFilled(filled);
			line.setStrokeWidth(1);
			line.setPointRadius(2);
			lines.add(line);

			lineData = new LineChartData(lines);

			Axis axisX = new Axis();
			// A color of 0 is fully transparent, so the Y axis text and line are not drawn.
			Axis axisY = new Axis().setTextColor(0).setLineColor(0);

			lineData.setAxisXBottom(axisX);
			lineData.setAxisYLeft(axisY);
			lineData.setBaseValue(Float.NEGATIVE_INFINITY);

			lineChart.setLineChartData(lineData);
		}

	}

	@Override
	public void onClick(View view) {
		if (view == leftLayout) {
			selectTab(0);
		} else if (view == rightLayout) {
			selectTab(1);
		} else if (view == switchButton) {
			if (chartMode == 0) {
				chartMode = 1;
				switchButton.setBackgroundResource(R.drawable.line_chart_icon);
				lineChart.setVisibility(View.GONE);
				pieChart.setVisibility(View.VISIBLE);
				averageText.setVisibility(View.GONE);
				reloadData(year, month, dayFilter, rangeType, viewType);
			} else {
				chartMode = 0;
				switchButton.setBackgroundResource(R.drawable.pie_chart_icon);
				lineChart.setVisibility(View.VISIBLE);
				pieChart.setVisibility(View.GONE);
				averageText.setVisibility(View.VISIBLE);
			}
		} else if (view == topLayout) {
			ChartTimeSelectPopup.showTimeSelectPopup(topLayout, new ChartTimeSelectPopup.DateSelectListener() {
				@Override
				public void onYearMonthSelected(int selectYear, int selectMonth) {
					year = selectYear;
					month = selectMonth;
					refresh();
				}

				@Override
				public void onDatesSelected(int startYearInput, int startMonthInput, int startDayInput, int endYearInput, int endMonthInput, int endDayInput) {
					// Encodes dates as yyyymmdd-like integers. For example, month 3 day 15 gives
					// Y*10000 + 315, which is less than month 4 day 1 at Y*10000 + 401. Equal or
					// reversed dates show a toast and change no state.
					int totalDayFirst = startYearInput * 10000 + startMonthInput * 100 + startDayInput;
					int totalDaySecond = endYearInput * 10000 + endMonthInput * 100 + endDayInput;
					if (totalDayFirst >= totalDaySecond) {
						ToastUtil.show("结束时间必须大于开始时间");
						return;
					}
					// Only year is marked -1; month keeps its old value until a month is selected
					// again.
					year = -1;
					startYear = startYearInput;
					startMonth = startMonthInput - 1;
					startDay = startDayInput;
					endYear = endYearInput;
					endMonth = endMonthInput - 1;
					endDay = endDayInput;
					refresh();
				}
			});
		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Position 0 is the header and opens nothing. The category's bills go to
		// BillDetailActivity through its static bills field before the activity starts.
		if (position != 0) {
			BillDetailActivity.bills = adapter.getBill(position - 1);
			Intent intent = new Intent(getContext(), BillDetailActivity.class);
			((Activity) getContext()).startActivityForResult(intent, 10002);
		}
	}

	/**
	 * Accepts line chart selections without reacting to them.
	 */
	private class NoOpLineTouchListener implements LineChartOnValueSelectListener {

		@Override
		public void onValueSelected(int lineIndex, int pointIndex, PointValue pointValue) {
		}

		@Override
		public void onValueDeselected() {
		}
	}

	/**
	 * Shows the selected slice's share and amount in the pie's center. Deselecting restores the
	 * totals text.
	 */
	private class PieSliceTouchListener implements PieChartOnValueSelectListener {
		// 饼图 文本内容
		@Override
		public void onValueDeselected() {
			pieData.setCenterText1("100%");

			if (viewType == 0) {
				pieData.setCenterText2("总体支出");
			} else {
				pieData.setCenterText2("总体收入");
			}

			pieChart.postInvalidate();
		}

		@Override
		public void onValueSelected(int arc, SliceValue value) {

			// The arc index maps to the same adapter index because slices and rows come from the
			// same sorted list. get(0) is safe because every category holds at least one bill.
			ArrayList<BillModel> sliceBills = adapter.getBill(arc);
			// Example: a 50 slice with an adapter total of 200 shows 25%.
			float percent = 100 * value.getValue() / adapter.total;
			pieData.setCenterText1(CategoryChartAdapter.formatMoney(percent) + "%");
			pieData.setCenterText2(MoneyFormatter.format(value.getValue()) + " " + CategoryUtil.getCategoryName(sliceBills.get(0)));
			pieChart.invalidate();
		}
	}
}
