/*
 * Main bill screen. It inflates the layout, shows the selected month's bills in a list through
 * BillAdapter, and fills the header with income, expense and a balance computed from an ORMLite
 * query. year and month (0-based) start from AppContext and change through the month picker;
 * reload then recomputes the summary, points the adapter at the new month, and refreshes the empty
 * view and the account drawer. The constructor publishes itself in the static instance so other
 * screens can call reload. Tapping an item opens the editor, and a long press offers to delete it.
 */
package com.melmerix.bill.module.bill;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.melmerix.base.listener.AccountSelectListener;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.db.DbHelper;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.cloud.BillUploader;
import com.melmerix.bill.module.bill.adapter.BillAdapter;
import com.melmerix.bill.module.bill.activity.AddAccountActivity;
import com.melmerix.bill.module.bill.model.AccountModel;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.bill.panel.AccountStore;
import com.melmerix.bill.module.bill.view.AccountLeftDrawer;
import com.melmerix.bill.module.bill.view.UIMonthPicker;
import com.melmerix.starts.view.datepicker.OnPickerSelectListener;
import com.melmerix.starts.view.datepicker.UIPickerView;

import java.util.Calendar;
import java.util.List;

public class BillMainView extends RelativeLayout implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AccountSelectListener, OnPickerSelectListener {

    /**
     * Set by each constructor call, so the most recently built view wins; ChartActivity reads it
     * to reload after an edit.
     */
    public static BillMainView instance;
    private ListView listView;
    private LinearLayout dateLayout;
    private TextView monthText, yearText, balanceText, expenseText, incomeText, titleText;
    private ImageView chartButton, accountButton;
    private BillAdapter adapter;

    private UIMonthPicker monthPicker;
    /**
     * month is 0-based like Calendar.MONTH; labels show month + 1.
     */
    private int year, month;

    Calendar calendar = Calendar.getInstance();

    /**
     * Guards loadMore against re-entry while the adapter is loading.
     */
    private boolean loading = false;

    private DrawerLayout drawerLayout;
    private LinearLayout drawerContainer;

    private RelativeLayout topLayout;
    private LinearLayout balanceLayout;
    private View footerView;
    private ImageView emptyImage;
    private TextView balanceLabel;

    private AccountLeftDrawer leftDrawer;
    private UIPickerView totalPicker;

