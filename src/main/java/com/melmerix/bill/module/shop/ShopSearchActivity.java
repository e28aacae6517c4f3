package com.melmerix.bill.module.shop;

import com.melmerix.bill.module.discovery.WebH5Activity;

/**
 * The shop's search page.
 */
public class ShopSearchActivity extends WebH5Activity {
    @Override
    protected String pageTitle() {
        return "搜索";
    }

    @Override
    protected String pageUrl() {
        return "http://www.5xing.shop/index.php?r=index/search&u=YOUR_USER_ID";
    }
}
