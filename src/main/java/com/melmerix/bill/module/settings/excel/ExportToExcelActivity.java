/*
 * Lets the user pick a period, export the matching bills to a spreadsheet, and then open the file
 * or its folder. onCreate builds the views and the picker and wires one click handler. The export
 * button calls exportBillToExcel, which queries BillModel rows on a worker thread, writes them
 * with jxl and then refreshes the status label on the UI thread. The picker's current item is the
 * only input that shapes the query. The shared AppContext.calendar is reused for both range bounds
 * and for every row's date, so its fields are overwritten during each export.
 */
package com.melmerix.bill.module.settings.excel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.util.ThreadUtils;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.db.DbHelper;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.adapter.BillAdapter;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.starts.view.datepicker.OnPickerSelectListener;
import com.melmerix.starts.view.datepicker.UIPickerView;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Exports the bills for the period picked in the wheel to one sheet in a fixed file,
 * export/bill.xls under ScreenUtil.rootPath. Picker indexes map to the periods: 0 is this month,
 * 1 is this year, 2 is all time.
 */
public class ExportToExcelActivity extends BaseSwipeBackActivity implements View.OnClickListener, OnPickerSelectListener {
    /**
     * Wheel labels; exportBillToExcel compares the picker's index into this array to choose the
     * query range.
     */
    private static final String[] pickerValues = {"本月", "今年", "所有时间"};
    private ImageView backButton;
    private TextView exportButton;
    private LinearLayout dateLayout;
    private LinearLayout openExcelLayout;
    private LinearLayout dictionaryLayout;
    private TextView dateText;
    private TextView excelStatusText;

    private UIPickerView datePicker;

    /**
     * Held as fields but created anew on each export; the sheet belongs to the workbook made just
     * before it.
     */
    private WritableWorkbook workbook;
    private WritableSheet sheet;

