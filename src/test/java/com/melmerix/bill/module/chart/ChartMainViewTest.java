/*
 * Runs the bill app's chart tab end to end under Robolectric. Bills are seeded through the
 * BillFixtures helpers and the main activity is opened on the chart page. The tests then read
 * figures back from the list header, ranking rows, line and pie charts and title. openChartTab
 * must run before header, openTimePopup or the list field are used, since it fills the main, chart
 * and list fields. Screens started for a result are built from the recorded intents and their
 * results delivered back by hand, so the refresh of the totals after an edit can be checked.
 */
package com.melmerix.bill.module.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.BillMainView;
import com.melmerix.bill.module.bill.ChartActivity;
import com.melmerix.bill.module.bill.WriteBillActivity;
import com.melmerix.bill.util.DateUtils;
import com.melmerix.starts.view.datepicker.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

import static com.melmerix.bill.module.bill.BillFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chart tab: month figures, line and pie charts, the ranking, its detail screen and the time picks. */
@RunWith(RobolectricTestRunner.class)
public class ChartMainViewTest {
    /**
     * Set by openChartTab and used by the helpers below; null until it runs.
     */
    private BillMainActivity main;
    private View chart;
    private ListView list;

    @Before
    public void setUp() {
        clean();
    }

    private void openChartTab() {
        main = startMain();
        tapTab(main, R.id.layout2);
        chart = chartPage(main);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // Row 0 of this list is the header with the period totals; ranking rows start at 1.
        list = (ListView) chart.findViewById(R.id.list);
    }

    private View header() {
        return row(list, 0);
    }

    /**
     * Tapping the top bar shows the time popup, fetched as the latest popup from the application
     * shadow.
     */
    private PopupWindow openTimePopup() {
        chart.findViewById(R.id.top_layout).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Sets each wheel ids[i] to item index items[i]; items must have at least as many entries as
     * ids.
     */
    private static void setWheels(Dialog picker, int[] ids, int... items) {
        for (int i = 0; i < ids.length; i++) {
            ((WheelView) picker.findViewById(ids[i])).setCurrentItem(items[i]);
        }
    }

    @Test
    public void monthTotalsDailyAverageAndTheIncomeTab() {
        // The first bill argument picks expense (0) or income (1), as the totals show; the 99
        // bill, an hour before this month starts, stays out of the 30.00 expense total.
        bill(0, 1, "餐饮", 20f, thisMonth(2, 9), null);
        bill(0, 2, "交通", 10f, thisMonth(3, 9), null);
        bill(1, 1, "工资", 300f, thisMonth(3, 10), null);
        bill(0, 1, "餐饮", 99f, thisMonth(1, 0) - 3600000L, null); // last month
        openChartTab();
        int days = DateUtils.getDaysInMonth(AppContext.year, AppContext.month);

        assertEquals("30.00", text(header(), R.id.zhichu));
        assertEquals("300.00", text(header(), R.id.shouru));
        // The average divides the period's expense by its number of days, 30 / days, formatted
        // like other amounts.
        assertEquals("月平均支出：" + MoneyFormatter.format(30f / days), text(header(), R.id.billDes));
        assertEquals("支出排行榜", text(chart, R.id.text3));
        assertEquals(2, adapter(list).getCount());
        // Each ranking row shows category, bill count and share of the total: 20 / 30 = 66.7% and
        // 10 / 30 = 33.3%.
        assertEquals("餐饮  1笔  66.7%", text(row(list, 1), R.id.type));
        assertEquals("交通  1笔  33.3%", text(row(list, 2), R.id.type));

        // The right half of the header switches to income, and the average, ranking title and rows
        // follow.
        header().findViewById(R.id.rightLayout).performClick();
        assertEquals("月平均收入：" + MoneyFormatter.format(300f / days), text(header(), R.id.billDes));
        assertEquals("收入排行榜", text(chart, R.id.text3));
        assertEquals(1, adapter(list).getCount());
        assertEquals("工资  1笔  100.0%", text(row(list, 1), R.id.type));
    }

    @Test
    public void chartIconOpensTheChartScreen() {
        bill(0, 1, "餐饮", 20f, thisMonth(2, 9), null);
        BillMainActivity main = startMain();
        // The chart icon on the bill tab opens ChartActivity, whose list header shows the same
        // 20.00 expense.
        BillMainView.instance.findViewById(R.id.tubiao).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), started.getComponent().getClassName());
        ChartActivity screen = Robolectric.buildActivity(ChartActivity.class, started).setup().get();
        ListView screenList = (ListView) screen.findViewById(R.id.list);
        assertEquals("20.00", text(row(screenList, 0), R.id.zhichu));
        screen.findViewById(R.id.imgBack).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void switchBetweenDailyLineAndCategoryPie() {
        bill(0, 1, "餐饮", 20f, thisMonth(2, 9), null);
        bill(0, 2, "交通", 10f, thisMonth(3, 9), null);
        bill(0, 1, "餐饮", 5f, thisMonth(3, 12), null);
        openChartTab();
        LineChartView line = (LineChartView) chart.findViewById(R.id.linechart);
        PieChartView pie = (PieChartView) chart.findViewById(R.id.piechart);
        List<PointValue> points = line.getLineChartData().getLines().get(0).getValues();
        // The line has one point per day of the month and index i is day i + 1: index 1 is day 2
        // with 20, index 2 is day 3 with 10 + 5 = 15, and day 4 is 0.
        assertEquals(DateUtils.getDaysInMonth(AppContext.year, AppContext.month), points.size());
        assertEquals(20f, points.get(1).getY(), 0f);
        assertEquals(15f, points.get(2).getY(), 0f);
        assertEquals(0f, points.get(3).getY(), 0f);

        // The switch button swaps to the pie, one slice per category: 餐饮 20 + 5 = 25 first, then
        // 交通 10, with 100% and the overall label in the centre.
        chart.findViewById(R.id.switch_chart_btn).performClick();
        assertEquals(View.VISIBLE, pie.getVisibility());
        assertEquals(View.GONE, line.getVisibility());
        PieChartData slices = pie.getPieChartData();
        assertEquals(2, slices.getValues().size());
        assertEquals(25f, slices.getValues().get(0).getValue(), 0f);
        assertEquals(10f, slices.getValues().get(1).getValue(), 0f);
        assertEquals("100%", slices.getCenterText1());
        assertEquals("总体支出", slices.getCenterText2());

        // Switching back restores the line and leaves the daily average visible.
        chart.findViewById(R.id.switch_chart_btn).performClick();
        assertEquals(View.VISIBLE, line.getVisibility());
        assertEquals(View.GONE, pie.getVisibility());
        assertEquals(View.VISIBLE, header().findViewById(R.id.billDes).getVisibility());
    }

