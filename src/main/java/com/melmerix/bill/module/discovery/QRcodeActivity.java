/*
 * Shows a fixed QR code layout with a back button.
 */
package com.melmerix.bill.module.discovery;

import android.os.Bundle;
import android.view.View;

import com.melmerix.base.listener.ClickListener;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;

/**
 * 公众号: shows the public account's QR code.
 */
public class QRcodeActivity extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        findViewById(R.id.imgBack).setOnClickListener(new ClickListener() {
            @Override
            public void onViewClick(View v) {
                // Goes through onBackPressed rather than finish, so any back handling of the
                // swipe-back base class still applies.
                onBackPressed();
            }
        });
    }
}
