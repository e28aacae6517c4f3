/*
 * Builds the shop screen in code. A shop view is created, placed in the layout's frame, then
 * handed the title bar's search and category views to drive, while back runs the normal back
 * handling.
 */
package com.melmerix.bill.module.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.melmerix.base.listener.ClickListener;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.shop.ui.FXingShopView;

/**
 * 商城: hosts the shop page and hands it the title bar's search box and category button.
 */
public class ShoppingActivity extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping);
        FXingShopView shopView = new FXingShopView(this);
        ((FrameLayout) findViewById(R.id.layoutShop)).addView(shopView);
        // The search and category views come from the activity's own layout, not from the shop
        // view.
        shopView.bindSearchView(findViewById(R.id.tvSearch));
        shopView.bindCategoryToggle(findViewById(R.id.imgCategory));
        findViewById(R.id.imgBack).setOnClickListener(new ClickListener() {
            @Override
            public void onViewClick(View v) {
                onBackPressed();
            }
        });
    }
}