    @Test
    public void tappingASliceShowsItsShareAmountAndCategory() {
        bill(0, 1, "餐饮", 25f, thisMonth(2, 9), null);
        bill(0, 2, "交通", 10f, thisMonth(3, 9), null);
        openChartTab();
        chart.findViewById(R.id.switch_chart_btn).performClick();
        PieChartView pie = (PieChartView) chart.findViewById(R.id.piechart);

        // Selecting slice 1 (交通) puts its share, 10 / 35 = 28.6%, and its amount with the category
        // in the centre; an empty SelectedValue restores the overall text.
        pie.selectValue(new SelectedValue(1, 0, SelectedValue.SelectedValueType.NONE));
        assertEquals("28.6%", pie.getPieChartData().getCenterText1());
        assertEquals("10.00 交通", pie.getPieChartData().getCenterText2());

        pie.selectValue(new SelectedValue()); // nothing selected
        assertEquals("100%", pie.getPieChartData().getCenterText1());
        assertEquals("总体支出", pie.getPieChartData().getCenterText2());
    }

    @Test
    public void rankingRowOpensTheCategorysBillsAndAnEditUpdatesTheTotals() {
        bill(0, 2, "交通", 20f, thisMonth(2, 9), null);
        bill(0, 2, "交通", 5f, thisMonth(3, 9), null);
        bill(0, 1, "餐饮", 10f, thisMonth(3, 12), null);
        openChartTab();
        // Row 1 is 交通, the larger category at 25; tapping it opens BillDetailActivity for a result
        // with request code 10002.
        list.performItemClick(row(list, 1), 1, 0);
        ShadowActivity.IntentForResult toDetail = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10002, toDetail.requestCode);
        BillDetailActivity detail = Robolectric.buildActivity(BillDetailActivity.class, toDetail.intent).setup().get();
        ListView bills = (ListView) detail.findViewById(R.id.list);
        assertEquals("交通", text(detail, R.id.tvTitle));
        assertEquals(2, bills.getAdapter().getCount());
        // Bills are listed newest first, so the 5 of day 3 comes before the 20 of day 2; the day
        // banner sums every expense of that day, 5 plus the 10 of 餐饮 = 15, not only this
        // category's.
        assertEquals("-5.0", text(row(bills, 0), R.id.value));
        assertEquals("支出：15.00    收入：0.00", text(row(bills, 0), R.id.billBanner));
        // Row 1 starts a new day, so its date header is shown.
        assertEquals(View.VISIBLE, row(bills, 1).findViewById(R.id.top).getVisibility());

