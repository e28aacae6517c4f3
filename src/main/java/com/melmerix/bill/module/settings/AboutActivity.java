/*
 * Shows an about screen. On creation it inflates activity_about, sets the version label from this
 * app's installed versionName, loads the launcher icon into the logo through ImageLoader with
 * rounded options, and closes when the back image is tapped. initViews must run before
 * initListeners, because the listener is attached to the backImage field that initViews fills.
 */
package com.melmerix.bill.module.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;
import com.melmerix.util.ImageDisplayOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 关于
 */
public class AboutActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView backImage;
    private ImageView logoImage;
    private TextView versionText;

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.imgBack);
        versionText = (TextView) findViewById(R.id.version);
        versionText.setText("版本号:V"+getVersionName());
        logoImage = (ImageView) findViewById(R.id.logo);

        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.ic_launcher, logoImage, ImageDisplayOptions.roundedOptions());
    }

    private void initListeners() {
        backImage.setOnClickListener(this);
    }

    /**
     * Looks up this app's own package with flags 0 and returns its versionName. A null or empty
     * name returns an empty string, and so does a failed lookup, because the exception is only
     * printed. In either case the label reads "版本号:V" with nothing after it.
     */
    private String getVersionName() {
        String versionName = "";
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packInfo.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onClick(View v) {
        if (v == backImage) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        initListeners();
    }

}
