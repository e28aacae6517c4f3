package com.melmerix.bill.module.shop;

import com.melmerix.bill.module.discovery.WebH5Activity;

/**
 * The shop's search page; the title is the page's. Nothing names its url: it follows the pattern of
 * the shop's category urls (index.php?r=index/...&u=...).
 */
public class ShopSearchActivity extends WebH5Activity {
    @Override
    protected String pageUrl() {
        return "http://www.5xing.shop/index.php?r=index/search&u=YOUR_USER_ID";
    }
}