    /**
     * Builds the picker once with item 2 selected and sets the status label from whether the
     * export file already exists; the same existence check is repeated after each export.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        exportButton = (TextView) findViewById(R.id.export);
        dateLayout = (LinearLayout) findViewById(R.id.layoutDate);
        dateLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xffe0e0e0));
        openExcelLayout = (LinearLayout) findViewById(R.id.layoutOpenExcel);
        openExcelLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xffe0e0e0));
        dictionaryLayout = (LinearLayout) findViewById(R.id.layoutDictionary);
        dictionaryLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0xffe0e0e0));
        dateText = (TextView) findViewById(R.id.dateText);
        excelStatusText = (TextView) findViewById(R.id.excelText);
        // The guard stops a second call from replacing the picker and losing its selection.
        if (datePicker == null) {
            datePicker = new UIPickerView(this);
            datePicker.setWheelValue(pickerValues);
            datePicker.setCurrentItem(2);
            datePicker.setOnPickerSelectListener(this);
        }
        File file = new File(ScreenUtil.rootPath + "export/bill.xls");
        if (file.exists()) {
            excelStatusText.setText("已存在");
            excelStatusText.setTextColor(0xff6cd59d);
        } else {
            excelStatusText.setText("未生成excel");
            excelStatusText.setTextColor(getResources().getColor(R.color.main_text_color_gray));
        }
    }

    private void setClickListeners() {
        backButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        dateLayout.setOnClickListener(this);
        openExcelLayout.setOnClickListener(this);
        dictionaryLayout.setOnClickListener(this);
    }

    private void exportBillToExcel() {
        showLoading("正在导出...");
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                String rootDir = ScreenUtil.rootPath + "export/";
                File file = new File(rootDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                try {
                    String filePath = rootDir + "bill.xls";
                    // The time of day must be zeroed first because the later set(year, month, day)
                    // calls leave hour, minute, second and millisecond untouched; without it both
                    // range bounds would carry the current time of day.
                    AppContext.calendar.set(Calendar.HOUR_OF_DAY, 0);
                    AppContext.calendar.set(Calendar.MINUTE, 0);
                    AppContext.calendar.set(Calendar.SECOND, 0);
                    AppContext.calendar.set(Calendar.MILLISECOND, 0);

                    List<BillModel> dataList = null;
                    // The range is chosen from the picker's current item, read on the worker
                    // thread when the export runs.
                    if (datePicker.getCurrentItem() == 2) {
                        dataList = DbHelper.getQueryBuilder(BillModel.class).orderBy("time", false).query();
                    } else if (datePicker.getCurrentItem() == 1) {
                        AppContext.calendar.set(AppContext.year, 0, 1);
                        long startTime = AppContext.calendar.getTimeInMillis();
                        AppContext.calendar.set(AppContext.year + 1, 0, 1);
                        // The end bound is one millisecond before the next January 1, so
                        // between(), which includes both ends, covers the whole year and nothing
                        // of the next.
                        long endTime = AppContext.calendar.getTimeInMillis() - 1;

                        QueryBuilder queryBuilder = DbHelper.getQueryBuilder(BillModel.class);
                        // restrict to records between startTime and endTime
                        queryBuilder.where().between("time", startTime, endTime);
                        dataList = queryBuilder.orderBy("time", false).query();
                    } else if (datePicker.getCurrentItem() == 0) {
                        AppContext.calendar.set(AppContext.year, AppContext.month, 1);
                        long startTime = AppContext.calendar.getTimeInMillis();
                        // Calendar rolls an out-of-range month over: for December (month 11) the
                        // end is set to month 12, day 1, which becomes January 1 of the next year.
                        AppContext.calendar.set(AppContext.year, AppContext.month + 1, 1);
                        long endTime = AppContext.calendar.getTimeInMillis() - 1;

                        QueryBuilder queryBuilder = DbHelper.getQueryBuilder(BillModel.class);
                        // restrict to records between startTime and endTime
                        queryBuilder.where().between("time", startTime, endTime);
                        dataList = queryBuilder.orderBy("time", false).query();
                    }
                    // With no records, the method stops before the file is opened, so an earlier export stays.
                    if (dataList == null || dataList.size() == 0) {
                        dismissLoading();
                        ToastUtil.show("还没有任何记录");
                        // Returning here also skips the status-label refresh at the end of run.
                        return;
                    }
                    // createWorkbook targets the fixed path, so each export that gets this far
                    // writes over the previous file.
                    workbook = Workbook.createWorkbook(new File(filePath));
                    sheet = workbook.createSheet("bill", 0);

                    // Row 0 holds the five column headers; data rows start at row 1, so record i
                    // goes to row i + 1.
                    Label dateLabel = new Label(0, 0, "日期");
                    sheet.addCell(dateLabel);
                    Label inOutLabel = new Label(1, 0, "收入/支出");
                    sheet.addCell(inOutLabel);
                    Label valueLabel = new Label(2, 0, "金额");
                    sheet.addCell(valueLabel);
                    Label typeLabel = new Label(3, 0, "类别");
                    sheet.addCell(typeLabel);
                    Label extraLabel = new Label(4, 0, "备注");
                    sheet.addCell(extraLabel);

                    // Running balance: type 0 counts as spending and is subtracted, and any other
                    // type is added. lastStart is the first row of the current day's group in
                    // column 0.
                    float balance = 0;
                    int lastStart = 1;
                    for (int i = 0; i < dataList.size(); i++) {
                        BillModel model = dataList.get(i);
                        AppContext.calendar.setTimeInMillis(model.time);
                        String date = AppContext.calendar.get(Calendar.YEAR) + "年"
                                + (AppContext.calendar.get(Calendar.MONTH) + 1) + "月"
                                + AppContext.calendar.get(Calendar.DATE) + "日";
                        if (model.type == 0) {
                            balance = balance - model.value;
                        } else {
                            balance = balance + model.value;
                        }
                        Label thisDateLabel = new Label(0, i + 1, date);
                        sheet.addCell(thisDateLabel);
                        Label typeLabel1 = new Label(1, i + 1, model.type == 0 ? "支出" : "收入");
                        sheet.addCell(typeLabel1);
                        Label valueLabel1 = new Label(2, i + 1, MoneyFormatter.format(model.value));
                        sheet.addCell(valueLabel1);
                        String name;
                        // The category column uses the adapter's built-in type name when the
                        // record uses a default icon, otherwise the record's own name.
                        if (BillAdapter.usesDefaultIcon(model)) {
                            name = BillAdapter.getTypeName(model.type, model.nameIndex);
                        } else {
                            name = model.name;
                        }
                        Label typeLabel2 = new Label(3, i + 1, name);
                        sheet.addCell(typeLabel2);
                        Label extraLabel1 = new Label(4, i + 1, model.extra);
                        sheet.addCell(extraLabel1);

                        // merge the date cells of the previous day's records
                        if (i > 0 && !BillAdapter.isSameDay(dataList.get(i - 1).time, model.time)) {
                            // When record i starts a new day, rows lastStart through i are merged
                            // (row i holds record i - 1), and the next group starts at row i + 1.
                            // With days A, A, B: at i = 2, rows 1 to 2 merge and lastStart becomes
                            // 3.
                            sheet.mergeCells(0, lastStart, 0, i);
                            lastStart = i + 1;
                        }
                    }
                    // Closes the last day's group, which ends at row dataList.size(). In the A, A,
                    // B example lastStart is 3, equal to the size, so the lone B row stays
                    // unmerged; with A, B, B, rows 2 to 3 are merged.
                    if (lastStart < dataList.size()) sheet.mergeCells(0, lastStart, 0, dataList.size());
                    // The balance row sits at size + 2, two rows below the last data row, leaving
                    // one blank row between them.
                    Label balanceLabel = new Label(0, dataList.size() + 2, "余额");
                    sheet.addCell(balanceLabel);
                    Label balanceValue = new Label(1, dataList.size() + 2, MoneyFormatter.format(balance));
                    sheet.addCell(balanceValue);

                    // write and close the workbook
                    workbook.write();
                    workbook.close();
                    dismissLoading();
                    ToastUtil.show("文件已导出至：" + filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoading();
                    ToastUtil.show("导出失败" + e.getMessage());
                }
                // Refreshes the status label on the UI thread after both success and failure,
                // because Android views may only be touched from the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(ScreenUtil.rootPath + "export/bill.xls");
                        if (file.exists()) {
                            excelStatusText.setText("已存在");
                            excelStatusText.setTextColor(0xff6cd59d);
                        } else {
                            excelStatusText.setText("未生成excel");
                            excelStatusText.setTextColor(getResources().getColor(R.color.main_text_color_gray));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onPickerSelect(View pickerView, int currentIndex) {
        // Reads the picker's current item rather than the currentIndex argument to pick the label.
        dateText.setText(pickerValues[datePicker.getCurrentItem()]);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == exportButton) {
            exportBillToExcel();
        } else if (v == dateLayout) {
            datePicker.show();
        } else if (v == openExcelLayout) {
            // Opens the exported file in an external viewer, but only if it exists.
            File file = new File(ScreenUtil.rootPath + "export/bill.xls");
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From Android M up, the file is shared as a content URI through the FileProvider
                // registered under the package name plus .fileprovider; older versions pass a
                // plain file URI. The read-grant flag lets the receiving app open the content URI.
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    String dir = ScreenUtil.rootPath + "export/";
                    // If no app can handle the spreadsheet type, the user is shown the folder path
                    // instead.
                    ToastUtil.show("没有可以打开Excel文件的程序，请至:" + dir + "文件夹下查看");
                }
            } else {
                ToastUtil.show("文件不存在");
            }
        } else if (v == dictionaryLayout) {
            // Offers a chooser to browse the export folder, with the URI built the same way as for
            // the file above; if no app responds, the exception is only logged.
            File file = new File(ScreenUtil.rootPath + "export/");
            if (file != null && file.exists()) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
                intent.setDataAndType(uri, "file/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(Intent.createChooser(intent, "选择浏览工具"));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtil.show("文件夹不存在");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_to_excel);
        initViews();
        setClickListeners();
    }
}
