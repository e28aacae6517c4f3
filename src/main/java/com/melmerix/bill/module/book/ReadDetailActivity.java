/*
 * Shows a remote reading page in an embedded web view, starting from an address passed in the
 * launching intent. A WebViewClient hands payment links to outside apps and sends one login
 * address through a login check, while a WebChromeClient tracks load progress, hides page elements
 * with injected scripts, and reads the book or chapter title back through a JavaScript bridge.
 * Navigation and load completion both rewrite the shared url field, which the error retry and the
 * share popup then use. On a successful account selection it builds a signed sign-in address and
 * opens BookActivity with it.
 */
package com.melmerix.bill.module.book;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.codec.Base64Encoder;
import com.melmerix.answer.LoginGuard;
import com.melmerix.base.listener.AccountSelectListener;
import com.melmerix.base.listener.ClickListener;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.cloud.CloudSession;
import com.melmerix.bill.module.shop.ui.X5WebView;
import com.melmerix.util.SharePopup;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

public class ReadDetailActivity extends BaseSwipeBackActivity implements AccountSelectListener {
    private ImageView backButton;
    private ImageView menuButton;
    private TextView titleView;
    private X5WebView webView;
    private Context context;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private Button errorRefreshButton;
    /**
     * One listener serves both toolbar buttons and tells them apart by view identity.
     */
    private ToolbarClickListener clickListener = new ToolbarClickListener();
    /**
     * Last address navigated to or finished loading, reused by the error retry and by share.
     */
    private String url = "";
    /**
     * Share title, replaced by the bridge's getChapterTitle on chapter pages and reset to this
     * default when the page gives an empty title.
     */
    private String chapterTitle = "小说";
    private String shareDescription = "更多你喜欢的小说";
    /**
     * Set by showErrorLayout and cleared by the retry button; while it is set, load completion
     * does not reveal the web view.
     */
    private boolean hasError = false;
    /**
     * Stays false until a load reaches 50 percent, and while false each progress callback keeps
     * the web view hidden, so the page is not shown before the cleanup scripts are sent.
     */
    private boolean scriptsInjected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);

        initViews();
        loadPage();
        setupWebView();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        menuButton = (ImageView) findViewById(R.id.imgMenu);
        titleView = (TextView) findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (X5WebView) findViewById(R.id.x5WebView);

        errorLayout = (LinearLayout) findViewById(R.id.detail_webview_error);
        errorRefreshButton = (Button) findViewById(R.id.detail_error_refresh);
    }

    private void loadPage() {
        MobclickAgent.onEvent(context, "open_read_detail");

        url = getIntent().getStringExtra("read_detail_url");
        webView.loadUrl(url);
        // Reset after starting the load so the first progress callbacks of this load hide the view
        // again.
        scriptsInjected = false;
    }

    private void setupWebView() {
        // Exposes JsBridge under the name the completion scripts call through window.
        webView.addJavascriptInterface(new JsBridge(), "anquanqi");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only host lookup, connect and timeout failures switch to the error layout; other
                // errors leave the page as it is.
                if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                    showErrorLayout();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True stops the web view from loading the address itself; false lets it navigate
                // in place.
                boolean result = true;

                // Recorded before any branch, so even intercepted payment and login addresses
                // become the address used by share and retry.
                ReadDetailActivity.this.url = url;
                //判断网址是不是支付网址
                if (url.contains("Alipay/Index") || url.contains("weixin://wap/pay")) {
                    MobclickAgent.onEvent(ReadDetailActivity.this.context, "pay_open");
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (!url.equals("http://nsrl.gungunbook.com/index.php/Index/Login") ||
                        !LoginGuard.requireLogin(ReadDetailActivity.this, ReadDetailActivity.this)) {
                    // Reached for every non-payment address except the login address, and for the
                    // login address when LoginGuard.requireLogin returns false; otherwise the load
                    // is held back, with this activity passed as the account selection listener.
                    result = false;
                }

                return result;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Shown on each callback so that a retry or a new navigation brings the bar back
                // after completion hid it.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);

                if (!scriptsInjected) {
                    webView.setVisibility(View.GONE);
                }

                // From 50 percent on, each callback sends the scripts again; each one hides or
                // removes the first element with a given class name and runs as a separate script.
                if (newProgress >= 50) {
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"read-top\")[0].remove()})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"back-head\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"row pl row-border\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"recommend-link\")[0].remove()})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"toDownApp\")[0].remove()})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"praise\")[0].remove()})()");

                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"read-rec\")[0].remove()})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"advertisement\")[0].remove()})()");
                    scriptsInjected = true;
                }

                // At completion the page path picks the title source: a book index page passes the
                // inner HTML of its first all-books element to getTitle, and a chapter page passes
                // its read-title element to getChapterTitle.
                if (newProgress == 100) {
                    String currentUrl = view.getUrl();
                    if (currentUrl.contains("/Book/Index/id/")) {
                        // Declared as a page global first because each loadUrl call is a separate
                        // script, so the value must survive until the bridge call reads it.
                        view.loadUrl("javascript:var content = '';");
                        view.loadUrl("javascript:(function(){var tags=document.getElementsByClassName(\"all-books\")[0];content=tags.innerHTML;})()");
                        view.loadUrl("javascript:window.anquanqi.getTitle(content);");
                    } else if (currentUrl.contains("Book/chapter/")) {
                        view.loadUrl("javascript:var title = '';");
                        view.loadUrl("javascript:(function(){var titleTags=document.getElementsByClassName(\"read-title\")[0];title=titleTags.innerHTML;})()");

                        view.loadUrl("javascript:window.anquanqi.getChapterTitle(title);");
                    }

                    // The view is revealed only without an error, and url takes the final address
                    // after any redirects.
                    if (!hasError) {
                        // 加载完成才显示
                        webView.setVisibility(View.VISIBLE);
                        ReadDetailActivity.this.url = view.getUrl();
                    }
                    // Hidden at completion whether or not an error occurred.
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Strips a fixed site-name fragment, then keeps the text before the first
                // separator, so a title like "Chapter 3-Reader" shows as "Chapter 3".
                if (title.contains("滚滚小说")) {
                    title = title.replaceAll("滚滚小说", "");
                }
                if (title.contains("-")) {
                    titleView.setText(title.substring(0, title.indexOf("-")));
                } else if (title.contains("--")) {
                    titleView.setText(title.substring(0, title.indexOf("--")));
                } else if (title.contains("_")) {
                    titleView.setText(title.substring(0, title.indexOf("_")));
                } else {
                    titleView.setText(title);
                }
            }
        });
        backButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
    }

    /**
     * 当网络请求产生错误时显示
     */
    private void showErrorLayout() {
        // Non-web addresses, such as a payment link recorded by shouldOverrideUrlLoading, never
        // switch to the error layout.
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            return;
        }
        hasError = true;
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);

        errorRefreshButton.setVisibility(View.VISIBLE);
        // Retry clears hasError so the next completion reveals the page again, then reloads the
        // stored url.
        errorRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasError = false;
                errorLayout.setVisibility(View.GONE);
                webView.loadUrl(url);
            }
        });
    }

    private void share() {
        // Shares the current address with the last chapter title, a fixed description and a fixed
        // image.
        SharePopup.showShareDialog(menuButton, null, url, chapterTitle, shareDescription, "http://p19.qhimg.com/t0183a739295246e337.png");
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
     * Methods marked with JavascriptInterface are called off the UI thread, so each one posts its
     * work with runOnUiThread before touching views or fields.
     */
    public class JsBridge {

        @JavascriptInterface
        public void getTitle(final String title) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Null or empty page text falls back to a default heading.
                    if (!TextUtils.isEmpty(title)) {
                        titleView.setText(title);
                    } else {
                        titleView.setText("图书详情");
                    }
                }
            });
        }

        @JavascriptInterface
        public void getChapterTitle(final String title) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(title)) {
                        chapterTitle = title;
                    } else {
                        chapterTitle = "小说";
                    }
                }
            });
        }
    }

    private class ToolbarClickListener extends ClickListener {

        @Override
        public void onViewClick(View v) {
            if (v == backButton) {
                onBackPressed();
            } else if (v == menuButton) {
                share();
            }
        }
    }

    @Override
    public void onAccountSelected(String account, int code) {
        // Only code 0 continues; any other code leaves this activity open and unchanged.
        if (code == 0) {
            Intent intent = new Intent(this, BookActivity.class);
            // Default address, used when no stored login result exists or when building the signed
            // address throws.
            String nsrlUrl = "http://nsrl.gungunbook.com";
            String jsonResult;
            // Any login status other than "qq" reads the other stored login result.
            if ("qq".equals(MoneyFormatter.getString("LOGIN_STATUS"))) {
                jsonResult = MoneyFormatter.getString("qq_json_result");
            } else {
                jsonResult = MoneyFormatter.getString("weixin_json_result");
            }
            if (!TextUtils.isEmpty(jsonResult)) {
                try {
                    // Timestamp is in seconds; sign covers the query with the app secret appended,
                    // and userinfo is the login JSON as UTF-8, Base64 encoded and then URL
                    // encoded.
                    String query = "appKey=YOUR_APP_KEY&redirect=http://nsrl.gungunbook.com&timestamp=" + (System.currentTimeMillis() / 1000) + "&uid=" + CloudSession.getOpenId();
                    nsrlUrl = "https://user.gungunbook.com/index.php/Channel2/NsrlConnect?" + query + "&sign=" + MoneyFormatter.signParams(query + "&appSecret=YOUR_APP_SECRET") + "&userinfo=" + URLEncoder.encode(Base64Encoder.encode(jsonResult.getBytes("utf-8")), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            intent.putExtra("url", nsrlUrl);
            startActivity(intent);
            // Finished so that going back from the book screen does not return to this page.
            finish();
        }
    }
}
