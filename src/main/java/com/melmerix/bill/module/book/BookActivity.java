/*
 * Shows a book site's start page in a swipe-back screen, opening the "url" extra or a fixed
 * default. onCreate binds the views, adds a marker to the user agent and calls loadPage, which
 * prefers the cache for ten minutes after the last full load and installs the chrome client, view
 * client and JavaScript bridge. While a page loads, the WebView is held one pixel tall below the
 * top bar and set back to full height 600 ms after it finishes. At full progress the page body is
 * passed through the "local_obj" bridge into pageText. Link taps either load in place or open
 * ReadDetailActivity or BookDetailActivity.
 */
package com.melmerix.bill.module.book;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.base.listener.ClickListener;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.melmerix.bill.module.shop.ui.X5WebView;
import com.umeng.analytics.MobclickAgent;

/**
 * 阅读页面
 */
public class BookActivity extends BaseSwipeBackActivity {
    private TextView titleView;
    private ImageView backButton;
    private ImageView menuButton;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private Button errorRefreshButton;
    private X5WebView webView;
    /**
     * Start URL, and also the key under which loadPage reads and the chrome client writes the last
     * full-load time; onCreate swaps in the intent's "url" extra when it is non-empty.
     */
    private String url = "http://nsrl.gungunbook.com/";
    private NavClickListener clickListener = new NavClickListener();
    /**
     * Written by PageSourceBridge.showSource on the JavaScript bridge thread with the page body
     * stripped of tags and all whitespace.
     */
    private String pageText = "";

    private void initViews() {
        webView = (X5WebView) findViewById(R.id.x5StarsDetailwebView);
        titleView = (TextView) findViewById(R.id.tvTitle);
        backButton = (ImageView) findViewById(R.id.imgBack);
        menuButton = (ImageView) findViewById(R.id.imgMenu);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorLayout = (LinearLayout) findViewById(R.id.detail_webview_error);
        errorRefreshButton = (Button) findViewById(R.id.detail_error_refresh);
    }

