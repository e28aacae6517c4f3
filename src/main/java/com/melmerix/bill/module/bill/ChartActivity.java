/*
 * Full-screen chart page. onCreate inflates activity_chart, adds a ChartMainView into its
 * container and makes the back image finish the activity. When an edit started from it returns
 * with request code 10002 and RESULT_OK, both the chart and the main bill list reload; the list
 * reloads through BillMainView's static instance.
 */
package com.melmerix.bill.module.bill;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.chart.ChartMainView;

public class ChartActivity extends BaseSwipeBackActivity {

    private ChartMainView chartView;
    private RelativeLayout container;
    private ImageView backButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10002 is the same request code BillMainView uses when opening the bill editor.
        if (requestCode == 10002 && resultCode == RESULT_OK) {
            chartView.refresh();
            BillMainView.instance.reload();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chart);
        container = (RelativeLayout) findViewById(R.id.layout);
        chartView = new ChartMainView(this);
        container.addView(chartView);
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
