package com.melmerix.bill.module.shop;

import com.melmerix.bill.module.discovery.WebH5Activity;

/**
 * A shop page (category, goods) opened from the shop: extra f_xing_detail_url; the title is the page's.
 */
public class FXingDetailActivity extends WebH5Activity {
    @Override
    protected String pageUrl() {
        return getIntent().getStringExtra("f_xing_detail_url");
    }
}