    private void setupWebView() {
        backButton.setVisibility(View.VISIBLE);
        titleView.setText("阅读吧");

        //把 User-Agent 里面追加 lbkj
        String userAgent = webView.getSettings().getUserAgentString();
        // Example: an agent "Mozilla/5.0 X" becomes "Mozilla/5.0 X lbkj"; an empty or null agent
        // becomes just "lbkj".
        if (!TextUtils.isEmpty(userAgent)) {
            userAgent += " lbkj";
        } else {
            userAgent = "lbkj";
        }
        webView.getSettings().setUserAgentString(userAgent);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes every long press, so the WebView's own long-press
                // handling, such as text selection, does not start.
                return true;
            }
        });

        loadPage();
    }

    private void bindListeners() {
        backButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
    }

    /**
     * Also serves as the retry for the error screen, so it first restores the WebView and hides
     * the error layout.
     */
    private void loadPage() {
        webView.setVisibility(View.VISIBLE);
        // One pixel of height keeps the WebView in the layout but out of sight until
        // onPageFinished schedules the full height.
        RelativeLayout.LayoutParams lpdwb = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        lpdwb.addRule(RelativeLayout.BELOW, R.id.layoutTop);
        webView.setLayoutParams(lpdwb);
        errorLayout.setVisibility(View.GONE);
        //是否使用缓存，缓存间隔为10分钟
        String settingTime = MoneyFormatter.getString(url);
        long lastTime = 0;
        // With no stored time lastTime stays 0, the check below fails and the default cache mode
        // is kept.
        if (!TextUtils.isEmpty(settingTime)) {
            lastTime = Long.parseLong(settingTime);
        }
        // Example: last load stored at 1,000,000 ms and now 1,400,000 ms gives 1,600,000 > now, so
        // cached content is preferred; at 1,700,000 ms the window has passed.
        if (lastTime + 600000 > System.currentTimeMillis()) {
            // 优先使用缓存
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                // Runs on every progress tick, so the hiding scripts are applied again as more of
                // the page arrives.
                hideAdElements();
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // The three scripts must run in this order: declare the global content, fill
                    // it with the body's HTML, then hand it to the "local_obj" bridge.
                    view.loadUrl("javascript:var content = '';");
                    view.loadUrl("javascript:(function(){var classobj= new Array();var classint=0;var tags=document.body;content=tags.innerHTML;})()");
                    view.loadUrl("javascript:window.local_obj.showSource(content);");
                    //记录加载的时间，保存成毫秒
                    MoneyFormatter.setPreference(url, "" + System.currentTimeMillis());
                }
            }
        });

        webView.setWebViewClient(new BookWebViewClient());
        //JS回调,获取页面内容,存放于变量 pageText
        webView.addJavascriptInterface(new PageSourceBridge(), "local_obj");
    }

    private class BookWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String u, Bitmap favicon) {
            // Every page start except one fixed URL shrinks the view back to one pixel below the
            // top bar.
            if (!u.startsWith("https://www.mz173.com/lucky.htm")) {
                super.onPageStarted(view, u, favicon);
                RelativeLayout.LayoutParams lpdwb = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                lpdwb.addRule(RelativeLayout.BELOW, R.id.layoutTop);
                webView.setLayoutParams(lpdwb);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            //延迟600毫秒后恢复 WebView 的完整高度
            AppContext.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams lpdwb = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lpdwb.addRule(RelativeLayout.BELOW, R.id.layoutTop);
                    webView.setLayoutParams(lpdwb);
                }
            }, 600);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only host lookup, connect and timeout failures switch to the error screen; other
            // error codes leave the view as it is.
            if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                showLoadError();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String u) {
            // Returning false lets the WebView load these URLs in place: the user subdomain and
            // the exact default start URL.
            if (u.contains("user.gungunbook.com") || u.equals("http://nsrl.gungunbook.com/")) {
                return false;
            }
            // Each branch below returns true after starting the other activity, so this WebView
            // never navigates away from its page.
            if (u.contains("Book/chapter/") || u.contains("recommendBookIndex/id/")) {
                //章节 或者 推荐书籍页面 交给 ReadDetailActivity
                Intent intent = new Intent(BookActivity.this, ReadDetailActivity.class);
                intent.putExtra("read_detail_url", u);
                startActivity(intent);
                return true;
            } else {
                //默认去 BookDetailActivity 处理
                Intent intent = new Intent(BookActivity.this, BookDetailActivity.class);
                intent.putExtra("book_detail_url", u);
                startActivity(intent);
                return true;
            }
        }
    }

    private void showLoadError() {
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorRefreshButton.setVisibility(View.VISIBLE);
        // The retry listener is set again on each failure and simply reruns loadPage.
        errorRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url))
            url = "http://nsrl.gungunbook.com/";
        setContentView(R.layout.activity_web_detail);
        initViews();
        setupWebView();
        bindListeners();
        //设置友盟统计记录事件
        MobclickAgent.onEvent(this, "book_main");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Each script acts on only the first element with the given class name.
     */
    protected void hideAdElements() {
        //去除页面中的广告等元素
        webView.loadUrl("javascript:(function(){document.getElementsByClassName(\"advertisement\")[0].style.display = 'none'})()");
        webView.loadUrl("javascript:(function(){document.getElementsByClassName(\"white-bg clearfix\")[0].remove()})()");
    }

    private class NavClickListener extends ClickListener {
        @Override
        public void onViewClick(View view) {
            if (view == backButton) {    //后退
                onBackPressed();
            } else if (view == menuButton) {    //个人中心
                Intent intent = new Intent(BookActivity.this, BookDetailActivity.class);
                intent.putExtra("book_detail_url", "http://nsrl.gungunbook.com/index.php/User");
                BookActivity.this.startActivity(intent);
            }
        }
    }

    //JS回调,获取页面内容
    final class PageSourceBridge {
        @JavascriptInterface
        public void showSource(String result) {
            // Example: "<p> a b </p>" loses the tags to give "a b", and the whitespace pass then
            // leaves "ab".
            String REGEX_HTML = "</?[^<]+>";
            String content = result.replaceAll(REGEX_HTML, "").trim(); //trim() 用于除去字符串两端的空白字符。
            pageText = content.replaceAll("\\s*|\t", "");
            // Strips a script statement that survives tag removal once its spaces are gone.
            pageText = pageText.replace("varwrite_sceen_time=(+newDate());", "");
        }
    }
}
