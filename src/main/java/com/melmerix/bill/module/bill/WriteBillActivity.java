/*
 * Lets the user create or edit one bill record, starting from the BillModel passed in the "bill"
 * intent extra or from a new one stamped with the current time. The expense and income tabs set
 * billType, which decides the categories that CategoryAdapter loads and the icon names it builds.
 * billType and selectedIndex are shared between the click handlers and the adapter. Tapping a grid
 * cell selects a category, except for the trailing cell, which opens CategoryActivity; onResume
 * reloads the grid so categories added there appear. Save validates the input, copies the form
 * into the bill, writes it through DbHelper and returns RESULT_OK.
 */
package com.melmerix.bill.module.bill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.base.BaseApplication;
import com.melmerix.base.db.DbHelper;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.adapter.BillAdapter;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.bill.panel.AccountStore;
import com.melmerix.bill.module.bill.panel.SoftKeyboardAdjuster;
import com.melmerix.bill.module.settings.category.CategoryActivity;
import com.melmerix.bill.module.settings.category.CategoryModel;
import com.melmerix.bill.module.settings.category.CategoryUtil;
import com.melmerix.starts.view.datepicker.OnPickerSelectListener;
import com.melmerix.starts.view.datepicker.UIDatePicker;
import com.umeng.analytics.MobclickAgent;
import com.zhy.changeskin.SkinManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class WriteBillActivity extends BaseSwipeBackActivity implements OnClickListener {
    private TextView expenseTab;
    private TextView incomeTab;
    private TextView cancelButton;
    private TextView saveButton;
    private GridView categoryGrid;
    private CategoryAdapter categoryAdapter;
    private EditText noteEdit;
    private EditText valueEdit;
    private EditText payLevelEdit;
    private RelativeLayout dateLayout;
    private RelativeLayout extraLayout;

    private int billType = -1; // 0 = expense, 1 = income
    private BillModel bill;
    /**
     * Position of the chosen cell in categoryAdapter, or -1 when nothing is chosen; it is reset on
     * every type switch because positions differ between the two lists.
     */
    private int selectedIndex = -1;
    private TextView dateText;
    /**
     * Non-padded pattern, so it matches the "year-month-day" text the date picker listener builds.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d");
    private UIDatePicker datePicker;

    public static final String[] expenseNames = {"餐饮", "交通", "住房", "美容", "服饰", "运动", "旅行", "娱乐", "生活", "医疗", "通讯", "学习", "礼物", "母婴", "数码", "零食", "购物", "其他"};
    public static final String[] incomeNames = {"工资", "兼职", "礼金", "奖金 ", "其他"};

    /**
     * Because billType starts at -1, the first call from onCreate with type 0 or 1 passes the
     * guard and loads the grid; repeated taps on the active tab do nothing.
     */
    private void selectType(int type) {
        if (billType != type) {
            billType = type;
            selectedIndex = -1;
            // Reloads before notifyDataSetChanged below so the grid redraws from the list for the
            // new type.
            categoryAdapter.loadCategories();
            if (billType == 1) {
                incomeTab.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("right_category_choose"));
                incomeTab.setTextColor(getResources().getColor(R.color.title_bg_color));
                expenseTab.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("left_category_normal"));
                expenseTab.setTextColor(getResources().getColor(R.color.white));
            } else {
                incomeTab.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("right_category_normal"));
                incomeTab.setTextColor(getResources().getColor(R.color.white));
                expenseTab.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("left_category_choose"));
                expenseTab.setTextColor(getResources().getColor(R.color.title_bg_color));
            }
            categoryAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Hides the keyboard opened on valueEdit before the window goes away.
     */
    @Override
    public void finish() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                valueEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        super.finish();
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    noteEdit.getWindowToken(), 0);
            finish();
        } else if (v == saveButton) {
            String value = valueEdit.getText().toString().trim();
            String payLevel = payLevelEdit.getText().toString().trim();
            // An amount that is empty or only "." is rejected; "3." passes and Float.valueOf reads
            // it as 3.0.
            if (TextUtils.isEmpty(value) || (value.contains(".") && value.length() == 1)) {
                ToastUtil.show("请输入金额");
            } else {
                if (billType == 0) {
                    // Positions at or past getCount() - 1 are the custom-entry cell, not a real
                    // category, so they count as no selection.
                    if (selectedIndex == -1 || selectedIndex >= categoryAdapter.getCount() - 1) {
                        ToastUtil.show("请选择支出项");
                        return;
                    }
                } else {
                    if (selectedIndex == -1 || selectedIndex >= categoryAdapter.getCount() - 1) {
                        ToastUtil.show("请选择收入项");
                        return;
                    }
                }
                // Only after both checks pass is the bill changed, so a rejected save leaves it
                // untouched.
                bill.extra = noteEdit.getText().toString();

                try {
                    // If parsing fails, the exception is printed and bill.value keeps whatever it
                    // held before.
                    bill.value = Float.valueOf(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();

                }

                bill.type = billType;
                // Pay level is kept only for expenses, matching extraLayout being hidden on the
                // income tab.
                if (billType == 0 && !TextUtils.isEmpty(payLevel)) {
                    bill.payLevel = payLevel;
                }
                bill.picIndex = categoryAdapter.getCategory(selectedIndex).picIndex;
                bill.name = categoryAdapter.getCategory(selectedIndex).name;
                bill.account = AccountStore.getCurrentAccount();

                try {
                    // The map carries the bill's _id as the matching key passed to
                    // createOrUpdateWithMap.
                    HashMap<String, Object> reference = new HashMap<String, Object>();
                    reference.put("_id", bill._id);
                    DbHelper.createOrUpdateWithMap(bill, reference);
                    // The result is set before leaving, so the caller receives RESULT_OK.
                    setResult(Activity.RESULT_OK);
                    onBackPressed();
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (v == dateLayout) {
            // The picker and its listener are built once and reused on later taps.
            if (datePicker == null) {
                datePicker = new UIDatePicker(WriteBillActivity.this);
                datePicker.setOnPickerSelectListener(new OnPickerSelectListener() {
                    @Override
                    public void onPickerSelect(View view, int type) {
                        int year = Integer.parseInt(datePicker.getYear());
                        int month = Integer.parseInt(datePicker.getMonth());
                        int day = Integer.parseInt(datePicker.getDay());
                        Calendar calendar = Calendar.getInstance();
                        // Calendar months are zero-based, so a picker month of 3 is set as 2; the
                        // time is set to midnight of the chosen day.
                        calendar.set(year, month - 1, day, 0, 0, 0);
                        bill.time = calendar.getTimeInMillis();
                        dateText.setText(year + "-" + month + "-" + day);
                    }
                });
            }
            datePicker.show();
        } else if (v == incomeTab) {
            // 点击收入
            extraLayout.setVisibility(View.GONE);
            selectType(1);
        } else if (v == expenseTab) {
            // 点击支出
            extraLayout.setVisibility(View.VISIBLE);
            selectType(0);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras or no "bill" extra this is a new record dated now; otherwise the passed
        // bill is edited.
        if (getIntent().getExtras() == null || getIntent().getExtras().get("bill") == null) {
            bill = new BillModel();
            bill.time = System.currentTimeMillis();
        } else
            bill = (BillModel) getIntent().getExtras().get("bill");


        setContentView(getLayoutInflater().inflate(R.layout.activity_write_bill, null));

        expenseTab = (TextView) findViewById(R.id.zhichu);
        expenseTab.setOnClickListener(this);
        incomeTab = (TextView) findViewById(R.id.shouru);
        incomeTab.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.cancel);
        saveButton = (TextView) findViewById(R.id.save);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        dateLayout = (RelativeLayout) findViewById(R.id.layoutDate);
        extraLayout = (RelativeLayout) findViewById(R.id.extralayout1);
        dateLayout.setOnClickListener(this);

        dateText = (TextView) findViewById(R.id.tvDayOfMonth);
        // Shows today at first; it is overwritten below with the bill's own time.
        dateText.setText(dateFormat.format(new Date()));

        categoryGrid = (GridView) findViewById(R.id.gridview);
        categoryAdapter = new CategoryAdapter();
        categoryGrid.setAdapter(categoryAdapter);
        noteEdit = (EditText) findViewById(R.id.edit);
        noteEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(noteEdit, 0);
            }
        });
        payLevelEdit = (EditText) findViewById(R.id.etPayLevel);
        valueEdit = (EditText) findViewById(R.id.value);
        // decimal number input
        valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        categoryGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int index, long id) {
                // The trailing cell opens CategoryActivity in the current mode instead of
                // selecting anything.
                if (index == categoryAdapter.getCount() - 1) {
                    // 自定义
                    Intent intent = new Intent(WriteBillActivity.this, CategoryActivity.class);
                    intent.putExtra("mode", billType);
                    startActivity(intent);
                } else {
                    // Stores the position and redraws so the chosen cell switches to its click
                    // icon.
                    selectedIndex = index;
                    categoryAdapter.notifyDataSetChanged();
                    // Focus and the keyboard move to the amount field, queued through
                    // AppContext.post.
                    AppContext.post(new Runnable() {

                        @Override
                        public void run() {
                            valueEdit.requestFocus();
                            valueEdit.callOnClick();
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .showSoftInput(valueEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            }
        });

        Date d = new Date(bill.time);
        dateText.setText(dateFormat.format(d));
        noteEdit.setText(bill.extra);
        // selectType resets selectedIndex to -1, so the preselection loop below must run after it.
        selectType(bill.type);
        if (bill.type == 1) extraLayout.setVisibility(View.GONE);
        // For bills using a default icon, the name is rebuilt from type and nameIndex so it can be
        // matched against category names.
        if (BillAdapter.usesDefaultIcon(bill)) {
            bill.name = BillAdapter.getTypeName(bill.type, bill.nameIndex);
        }
        // Scans only real categories, skipping the trailing custom cell, and picks the first whose
        // name equals the bill's.
        for (int i = 0; i < categoryAdapter.getCount() - 1; i++) {
            CategoryModel m = categoryAdapter.getCategory(i);
            if (m.name.equals(bill.name)) {
                selectedIndex = i;
                break;
            }
        }
        // A zero amount leaves the field empty; the cursor is placed after existing text so typing
        // appends.
        if (bill.value != 0) {
            valueEdit.setText(bill.value + "");
            valueEdit.setSelection(valueEdit.getText().length());
        }
        // Opening the keyboard on the amount field is delayed by 200 ms through
        // BaseApplication.postDelayed.
        BaseApplication.postDelayed(new Runnable() {

            @Override
            public void run() {
                valueEdit.requestFocus();
                valueEdit.callOnClick();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(valueEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
        // Attached to the extralayout view, whose id differs from extraLayout's extralayout1.
        SoftKeyboardAdjuster sa = new SoftKeyboardAdjuster(this, findViewById(R.id.extralayout));
        sa.attach();

    }

    /**
     * Backs the category grid with the list for the current billType and appends one custom-entry
     * cell after it.
     */
    private class CategoryAdapter extends BaseAdapter {
        /**
         * Null until loadCategories runs, and getCount reports 0 while it is null.
         */
        private List<CategoryModel> categories;

        public CategoryModel getCategory(int index) {
            return categories.get(index);
        }

        public void loadCategories() {
            // Reads billType at call time, so it must run after billType changes, as selectType
            // and onResume do.
            categories = CategoryUtil.loadCategories(billType);
        }

        // one extra cell at the end for the custom category entry
        @Override
        public int getCount() {
            return categories != null ? categories.size() + 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // A fresh view is inflated for every cell and convertView is not reused.
            View v = getLayoutInflater().inflate(R.layout.weather_item, null);
            ImageView img = ((ImageView) v.findViewById(R.id.img));
            TextView text = ((TextView) v.findViewById(R.id.text));
            text.setVisibility(View.VISIBLE);
            // The last cell is drawn as the custom entry only when at least one category comes
            // before it.
            if (index == getCount() - 1 && index > 0) {
                text.setText("自定义");
                Drawable drawable = DrawableUtil.createStateDrawable(
                        WriteBillActivity.this,
                        R.drawable.zidingyi_normal, R.drawable.zidingyi_normal);
                img.setImageDrawable(drawable);

            } else {
                CategoryModel category = categories.get(index);
                text.setText(category.name);
                int normalImageId = 0;
                int imgId = 0;
                if (billType == 0) {
                    // Icon names are built from the prefix and picIndex: an expense with picIndex
                    // 3 looks up "jz_3_normal" and "jz_3_click", and income uses "sr_";
                    // getIdentifier returns 0 when no such drawable exists.
                    normalImageId = parent.getResources().getIdentifier(
                            "jz_" + category.picIndex + "_normal", "drawable",
                            parent.getContext().getPackageName());
                    imgId = parent.getResources().getIdentifier(
                            "jz_" + category.picIndex + "_click", "drawable",
                            parent.getContext().getPackageName());
                } else {
                    normalImageId = parent.getResources().getIdentifier(
                            "sr_" + category.picIndex + "_normal", "drawable",
                            parent.getContext().getPackageName());
                    imgId = parent.getResources().getIdentifier(
                            "sr_" + category.picIndex + "_click", "drawable",
                            parent.getContext().getPackageName());

                }
                // The selected cell uses the click icon for both states, and the others show the
                // normal icon with click as the second state.
                if (selectedIndex == index) {
                    Drawable drawable = DrawableUtil.createStateDrawable(
                            WriteBillActivity.this,
                            imgId, imgId);
                    img.setImageDrawable(drawable);

                } else {
                    Drawable drawable = DrawableUtil.createStateDrawable(
                            WriteBillActivity.this,
                            normalImageId, imgId);
                    img.setImageDrawable(drawable);
                }
            }

            return v;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Reloads in case categories were changed in CategoryActivity; selectedIndex stays
        // position-based and is not recomputed.
        categoryAdapter.loadCategories();
        categoryAdapter.notifyDataSetChanged();
    }
}
