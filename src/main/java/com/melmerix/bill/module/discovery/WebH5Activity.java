package com.melmerix.bill.module.discovery;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmerix.base.listener.ClickListener;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.shop.ui.X5WebView;

/**
 * A web page in a title bar with back: extras title and url; with no title the page's own is shown.
 * The shop's pages are the same screen with their own url (pageUrl).
 */
public class WebH5Activity extends BaseSwipeBackActivity {
    private X5WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        titleView = (TextView) findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (X5WebView) findViewById(R.id.x5WebView);
        findViewById(R.id.imgBack).setOnClickListener(new ClickListener() {
            @Override
            public void onViewClick(View v) {
                onBackPressed();
            }
        });
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (pageTitle() == null) {
                    titleView.setText(pageTitle);
                }
            }
        });
        titleView.setText(pageTitle());
        webView.loadUrl(pageUrl());
    }

    /** The title to show, or null to show the page's own. */
    private String pageTitle() {
        return getIntent().getStringExtra("title");
    }

    protected String pageUrl() {
        return getIntent().getStringExtra("url");
    }

    @Override
    public void onBackPressed() {
        //页面可以后退时先后退
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
