package com.melmerix.bill.module.shop.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's web view. A pull-to-refresh layout handed to setScrollControl may start a refresh only
 * while the page is scrolled to its top.
 */
public class X5WebView extends WebView {
    private SwipeRefreshLayout scrollControl;

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The callers run javascript: urls and add JavaScript bridges.
        getSettings().setJavaScriptEnabled(true);
    }

    public void setScrollControl(SwipeRefreshLayout refreshLayout) {
        scrollControl = refreshLayout;
        scrollControl.setEnabled(getScrollY() == 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollControl != null) {
            scrollControl.setEnabled(t == 0);
        }
    }
}