        bills.performItemClick(row(bills, 0), 0, 0);
        ShadowActivity.IntentForResult toWrite = shadowOf(detail).getNextStartedActivityForResult();
        // Editing the first bill from 5 to 8 saves with RESULT_OK; delivering that result to the
        // detail screen reloads its rows and makes it report RESULT_OK in turn.
        WriteBillActivity write = Robolectric.buildActivity(WriteBillActivity.class, toWrite.intent).setup().get();
        ((EditText) write.findViewById(R.id.value)).setText("8");
        write.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
        shadowOf(detail).receiveResult(toWrite.intent, Activity.RESULT_OK, null);
        assertEquals("-8.0", text(row(bills, 0), R.id.value));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // Delivering the detail result to the main activity refreshes both tabs: 20 + 8 + 10 =
        // 38.00, and 交通 28 / 38 = 73.7%.
        shadowOf(main).receiveResult(toDetail.intent, Activity.RESULT_OK, null);
        assertEquals("38.00", text(header(), R.id.zhichu));
        assertEquals("交通  2笔  73.7%", text(row(list, 1), R.id.type));
        assertEquals("38.00", text(BillMainView.instance, R.id.zhichu));
    }

    @Test
    public void timePopupPicksAYearAndMonth() {
        bill(0, 1, "餐饮", 31f, at(2024, 1, 5, 9), null);
        bill(0, 2, "交通", 31f, at(2024, 1, 20, 9), null);
        bill(0, 2, "交通", 7f, thisMonth(2, 9), null);
        openChartTab();
        PopupWindow popup = openTimePopup();
        assertTrue(popup.isShowing());
        ViewPager pager = (ViewPager) popup.getContentView().findViewById(R.id.viewpager);
        // Pages are years counted from 2001, so 2024 is page 23; idling lets that page build, and
        // its month grid uses the year as its view id.
        pager.setCurrentItem(2024 - 2001, false);
        idle();
        GridView months = (GridView) pager.findViewById(2024);
        assertEquals("2024年1月", text(months.getAdapter().getView(0, null, months), R.id.text));
        // Item 0 is January; picking it closes the popup and shows January 2024, with 31 + 31 = 62
        // in expenses.
        months.performItemClick(months.getAdapter().getView(0, null, months), 0, 0);

        assertFalse(popup.isShowing());
        assertEquals("2024年1月", text(chart, R.id.tvTitle));
        assertEquals("62.00", text(header(), R.id.zhichu));
        assertEquals("月平均支出：2.00", text(header(), R.id.billDes)); // 62 / 31 days
        assertEquals(2, adapter(list).getCount());
    }

    @Test
    public void customRangeShowsThatRange() {
        bill(0, 1, "餐饮", 1f, at(2024, 1, 9, 9), null);
        bill(0, 1, "餐饮", 10f, at(2024, 1, 10, 9), null);
        bill(0, 2, "交通", 20f, at(2024, 1, 15, 9), null);
        bill(0, 1, "餐饮", 40f, at(2024, 1, 20, 9), null); // the end day is not part of the range
        bill(0, 2, "交通", 50f, at(2024, 1, 15, 9), account("旅行", 2, "t1")); // another book
        openChartTab();
        // Start wheels, then end wheels, in the order of the item indexes passed to setWheels.
        int[] wheels = {R.id.year, R.id.month, R.id.day, R.id.year2, R.id.month2, R.id.day2};

        openTimePopup().getContentView().findViewById(R.id.zidingyi).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Year items count from 1949, months and days from 0, so this picks 2024-1-10 to
        // 2024-1-20; only the 10 on the 10th and the 20 on the 15th fall inside, 30.00 in all,
        // while the 1 on the 9th is before the start.
        setWheels(picker, wheels, 2024 - 1949, 0, 9, 2024 - 1949, 0, 19);
        picker.findViewById(R.id.rightButtonForDatePicker).performClick();

        assertEquals("2024-1-10至2024-1-20", text(chart, R.id.tvTitle));
        assertEquals("30.00", text(header(), R.id.zhichu));
        // A custom range shows only the pie, with the switch button hidden; 交通 leads with 20 / 30
        // = 66.7%.
        assertEquals(View.VISIBLE, chart.findViewById(R.id.piechart).getVisibility());
        assertEquals(View.GONE, chart.findViewById(R.id.switch_chart_btn).getVisibility());
        assertEquals(2, adapter(list).getCount());
        assertEquals("交通  1笔  66.7%", text(row(list, 1), R.id.type));
        assertEquals("餐饮  1笔  33.3%", text(row(list, 2), R.id.type));

        openTimePopup().getContentView().findViewById(R.id.zidingyi).performClick();
        picker = ShadowDialog.getLatestDialog();
        // A start and end on the same day are refused with a toast, and the previous range stays.
        setWheels(picker, wheels, 2024 - 1949, 0, 9, 2024 - 1949, 0, 9);
        picker.findViewById(R.id.rightButtonForDatePicker).performClick();
        assertEquals("结束时间必须大于开始时间", ShadowToast.getTextOfLatestToast());
        assertEquals("2024-1-10至2024-1-20", text(chart, R.id.tvTitle));
    }
}
