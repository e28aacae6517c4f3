/*
 * Shows a page given by the "book_detail_url" extra in a WebView that stays hidden while loading
 * and appears 1.5 s after full progress unless a load error was recorded. The view client sends
 * book and chapter links to ReadDetailActivity, payment URLs to an outside handler through
 * ACTION_VIEW, and loads the rest in place while updating currentUrl. That field is shared by the
 * error screen, sharing, the title bridge and the back key. From 50% progress the chrome client
 * runs scripts that hide page headers and ads, and it sets the top-bar title from the page title
 * or URL. A banner, shown after full load once a reader URL is stored, either launches an external
 * reader app or opens its download link.
 */
package com.melmerix.bill.module.book;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmerix.base.listener.ClickListener;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.shop.ui.X5WebView;
import com.melmerix.util.SharePopup;
import com.umeng.analytics.MobclickAgent;

/**
 * 电子书详情
 */
public class BookDetailActivity extends BaseSwipeBackActivity {
    private Context context;
    private ImageView backButton;
    private ImageView menuButton;
    private TextView titleView;
    private ProgressBar progressBar;
    private X5WebView webView;
    private LinearLayout errorLayout;
    private Button errorRefreshButton;
    /**
     * Last URL known to be shown: first the intent extra, then each URL the view client lets load
     * in place.
     */
    private String currentUrl = "";
    /**
     * Set when the error screen appears and cleared by its retry button; while true, full progress
     * does not reveal the WebView.
     */
    private boolean loadFailed = false;
    private ButtonClickListener clickListener = new ButtonClickListener();
    /**
     * Created with the activity, so the delayed reveal it posts runs on the main thread.
     */
    private Handler handler = new Handler();
    private Button bannerButton;
    private LinearLayout bannerLayout;
    private ImageView closeButton;

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        menuButton = (ImageView) findViewById(R.id.imgMenu);
        titleView = (TextView) findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (X5WebView) findViewById(R.id.x5WebView);
        errorLayout = (LinearLayout) findViewById(R.id.detail_webview_error);
        errorRefreshButton = (Button) findViewById(R.id.detail_error_refresh);
        bannerLayout = (LinearLayout) findViewById(R.id.bannerlayout);
        bannerButton = (Button) findViewById(R.id.bannerbtn);
        // The label is picked once here; the click handler checks the install state again when
        // tapped.
        if (MoneyFormatter.isAppInstalled(this, "com.kingreader.framework")) {
            bannerButton.setText("打开");
        } else {
            bannerButton.setText("安装");
        }
        bannerButton.setBackgroundDrawable(DrawableUtil.createStateDrawable(this,
                R.drawable.bg_pink_corner, R.drawable.bg_light_pink_corner));
        closeButton = (ImageView) findViewById(R.id.close);
    }

    private void initData() {
        //设置友盟事件统计
        MobclickAgent.onEvent(context, "open_book_detail");
        currentUrl = getIntent().getStringExtra("book_detail_url");
        webView.loadUrl(currentUrl);
        // Hidden straight after loading starts; onProgressChanged keeps it hidden until the
        // delayed reveal.
        webView.setVisibility(View.GONE);
    }

    private void setupWebView() {
        //JS回调,获取网页标题
        webView.addJavascriptInterface(new TitleBridge(), "anquanqi");
        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         // Starts as true so that the payment branch, which does
                                         // not change it, consumes the URL.
                                         boolean result = true;
                                         // 书籍 或 章节页面 交给 ReadDetailActivity
                                         if (url.contains("/Book/Index/id/") ||
                                                 url.contains("/Book/Read/cid/") |
                                                         url.contains("/Book/chapter/")) {
                                             Intent intent = new Intent(context, ReadDetailActivity.class);
                                             intent.putExtra("read_detail_url", url);
                                             context.startActivity(intent);
                                             return result;
                                         }

                                         // Payment URLs are counted as an analytics event and
                                         // handed to whatever app handles them instead of loading
                                         // here.
                                         if (url.contains("Alipay/Index") || url.contains("weixin://wap/pay")) {
                                             //设置统计任务事件 -- 充值
                                             MobclickAgent.onEvent(context, "pay_open");
                                             //用户点击充值
                                             Uri uri = Uri.parse(url);
                                             Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                             try {
                                                 startActivity(intent);
                                             } catch (ActivityNotFoundException e) {
                                                 e.printStackTrace();
                                             }
                                         } else {
                                             // currentUrl is updated before the default decision,
                                             // so the back key and retry work on the new page.
                                             currentUrl = url;
                                             result = super.shouldOverrideUrlLoading(view, url);
                                         }
                                         return result;
                                     }

                                     @Override
                                     public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                         // Cancelling makes any certificate error stop that load.
                                         handler.cancel();
                                     }

                                     @Override
                                     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                         if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                                             showLoadError();
                                         }
                                     }
                                 }
        );

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                // Hidden again on every tick, so each new load keeps the view hidden until the
                // delayed reveal after full progress.
                webView.setVisibility(View.GONE);
                // From 50% on these scripts run again on every tick, each acting on the first
                // matching element, or for fieldset the second.
                if (newProgress >= 50) {    //调用JS隐藏一些元素
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"back-head\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"my-back-head\")[0].style.top='-45px'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"advertisement\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"sign-head clearfix\")[0].remove()})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"peo-exit\")[0].remove()})()");
                    view.loadUrl("javascript:(function(){$(\"legend\").remove()})()");
                    view.loadUrl("javascript:(function(){$(\"fieldset\")[1].remove()})()");
                }
                if (newProgress == 100) {
                    //加载完以后，如果没有加载错误，则延迟显示webview内容
                    if (!loadFailed)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.setVisibility(View.VISIBLE);
                            }
                        }, 1500);
                    progressBar.setVisibility(View.GONE);

                    // The banner appears only when a reader URL has been stored under that key; it
                    // is not hidden here otherwise.
                    if (!TextUtils.isEmpty(MoneyFormatter.getString("kingreader_url"))) {
                        bannerLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // This local value from the WebView shadows the currentUrl field; two fixed
                // account URLs get fixed titles before the page title is used.
                String currentUrl = view.getUrl();
                if (currentUrl.equals("http://nsrl.gungunbook.com/index.php/User")) {
                    titleView.setText("个人中心");
                } else if (currentUrl.equals("http://nsrl.gungunbook.com/index.php/Pay")) {
                    titleView.setText("我要充值");
                } else if (title.contains("-")) {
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
        bannerButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
    }

    // JS 回调 - 获取标题
    public class TitleBridge {
        @JavascriptInterface
        public void getTitle(final String title) {
            // Bridge calls arrive off the main thread, so the title is set inside runOnUiThread.
            BookDetailActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A title that starts with "http" is ignored and the bar keeps its current
                    // text.
                    if (title.startsWith("http")) return;
                    if (!TextUtils.isEmpty(title)) {
                        titleView.setText(title);
                    } else {
                        // With an empty title the text is chosen from currentUrl: login pages, the
                        // bookshelf, or a general fallback.
                        if (currentUrl.contains("/Login") || currentUrl.contains("api.weibo.com") || currentUrl.contains("xui.ptlogin2.qq.com")) {
                            titleView.setText("登录");
                        } else if (currentUrl.contains("/Bookshelf")) {
                            titleView.setText("我的书架");
                        } else {
                            titleView.setText("热门小说");
                        }
                    }
                }
            });
        }
    }

    private void showLoadError() {
        //加载 http URL 才显示加载错误
        if (currentUrl.startsWith("http:") || currentUrl.startsWith("https:")) {
            loadFailed = true;
            webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorRefreshButton.setVisibility(View.VISIBLE);
            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the flag lets the next full load reveal the WebView again.
                    loadFailed = false;
                    errorLayout.setVisibility(View.GONE);
                    webView.loadUrl(currentUrl);
                }
            });
        }
    }

    private void shareBook() {
        // Shares currentUrl with the title currently in the top bar as its heading.
        SharePopup.showShareDialog(menuButton, null, currentUrl, titleView.getText().toString(),
                "更多你喜欢的小说", "http://p19.qhimg.com/t0183a739295246e337.png");
    }

    public void launchApp(String packagename) {
        try {
            // Any exception from finding or starting the launch intent is caught and shown as a
            // not-installed toast.
            Intent intent = getPackageManager().getLaunchIntentForPackage(packagename);
            this.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.show("应用未安装");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        initViews();
        initData();
        setupWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //URL 含 /Home/ 或 /Class/ 时，按返回键交给默认处理
            if (currentUrl.contains("/Home/") || currentUrl.contains("/Class/")) {
                return super.onKeyDown(keyCode, event);
            } else if (webView != null && webView.canGoBack()) {
                //如果可以回退，则回退上一级
                webView.goBack();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class ButtonClickListener extends ClickListener {
        @Override
        public void onViewClick(View view) {
            if (view == backButton) {
                onBackPressed();
            } else if (view == menuButton) {
                shareBook();
            } else if (view == bannerButton) {
                // Launches the reader if it is installed, otherwise opens its download link; the
                // banner is hidden in every case, even when the download intent fails.
                if (MoneyFormatter.isAppInstalled(BookDetailActivity.this,
                        "com.kingreader.framework")) {
                    launchApp("com.kingreader.framework");
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://file.koudaionline.com/kingreader.apk"));
                        startActivity(intent);
                        bannerLayout.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                bannerLayout.setVisibility(View.GONE);
            } else if (view == closeButton) {
                // Closing only hides the banner; the next full load shows it again while a reader
                // URL is stored.
                bannerLayout.setVisibility(View.GONE);
            }
        }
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
}
