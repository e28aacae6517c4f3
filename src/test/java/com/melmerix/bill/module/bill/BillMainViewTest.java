/*
 * Tests, under Robolectric, the bill tab: the month's list and its totals, writing, editing and
 * deleting bills, the month picker and the balance mode. Each test empties the tables through
 * clean() and writes fixture bills straight into the database. It then starts BillMainActivity and
 * drives the views through BillMainView.instance. Writing goes through WriteBillActivity. The test
 * opens it from the intent that main started for result, saves, and then hands RESULT_OK back to
 * main so main refreshes. Assertions read both the stored rows and the texts that the list rows
 * and the summary show.
 */
package com.melmerix.bill.module.bill;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.melmerix.base.db.DbHelper;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.starts.view.datepicker.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static com.melmerix.bill.module.bill.BillFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bill tab: the month's list and summary, writing, editing and deleting bills. */
@RunWith(RobolectricTestRunner.class)
public class BillMainViewTest {

    @Before
    public void setUp() {
        // The tables, the current book and the cloud store are shared for the whole process, so
        // each test starts from empty ones.
        clean();
    }

    /**
     * Clicks the given view, takes the activity that main started for result, and checks request
     * code 10002. It then builds WriteBillActivity from that same intent, so it sees whatever
     * extras main passed.
     */
    private static WriteBillActivity openWriteBill(BillMainActivity main, View from) {
        from.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10002, started.requestCode);
        return Robolectric.buildActivity(WriteBillActivity.class, started.intent).setup().get();
    }

    private static void pickCategory(WriteBillActivity write, int index) {
        GridView grid = (GridView) write.findViewById(R.id.gridview);
        // Uses the adapter's own view for that position as the clicked child, with the position
        // also given as the item id.
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
    }

    /**
     * Saves and checks that WriteBillActivity finishes with RESULT_OK. Robolectric does not hand
     * the result back by itself, so receiveResult passes it to main, which then refreshes the list
     * and the summary.
     */
    private static void save(BillMainActivity main, WriteBillActivity write) {
        write.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
        assertTrue(write.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, WriteBillActivity.class), Activity.RESULT_OK, null);
    }

    @Test
    public void monthListIsNewestFirstGroupedByDayWithTotalsInTheHeader() {
        bill(0, 1, "餐饮", 10f, thisMonth(2, 9), null);
        bill(1, 1, "工资", 100f, thisMonth(2, 12), null);
        bill(0, 2, "交通", 7.5f, thisMonth(5, 8), null);
        // thisMonth(1, 0) is midnight on the 1st, so minus 500 ms is still last month; this bill
        // must appear neither in the list nor in the totals.
        bill(0, 1, "餐饮", 99f, thisMonth(1, 0) - 500L, null); // the last second of last month
        BillMainActivity main = startMain();

        ListView list = (ListView) BillMainView.instance.findViewById(R.id.list);
        // Three of the four bills fall in this month.
        assertEquals(3, adapter(list).getCount());
        View first = row(list, 0), second = row(list, 1), third = row(list, 2);
        // Newest first: the day-5 transport bill comes first.
        assertEquals("交通", text(first, R.id.type));
        assertEquals("-7.5", text(first, R.id.value));
        // The banner totals the day-5 group: expense 7.50 and no income.
        assertEquals("支出：7.50    收入：0.00", text(first, R.id.billBanner));
        assertEquals("工资", text(second, R.id.type));
        // The day-2 group shows expense 10.00 and income 100.00 in its banner.
        assertEquals("支出：10.00    收入：100.00", text(second, R.id.billBanner));
        // The 12:00 salary bill is newer than the 9:00 meal, so it opens the day-2 group and shows
        // the header.
        assertEquals(View.VISIBLE, second.findViewById(R.id.top).getVisibility());
        // The meal is in the same day group, so its header is hidden.
        assertEquals(View.GONE, third.findViewById(R.id.top).getVisibility());
        // Month totals: income 100; expense 10 + 7.5 = 17.50; balance 100 − 17.5 = 82.50. The 99
        // from last month is left out.
        assertEquals("100.00", text(BillMainView.instance, R.id.shouru));
        assertEquals("17.50", text(BillMainView.instance, R.id.zhichu));
        assertEquals("82.50", text(BillMainView.instance, R.id.left));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextTen() {
        // Fifteen bills one minute apart with values 1 to 15, so bill 15 is the newest and bill 1
        // the oldest.
        for (int i = 1; i <= 15; i++) {
            bill(0, 1, "餐饮", i, thisMonth(1, 0) + i * 60000L, null);
        }
        startMain();
        ListView list = (ListView) BillMainView.instance.findViewById(R.id.list);
        // Only a first page of ten bills is loaded.
        assertEquals(10, adapter(list).getCount());

        // The list is laid out again after selecting row 9, the last one loaded, and the remaining
        // five bills must then be appended.
        list.setSelection(9);
        list.layout(0, 0, list.getWidth(), list.getHeight());
        assertEquals(15, adapter(list).getCount());
        // The last of the 15 items is the oldest bill, whose value is 1.
        assertEquals(1f, ((BillModel) adapter(list).getItem(14)).value, 0f);
    }

    @Test
    public void writeAnExpenseFromTheCentreButton() {
        BillMainActivity main = startMain();
        WriteBillActivity write = openWriteBill(main, main.findViewById(R.id.imgCenter));
        // Position 1 in the default expense grid is 交通, and its picIndex of 2 is checked below.
        pickCategory(write, 1); // 交通
        ((EditText) write.findViewById(R.id.value)).setText("25.5");
        ((EditText) write.findViewById(R.id.edit)).setText("地铁");
        ((EditText) write.findViewById(R.id.etPayLevel)).setText("3");
        save(main, write);

        List<BillModel> stored = DbHelper.queryAll(BillModel.class);
        assertEquals(1, stored.size());
        assertEquals(0, stored.get(0).type);
        assertEquals("交通", stored.get(0).name);
        assertEquals(2, stored.get(0).picIndex);
        // The pay level is stored as the text "3".
        assertEquals("3", stored.get(0).payLevel);
        ListView list = (ListView) BillMainView.instance.findViewById(R.id.list);
        View row = row(list, 0);
        assertEquals("交通", text(row, R.id.type));
        assertEquals("-25.5", text(row, R.id.value));
        assertEquals("地铁", text(row, R.id.extra));
        assertEquals("25.50", text(BillMainView.instance, R.id.zhichu));
        // With no income the balance is 0 − 25.50 = −25.50.
        assertEquals("-25.50", text(BillMainView.instance, R.id.left));
    }

    @Test
    public void writeAnIncomeOnAPickedDay() {
        BillMainActivity main = startMain();
        WriteBillActivity write = openWriteBill(main, main.findViewById(R.id.imgCenter));
        // Switching to income hides the pay-level row and shows five default income categories
        // plus a custom entry.
        write.findViewById(R.id.shouru).performClick();
        assertEquals(View.GONE, write.findViewById(R.id.extralayout1).getVisibility());
        assertEquals(6, ((GridView) write.findViewById(R.id.gridview)).getAdapter().getCount()); // 5 + custom
        pickCategory(write, 0); // 工资
        ((EditText) write.findViewById(R.id.value)).setText("3000");
        write.findViewById(R.id.layoutDate).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(0);
        // Item 0 of the day wheel is the 1st, so confirming sets the bill to the 1st of the
        // current month.
        picker.findViewById(R.id.datepicker_confirm).performClick();
        Calendar now = Calendar.getInstance();
        // The picked date is shown as year-month-day without zero padding.
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-1", text(write, R.id.tvDayOfMonth));
        save(main, write);

        BillModel stored = DbHelper.queryAll(BillModel.class).get(0);
        assertEquals(1, stored.type);
        assertEquals("工资", stored.name);
        // The stored time must be within 999 ms of midnight on the 1st.
        assertEquals(thisMonth(1, 0), stored.time, 999);
        View row = row((ListView) BillMainView.instance.findViewById(R.id.list), 0);
        // The row shows the day as month月day日, and the income amount with a plus sign and one
        // decimal place.
        assertEquals((now.get(Calendar.MONTH) + 1) + "月1日", text(row, R.id.day));
        assertEquals("+3000.0", text(row, R.id.value));
        assertEquals("3000.00", text(BillMainView.instance, R.id.shouru));
    }

    @Test
    public void saveNeedsAnAmountAndACategory() {
        // The user's own categories replace the default lists, so each grid starts with no
        // category chosen.
        category(0, "交通", 2); // the user's own lists, without the default 餐饮 and 工资
        category(1, "兼职", 2);
        BillMainActivity main = startMain();
        WriteBillActivity write = openWriteBill(main, main.findViewById(R.id.imgCenter));
        // An empty amount is refused first.
        write.findViewById(R.id.save).performClick();
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        ((EditText) write.findViewById(R.id.value)).setText(".");
        write.findViewById(R.id.save).performClick();
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        ((EditText) write.findViewById(R.id.value)).setText("8");
        // With an amount but no expense category, the toast asks for an expense item.
        write.findViewById(R.id.save).performClick();
        assertEquals("请选择支出项", ShadowToast.getTextOfLatestToast());
        // After switching to income, the same save asks for an income item instead.
        write.findViewById(R.id.shouru).performClick();
        write.findViewById(R.id.save).performClick();
        assertEquals("请选择收入项", ShadowToast.getTextOfLatestToast());

        // None of the refused saves stored a bill, and the write screen stays open.
        assertEquals(0, DbHelper.count(BillModel.class));
        assertTrue(!write.isFinishing());
    }

    @Test
    public void tappingARowEditsTheBill() {
        bill(1, 1, "工资", 10f, thisMonth(3, 12), null);
        BillMainActivity main = startMain();
        ListView list = (ListView) BillMainView.instance.findViewById(R.id.list);
        // Tapping the row starts WriteBillActivity with this bill, and the test builds it from the
        // started intent.
        list.performItemClick(row(list, 0), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        WriteBillActivity write = Robolectric.buildActivity(WriteBillActivity.class, started.intent).setup().get();
        // The stored float 10 is shown as "10.0" in the amount field.
        assertEquals("10.0", ((EditText) write.findViewById(R.id.value)).getText().toString());
        assertEquals(View.GONE, write.findViewById(R.id.extralayout1).getVisibility()); // no pay level for income
        ((EditText) write.findViewById(R.id.value)).setText("12");
        save(main, write);

        List<BillModel> stored = DbHelper.queryAll(BillModel.class);
        // Saving an edited bill updates the row in place instead of adding a second one.
        assertEquals(1, stored.size());
        assertEquals(12f, stored.get(0).value, 0f);
        assertEquals("工资", stored.get(0).name);
        assertEquals("+12.0", text(row(list, 0), R.id.value));
        assertEquals("12.00", text(BillMainView.instance, R.id.shouru));
    }

    @Test
    public void longPressDeletesTheBill() throws Exception {
        bill(0, 1, "餐饮", 10f, thisMonth(3, 12), null);
        // A live cloud copy is saved first, so its objectId can be given to the local transport
        // bill.
        AVObject uploaded = new AVObject("BillModel");
        uploaded.put("delete", 0);
        uploaded.saveInBackground();
        BillModel gone = bill(0, 2, "交通", 4f, thisMonth(4, 12), null);
        gone.objectId = uploaded.getObjectId();
        // Keyed on _id, so the existing row gets the objectId and no new row is made.
        DbHelper.createOrUpdate(gone, Collections.<String, Object>singletonMap("_id", gone._id));
        startMain();
        ListView list = (ListView) BillMainView.instance.findViewById(R.id.list);
        // Row 0 is the day-4 transport bill, the newest one, and dialog item 0 deletes it.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);

        List<BillModel> stored = DbHelper.queryAll(BillModel.class);
        assertEquals(1, stored.size());
        assertEquals("餐饮", stored.get(0).name);
        assertEquals(1, adapter(list).getCount());
        assertEquals("10.00", text(BillMainView.instance, R.id.zhichu));
        // The cloud copy is not removed but flagged with delete = 1.
        assertEquals(1, new AVQuery<AVObject>("BillModel").find().get(0).getInt("delete")); // the cloud copy too
    }

    @Test
    public void monthPickerShowsThePickedMonth() {
        bill(0, 1, "餐饮", 20f, at(2024, 1, 15, 12), null);
        bill(0, 2, "交通", 5f, thisMonth(2, 12), null);
        startMain();
        BillMainView.instance.findViewById(R.id.dateLayout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(2024 - 1949);
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(0);
        picker.findViewById(R.id.datepicker_confirm).performClick();

        ListView list = (ListView) BillMainView.instance.findViewById(R.id.list);
        // Only the January 2024 bill is listed, and the current month's bill is not.
        assertEquals(1, adapter(list).getCount());
        assertEquals("餐饮", text(row(list, 0), R.id.type));
        assertEquals("2024年", text(BillMainView.instance, R.id.year));
        assertEquals("1月", text(BillMainView.instance, R.id.month));
        assertEquals("20.00", text(BillMainView.instance, R.id.zhichu));
    }

    @Test
    public void balanceSwitchesToAllTimeAndTheChoiceIsKept() {
        bill(1, 1, "工资", 100f, at(2024, 1, 15, 12), null);
        bill(0, 1, "餐饮", 30f, thisMonth(2, 12), null);
        startMain();
        // By default the balance covers this month only: 0 − 30 = −30.00.
        assertEquals("-30.00", text(BillMainView.instance, R.id.left));
        BillMainView.instance.findViewById(R.id.yuelayout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.datepicker_wheel)).setCurrentItem(1);
        picker.findViewById(R.id.datepicker_confirm).performClick();

        assertEquals("余额(总计)", text(BillMainView.instance, R.id.yuetext));
        assertEquals("70.00", text(BillMainView.instance, R.id.left));
        // The choice is kept in the SELECT_INDEX preference as "1".
        assertEquals("1", MoneyFormatter.getString("SELECT_INDEX"));
    }
}