    public BillMainView(Context context) {
        super(context);

        instance = this;

        LayoutInflater.from(context).inflate(R.layout.module_bill, this);

        year = AppContext.year;
        month = AppContext.month;

        topLayout = (RelativeLayout) findViewById(R.id.top_layout);
        // Header height keeps a 520:1080 ratio to screen width, e.g. 1080 px wide gives 520 px and
        // 720 px gives 346 px after integer division.
        topLayout.getLayoutParams().height = ScreenUtil.screenWidth * 520 / 1080;
        dateLayout = (LinearLayout) findViewById(R.id.dateLayout);
        monthText = (TextView) findViewById(R.id.month);
        yearText = (TextView) findViewById(R.id.year);
        incomeText = (TextView) findViewById(R.id.shouru);
        expenseText = (TextView) findViewById(R.id.zhichu);
        balanceText = (TextView) findViewById(R.id.left);
        listView = (ListView) findViewById(R.id.list);
        chartButton = (ImageView) findViewById(R.id.tubiao);
        accountButton = (ImageView) findViewById(R.id.zhangben);
        balanceLayout = (LinearLayout) findViewById(R.id.yuelayout);
        balanceLabel = (TextView) findViewById(R.id.yuetext);

        balanceLayout.setOnClickListener(this);
        chartButton.setOnClickListener(this);
        accountButton.setOnClickListener(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerContainer = (LinearLayout) findViewById(R.id.lefttable);
        leftDrawer = new AccountLeftDrawer(getContext(), this);
        drawerContainer.addView(leftDrawer);

        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        titleText = (TextView) findViewById(R.id.title_bill);
        emptyImage = (ImageView) findViewById(R.id.empty_bg);
        emptyImage.setOnClickListener(this);
        dateLayout.setOnClickListener(this);
        listView.setOnItemLongClickListener(this);

        // setupList creates the adapter, which updateEmptyView and reload later dereference
        // without a null check.
        setupList();
        updateSummary();
    }

    private void loadMore() {
        if (!loading) {
            loading = true;
            if (adapter != null) {
                adapter.loadMore();
            }
            // The flag is cleared as soon as the call returns, so it blocks re-entry only during
            // that synchronous call.
            loading = false;
        }
    }

    public void setupList() {

        topLayout.setBackgroundResource(R.drawable.module_bill_topbg);
        titleText.setTextColor(Color.WHITE);
        monthText.setVisibility(VISIBLE);

        // The adapter is built once; later calls keep its month and data and only re-attach it.
        if (adapter == null) {
            adapter = new BillAdapter();
            adapter.setMonth(year, month);
            adapter.refresh();
        }
        // Each call adds another footer view to the list.
        footerView = new View(getContext());
        listView.addFooterView(footerView);
        // Returning true from onTouch consumes the touch, so the list does not treat the footer as
        // a clickable row.
        footerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        listView.setAdapter(adapter);
        updateEmptyView();
    }

    @Override
    public void onPickerSelect(View view, int index) {
        // The picker reports a 1-based month string, e.g. "5" becomes month 4, matching the
        // 0-based field.
        year = Integer.parseInt(monthPicker.getYear());
        month = Integer.parseInt(monthPicker.getMonth()) - 1;

        reload();
    }

    @Override
    public void onAccountSelected(String item, int index) {
        // Only index 0 is handled: it opens the add-account screen with request code 100, and the
        // result goes to the hosting activity.
        if (index == 0) {
            Intent intent = new Intent(getContext(), AddAccountActivity.class);
            ((Activity) getContext()).startActivityForResult(intent, 100);
        }
    }

    public void updateEmptyView() {
        // Reads the adapter's count, so it must run after adapter.refresh to reflect new data.
        if (adapter.getCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyImage.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    public void updateSummary() {
        float totalExpense = 0;
        float totalIncome = 0;

        float monthExpense = 0;
        float monthIncome = 0;


        // Builds startTime as midnight at the start of the 1st of the selected month.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 0);
        long startTime = calendar.getTimeInMillis();


        // December (11) rolls over to January of the next year; any other month just increments.
        // E.g. month 11 of year Y gives 1 January of Y+1. DAY_OF_MONTH and MILLISECOND keep their
        // values from above, so endTime is the first instant after the selected month.
        if (calendar.get(Calendar.MONTH) == 11) {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
            calendar.set(Calendar.MONTH, 0);
        } else {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        long endTime = calendar.getTimeInMillis();
        try {

            QueryBuilder qb = DbHelper.getQueryBuilder(BillModel.class);

            // Bills are filtered by the current account; a null account matches rows whose account
            // column is null.
            AccountModel account = AccountStore.getCurrentAccount();
            Where where;
            if (account == null) {
                where = qb.where().isNull("account");
            } else {
                where = qb.where().eq("account", account);
            }
            // The stored index is written as "0" or "1" by the balance picker in onClick.
            String selectStr = MoneyFormatter.getString("SELECT_INDEX");
            List<BillModel> bills;
            // a non-zero selection means the balance covers all time up to the end of the month
            if (!TextUtils.isEmpty(selectStr) && !"0".equals(selectStr)) {
                // between is inclusive, hence endTime - 1, so the next month's first millisecond
                // is left out.
                bills = where.and().between("time", 0, endTime - 1).query();
            } else {
                bills = where.and().between("time", startTime, endTime - 1).query();
            }
            // Type 0 counts as expense and any other type as income. Totals sum every fetched row,
            // while the month sums count only rows at or after startTime. With the month-only
            // query, both pairs are therefore equal.
            for (int i = 0; i < bills.size(); i++) {
                BillModel m = bills.get(i);
                float val = m.value;

                if (m.type == 0) {
                    totalExpense = totalExpense + val;
                    if (m.time >= startTime) {
                        monthExpense = monthExpense + val;
                    }
                } else {
                    totalIncome = totalIncome + val;
                    if (m.time >= startTime) {
                        monthIncome = monthIncome + val;
                    }
                }
            }

            yearText.setText(year + "年");

            // E.g. month 4 gives "5月": index 1 and length 2, so the digit is drawn at 20dp and the
            // 月 character at 13dp.
            String monthString = (month + 1) + "月";
            int index = monthString.indexOf('月');
            int length = monthString.length();
            SpannableString ss = new SpannableString(monthString);
            AbsoluteSizeSpan large = new AbsoluteSizeSpan(DensityUtil.dp2px(20));
            AbsoluteSizeSpan small = new AbsoluteSizeSpan(DensityUtil.dp2px(13));
            ss.setSpan(large, 0, index, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            ss.setSpan(small, index, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            monthText.setText(ss);
            incomeText.setText(MoneyFormatter.format(monthIncome));
            expenseText.setText(MoneyFormatter.format(monthExpense));
            // A picker not yet created, or its item 0, selects the month balance; item 1 shows
            // income minus expense over every fetched row.
            if (totalPicker == null || totalPicker.getCurrentItem() == 0) {
                balanceText.setText(MoneyFormatter.format(monthIncome - monthExpense));
            } else {
                balanceText.setText(MoneyFormatter.format(totalIncome - totalExpense));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reload() {

        // Order matters: the adapter is refreshed before notifyDataSetChanged and before
        // updateEmptyView reads its count.
        updateSummary();
        adapter.setMonth(year, month);
        adapter.refresh();
        adapter.notifyDataSetChanged();
        // Each reload also starts uploading any bills not yet synced.
        BillUploader.uploadUnsynced();
        updateEmptyView();
        // The drawer is refreshed through its static instance rather than the leftDrawer field.
        AccountLeftDrawer.instance.refresh();
    }

    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }


    @Override
    public void onClick(View view) {
        if (view == emptyImage) {

        } else if (view == dateLayout) {
            // The month picker is created once and reused, with this view as its listener.
            if (monthPicker == null) {
                monthPicker = new UIMonthPicker(getContext());
                monthPicker.setOnPickerSelectListener(this);
            }
            monthPicker.show();
        } else if (view == chartButton) {
            Intent intent = new Intent(getContext(), ChartActivity.class);
            getContext().startActivity(intent);
        } else if (view == accountButton) {
            if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                openDrawer();
            } else {
                closeDrawer();
            }
        } else if (view == balanceLayout) {
            // The balance picker is created once, and only while the hosting activity is not
            // finishing.
            if (totalPicker == null && !((Activity)getContext()).isFinishing()) {
                totalPicker = new UIPickerView(getContext());
                totalPicker.setWheelValue(new String[]{"当月", "总计"});
                totalPicker.setOnPickerSelectListener(new OnPickerSelectListener() {
                    @Override
                    public void onPickerSelect(View view, int i) {
                        String[] items = new String[]{"余额(当月)", "余额(总计)"};
                        // The label, the stored SELECT_INDEX and the summary all follow the
                        // picker's current item: 0 for the month, 1 for the total.
                        balanceLabel.setText(items[totalPicker.getCurrentItem()]);
                        MoneyFormatter.setPreference("SELECT_INDEX", "" + totalPicker.getCurrentItem());
                        updateSummary();
                    }
                });
            }

            totalPicker.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getContext(), WriteBillActivity.class);
        // Request code 10002 marks a bill edit; ChartActivity's onActivityResult checks the same
        // code.
        intent.putExtra("bill", adapter.getBill(position));
        ((Activity) getContext()).startActivityForResult(intent, 10002);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(new String[]{"删除"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // position is captured at the long press, and the bill is looked up again when the
                // delete item is chosen.
                BillModel model = adapter.getBill(position);
                DbHelper.delete(model);

                // A bill with a cloud objectId also gets a delete flag on its remote record, saved
                // in the background; a local-only bill is just removed.
                if (!TextUtils.isEmpty(model.objectId)) {
                    AVObject object = AVObject.createWithoutData(BillModel.class.getSimpleName(), model.objectId);
                    object.put("delete", 1);
                    object.saveInBackground();
                }

                //删除成功后，重新刷新页面
                if (BillMainActivity.instance != null) {
                    // The activity-wide refresh is used when the main activity exists; otherwise
                    // only this view reloads.
                    BillMainActivity.instance.refreshViews();
                } else {
                    reload();
                }
            }
        });

        builder.create();
        builder.show();

        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Fires when the last visible row reaches the item count, which includes the footer; e.g.
        // first 10, 5 visible and 15 total triggers a load.
        if (adapter != null && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadMore();
        }
    }
}
