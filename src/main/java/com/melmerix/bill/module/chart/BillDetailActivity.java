/*
 * Lists a group of bills set by the caller in a static field and titles the screen with the
 * category of the first bill. Tapping a row opens WriteBillActivity for that bill; when it
 * returns, the bill is read again from the database by its id and swapped into the list.
 */
package com.melmerix.bill.module.chart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmerix.base.db.DbHelper;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.WriteBillActivity;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.chart.adapter.BillListAdapter;
import com.melmerix.bill.module.settings.category.CategoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BillDetailActivity extends BaseSwipeBackActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Must be set by the caller before starting this activity; it is read directly and changed in
     * place after edits.
     */
    public static ArrayList<BillModel> bills;
    private ImageView backButton;
    /**
     * Bill last opened for editing, looked up again by its _id when the editor returns.
     */
    private BillModel selectedBill;
    private ListView listView;
    private TextView titleView;
    private BillListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_detail);
        initViews();
        bindListeners();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        listView = (ListView) findViewById(R.id.list);
        titleView = (TextView) findViewById(R.id.tvTitle);

        // A null list leaves the title as it is.
        if (null != bills) {
            titleView.setText(CategoryUtil.getCategoryName(bills.get(0)));
        }
        adapter = new BillListAdapter();
        adapter.setBills(bills);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code from onItemClick; RESULT_OK is set whatever the editor
        // returned, so the caller treats the data as changed.
        if (requestCode == 10002) {
            setResult(Activity.RESULT_OK);
            if (null != selectedBill) {
                HashMap<String, Object> keyValues = new HashMap<>();
                keyValues.put("_id", selectedBill._id);
                List<BillModel> list = DbHelper.queryByMap(keyValues, BillModel.class);
                // The list changes only when exactly one row matches the id.
                if (null != list && 1 == list.size()) {
                    // The fresh copy is appended, so an edited bill moves to the end of the list.
                    bills.remove(selectedBill);
                    bills.add(list.get(0));
                    adapter.setBills(bills);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, WriteBillActivity.class);
        selectedBill = adapter.getBill(position);
        intent.putExtra("bill", selectedBill);
        startActivityForResult(intent, 10002);
    }
}
