/*
 * Robolectric tests of the Excel export screen. Each test empties the bill table, builds the
 * screen and targets the one export file under ScreenUtil.rootPath; bills are written straight
 * into the database with a set date, type and amount. The export helper picks a period on the
 * wheel dialog, starts the export and waits for its toast, then opens the written workbook with
 * jxl, or returns null when no file was written. The tests check sheet contents and merging per
 * period, the empty case, and the intents for opening the file and its folder.
 */
package com.melmerix.bill.module.settings.excel;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.melmerix.base.db.DbHelper;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.starts.view.datepicker.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportToExcelActivityTest {
    private ExportToExcelActivity activity;
    private File file;

    @Before
    public void start() throws Exception {
        DbHelper.getDeleteBuilder(BillModel.class).delete();
        file = new File(ScreenUtil.rootPath + "export/bill.xls");
        activity = Robolectric.buildActivity(ExportToExcelActivity.class).setup().get();
    }

    /**
     * Calendar months are zero-based, as AppContext.month is; clearing first and setting noon
     * gives a fixed time inside the day. Type 1 adds to the balance and type 0 subtracts, as the
     * totals below show.
     */
    private static void addBill(int year, int month, int day, int type, float value) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 12, 0);
        BillModel bill = new BillModel();
        bill.time = c.getTimeInMillis();
        bill.type = type;
        bill.value = value;
        bill.extra = "note" + day;
        DbHelper.createOrUpdate(bill, new HashMap<String, Object>());
    }

    /** Picks the period on the wheel dialog, taps export and waits for the worker's toast. */
    private Sheet export(int period) throws Exception {
        activity.findViewById(R.id.layoutDate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.datepicker_wheel)).setCurrentItem(period);
        dialog.findViewById(R.id.datepicker_confirm).performClick();
        // Removing the old file and resetting toasts makes both the wait and the file check below
        // reflect only this export.
        file.delete();
        ShadowToast.reset();
        activity.findViewById(R.id.export).performClick();
        // Polls for up to ten seconds, sleeping 20 ms and running main-looper work, until any
        // toast appears.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A short sleep and one more idle let main-thread work queued after the toast run before
        // the screen is checked.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return file.exists() ? Workbook.getWorkbook(file).getSheet(0) : null;
    }

    @Test
    public void eachPeriodExportsItsBillsWithTheBalanceRow() throws Exception {
        int year = AppContext.year;
        int month = AppContext.month;
        addBill(year, month, 2, 1, 100f);
        addBill(year, month, 2, 0, 30f);
        addBill(year, month, 5, 0, 20f);
        // (month + 6) % 12 lands in another month of the same year, and the next bill is in the
        // previous year, so each period below takes in one more bill.
        addBill(year, (month + 6) % 12, 1, 0, 10f);
        addBill(year - 1, month, 1, 1, 1000f);

        // Period 0 is this month: the bill on the 5th (20 spent) comes first, then the two on the
        // 2nd; balance 100 - 30 - 20 = 50 in row 5.
        Sheet sheet = export(0);
        assertEquals("本月", ((TextView) activity.findViewById(R.id.dateText)).getText().toString());
        assertEquals("文件已导出至：" + file.getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals("日期", sheet.getCell(0, 0).getContents());
        assertEquals("备注", sheet.getCell(4, 0).getContents());
        // newest first
        assertEquals(year + "年" + (month + 1) + "月5日", sheet.getCell(0, 1).getContents());
        assertEquals("支出", sheet.getCell(1, 1).getContents());
        assertEquals("20.00", sheet.getCell(2, 1).getContents());
        assertEquals("note5", sheet.getCell(4, 1).getContents());
        assertEquals("余额", sheet.getCell(0, 5).getContents());
        assertEquals("50.00", sheet.getCell(1, 5).getContents());
        // the two bills of the 2nd, the last day group, share one merged date cell
        boolean merged = false;
        for (Range range : sheet.getMergedCells()) {
            merged |= range.getTopLeft().getRow() == 2 && range.getBottomRight().getRow() == 3;
        }
        assertTrue(merged);
        assertEquals("已存在", ((TextView) activity.findViewById(R.id.excelText)).getText().toString());

        sheet = export(1);
        // Period 1 also takes in the bill six months away: 50 - 10 = 40, and the balance moves
        // down one row.
        assertEquals("余额", sheet.getCell(0, 6).getContents());
        assertEquals("40.00", sheet.getCell(1, 6).getContents());

        sheet = export(2);
        // Period 2 adds last year's 1000 income: 40 + 1000 = 1040, one row further down.
        assertEquals("余额", sheet.getCell(0, 7).getContents());
        assertEquals("1040.00", sheet.getCell(1, 7).getContents());
    }

    @Test
    public void anEmptyPeriodShowsTheMessageAndWritesNoFile() throws Exception {
        // The only bill is in January of last year, outside this month, so the export finds
        // nothing.
        addBill(AppContext.year - 1, 0, 1, 0, 10f);
        assertNull(export(0));
        assertEquals("还没有任何记录", ShadowToast.getTextOfLatestToast());
        assertEquals("未生成excel", ((TextView) activity.findViewById(R.id.excelText)).getText().toString());
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog, if one was shown, must be closed again.
        assertFalse(loading != null && loading.isShowing());
    }

    @Test
    public void openingTheFileAndTheFolderGoThroughTheFileProvider() throws Exception {
        activity.findViewById(R.id.layoutOpenExcel).performClick();
        // Before any export, opening the file only shows a toast.
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());

        addBill(AppContext.year, AppContext.month, 1, 0, 10f);
        assertNotNull(export(2));
        activity.findViewById(R.id.layoutOpenExcel).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.ms-excel", view.getType());
        // The file is handed over as a content URI from the app's file provider with read
        // permission granted, and only one activity is started.
        assertEquals(Uri.parse("content://com.melmerix.bill.fileprovider/files/export/bill.xls"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Opening the folder starts a chooser wrapping a view intent on the export folder's
        // content URI.
        activity.findViewById(R.id.layoutDictionary).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent folder = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.melmerix.bill.fileprovider/files/export"), folder.getData());
        // one chooser, not the folder intent and then a chooser
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
