/*
 * Builds the main screen in code: a TabView holding the bill, chart, discovery and settings pages
 * in that order, with tab images and colours given by resource names. A static instance lets other
 * screens refresh the pages or reach the discovery and settings views. When a gesture password is
 * stored, the unlock screen opens on top, and onActivityResult finishes this activity unless it
 * returns RESULT_OK.
 */
package com.melmerix.bill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melmerix.base.dialog.LoadingDialog;
import com.melmerix.bill.module.bill.BillMainView;
import com.melmerix.bill.module.chart.ChartMainView;
import com.melmerix.bill.module.discovery.DiscoveryMainView;
import com.melmerix.bill.module.settings.SettingMainView;
import com.melmerix.bill.module.settings.password.SetPasswordActivity;
import com.melmerix.bill.view.tabview.TabView;
import com.syd.oden.gesturelock.view.GesturePasswordStore;

/**
 * The launcher: the bottom bar with its pages, the bill book first. A stored gesture password is
 * asked for first; without a match the app closes.
 */
public class BillMainActivity extends Activity {
    /**
     * Must differ from 100 and 10002, which onActivityResult treats as data changes.
     */
    private static final int REQUEST_UNLOCK = 10003;
    public static BillMainActivity instance;

    private TabView tabView;
    private BillMainView billView;
    private ChartMainView chartView;
    private DiscoveryMainView discoveryView;
    private SettingMainView settingView;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        tabView = new TabView(this);
        setContentView(tabView);
        billView = new BillMainView(this);
        tabView.addTab(billView);
        chartView = new ChartMainView(this);
        tabView.addTab(chartView);
        discoveryView = new DiscoveryMainView(this);
        tabView.addTab(discoveryView);
        settingView = new SettingMainView(this);
        tabView.addTab(settingView);
        // The name arrays match the tabs added above by index: entry 0 is the bill page, entry 3
        // settings, so a new tab needs a name in both arrays.
        tabView.setParamters("tab_bg", new String[]{"tab_bill_normal", "tab_chart_normal", "tab_discovery_normal", "tab_settings_normal"},
                new String[]{"tab_bill_selected", "tab_chart_selected", "tab_discovery_selected", "tab_settings_selected"},
                "tab_text_normal", "tab_text_selected");
        // Started for a result with the pages already built beneath it, so onActivityResult
        // decides whether the screen stays.
        if (GesturePasswordStore.hasPassword(this)) {
            startActivityForResult(new Intent(this, SetPasswordActivity.class)
                    .putExtra(SetPasswordActivity.EXTRA_CHECK_ONLY, true), REQUEST_UNLOCK);
        }
    }

    /** The discovery tab (forums). */
    public DiscoveryMainView getDiscoveryView() {
        return discoveryView;
    }

    /** Reloads the pages after the bills or books changed. */
    public void refreshViews() {
        billView.reload();
        chartView.refresh();
    }

    public SettingMainView getSettingView() {
        return settingView;
    }

    /** Keeps the pages clear of the bottom bar, whose height follows the skin. */
    public void onTabBarHeightChanged(int bottomHeight) {
        // Bottom padding equal to the bar height keeps the last rows of each page above the bar.
        findViewById(R.id.container).setPadding(0, 0, 0, bottomHeight);
    }

    public void showLoading(String text) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        loadingDialog.loadingText.setText(text);
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100: an account book was added; 10002: a bill was written or edited.
        if ((requestCode == 100 || requestCode == 10002) && resultCode == RESULT_OK) {
            refreshViews();
        } else if (requestCode == REQUEST_UNLOCK && resultCode != RESULT_OK) {
            // Back on the unlock screen also gives a non-OK result (RESULT_CANCELED), so it
            // finishes this activity too.
            finish();
        }
    }
}
