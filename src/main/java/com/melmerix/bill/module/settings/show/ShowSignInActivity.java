package com.melmerix.bill.module.settings.show;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;
import com.melmerix.util.SharePopup;

/**
 * Shows off the daily sign-in: the days signed in and the bills kept, with a share button. The
 * counts are left in the static fields by the settings tab's sign-in dialog.
 */
public class ShowSignInActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    public static int signInCount;
    public static long billCount;

    private View backImage;
    private View shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_sign_in);
        backImage = findViewById(R.id.imgBack);
        shareButton = findViewById(R.id.share);
        ((TextView) findViewById(R.id.signInCount)).setText("已签到 " + signInCount + " 天");
        ((TextView) findViewById(R.id.billCount)).setText("已记账 " + billCount + " 笔");
        backImage.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backImage) {
            finish();
        } else if (v == shareButton) {
            String name = getResources().getString(R.string.app_name);
            SharePopup.showShareDialog(shareButton, null, "http://a.app.qq.com/o/simple.jsp?pkgname=" + getPackageName(), name,
                    "我在" + name + "已签到" + signInCount + "天，记了" + billCount + "笔账", "http://p19.qhimg.com/t0183a739295246e337.png");
        }
    }
}
