package com.melmerix.bill.module.settings.show;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;

/**
 * Shows off the daily sign-in: the days signed in and the bills kept. The counts are left in the
 * static fields by the settings tab's sign-in dialog.
 */
public class ShowSignInActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    public static int signInCount;
    public static long billCount;

    private View backImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_sign_in);
        backImage = findViewById(R.id.imgBack);
        ((TextView) findViewById(R.id.signInCount)).setText("已签到 " + signInCount + " 天");
        ((TextView) findViewById(R.id.billCount)).setText("已记账 " + billCount + " 笔");
        backImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backImage) {
            finish();
        }
    }
}
