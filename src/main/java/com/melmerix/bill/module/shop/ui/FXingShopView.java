/*
 * Builds a shop page from a web view and a panel of category chips, with pull-to-refresh, a retry
 * screen for network failures and a search entry. The constructor inflates the layout, looks up
 * the views, creates the chips and starts the first page load, then attaches the web and refresh
 * listeners. Chip taps and most link taps open FXingDetailActivity, passing the target URL under
 * "f_xing_detail_url". The loadFailed flag is shared by the error callback, the retry button and
 * the progress callback, so a failed page stays hidden when progress reaches 100. Each completed
 * load stores its finish time, and the next construction uses it to prefer cached content for ten
 * minutes.
 */
package com.melmerix.bill.module.shop.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.base.listener.ClickListener;
import com.melmerix.base.util.UrlFilter;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.melmerix.bill.module.shop.FXingDetailActivity;
import com.melmerix.bill.module.shop.ShopSearchActivity;
import com.melmerix.bill.module.shop.WarpLinearLayout;

public class FXingShopView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {

    private Context context;
    private TextView searchEntry;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private X5WebView webView;
    private FrameLayout categoryLayout;
    private WarpLinearLayout categoryContainer;
    private LinearLayout errorLayout;
    private Button errorRefreshButton;
    private InputMethodManager inputMethodManager;

    /**
     * Chip labels. Each entry pairs by position with categoryIds, so both arrays must keep the
     * same length and order.
     */
    private String[] categoryNames = new String[]{
            "女装", "男装", "内衣", "母婴", "化妆品", "居家", "箱包配饰", "美食", "文体车品", "数码家电"};

    private int[] categoryIds = new int[]{1, 9, 10, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Set by showLoadError and cleared by the retry button. While it is true, reaching 100%
     * progress leaves the web view hidden.
     */
    private boolean loadFailed = false;

    public FXingShopView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_5xing_shop, this);
        // findViews must run first because initCategories and bindListeners use the views it looks
        // up.
        findViews();
        initCategories();
        bindListeners();
    }

    private void findViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.title_bg_color);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (X5WebView) findViewById(R.id.webShop);
        categoryLayout = (FrameLayout) findViewById(R.id.layoutCategory);
        categoryContainer = (WarpLinearLayout) findViewById(R.id.layoutCategorys);
        errorLayout = (LinearLayout) findViewById(R.id.detail_webview_error);
        errorRefreshButton = (Button) findViewById(R.id.detail_error_refresh);
    }

    private void initCategories() {
        for (int i = 0; i < categoryNames.length; i++) {
            String categoryName = categoryNames[i];
            final TextView categoryView = new TextView(context);
            // The category id is stored on the chip as its tag and read back on click to build the
            // category URL. For example, the third chip gets tag 10.
            categoryView.setTag(categoryIds[i]);
            categoryView.setText(categoryName);
            categoryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            categoryView.setTextColor(getResources().getColor(R.color.font_color_black));
            categoryView.setPadding(DensityUtil.dp2px(15),
                    DensityUtil.dp2px(5),
                    DensityUtil.dp2px(15),
                    DensityUtil.dp2px(5));
            categoryView.setBackgroundResource(R.drawable.bg_category);
            categoryContainer.addView(categoryView);
            categoryView.setOnClickListener(new ClickListener() {
                @Override
                public void onViewClick(View v) {
                    // Closes the panel before starting the detail screen, so the panel is not
                    // still open on return.
                    categoryLayout.setVisibility(GONE);
                    Intent intent = new Intent(context, FXingDetailActivity.class);
                    intent.putExtra("f_xing_detail_url", "http://www.5xing.shop/index.php?r=index/cat&cid="
                            + categoryView.getTag().toString() + "&u=YOUR_USER_ID");
                    context.startActivity(intent);
                }
            });
        }
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The web view stays hidden until the progress callback reaches 100%.
        webView.setVisibility(INVISIBLE);
        // Ten minutes in milliseconds: 1000 × 60 × 10 = 600000.
        long timeLimit = 1000 * 60 * 10; //10分钟
        // Time of the last completed load, stored as a millisecond string with the home page URL
        // as its key. An empty value leaves lastTime at 0, and a non-numeric value would make
        // parseLong throw.
        String lastLoadTime = MoneyFormatter.getString("http://www.5xing.shop");
        long lastTime = 0l;
        if (!TextUtils.isEmpty(lastLoadTime)) {
            lastTime = Long.parseLong(lastLoadTime);
        }
        long currentTime = System.currentTimeMillis();
        // Uses cached content when the last load was less than ten minutes ago. For example, saved
        // 1,000,000 and now 1,300,000 gives 1,600,000 > 1,300,000. With lastTime 0 the check fails
        // and the default cache mode stays.
        if (lastTime + timeLimit > currentTime) {
            //10分钟内
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.loadUrl("http://www.5xing.shop");
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(this);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only host lookup, connection and timeout errors switch to the error screen.
                // Other error codes leave the page as it is.
                switch (errorCode) {
                    case ERROR_HOST_LOOKUP:
                    case ERROR_CONNECT:
                    case ERROR_TIMEOUT:
                        showLoadError();
                        break;
                    default:
                        break;
                }
            }

            @Override
            @Deprecated
            public WebResourceResponse shouldInterceptRequest(WebView view, String strUrl) {
                //只加载允许的地址，其余请求返回空响应
                strUrl = strUrl.toLowerCase();
                // Requests that UrlFilter.isAllowed rejects get an empty response with no MIME
                // type, encoding or data, so their content never loads. Allowed requests fall
                // through to the default handling.
                if (UrlFilter.isAllowed(strUrl)) {
                    return super.shouldInterceptRequest(view, strUrl);
                }
                return new WebResourceResponse(null, null, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the web view from navigating by itself. Only the listed
                // address loads in place; every other URL opens in FXingDetailActivity instead.
                boolean isHandle = true;
                if (url.equals("http://www.5xing.shop/index.php?r=index/wap")) {
                    isHandle = false;
                } else {
                    Intent intent = new Intent(context, FXingDetailActivity.class);
                    intent.putExtra("f_xing_detail_url", url);
                    context.startActivity(intent);
                }
                return isHandle;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                // Hidden again on every progress step, so the page only becomes visible in the
                // 100% branch below.
                webView.setVisibility(INVISIBLE);
                // From 50% on, two scripts each hide the first element with a given class, and
                // they run again on every later progress callback. If a page lacks one of the
                // classes, that script throws inside the page; the other is a separate call and
                // still runs.
                if (newProgress >= 50) {
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"main-title\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"hongbao_hd\")[0].style.display = 'none'})()");
                }
                if (newProgress == 100) {
                    refreshLayout.setRefreshing(false);
                    // A page that showLoadError marked as failed stays hidden even though loading
                    // finished.
                    if (!loadFailed) {
                        webView.setVisibility(VISIBLE);
                    }
                    // Besides hiding the bar, this branch records the finish time that
                    // initCategories reads for its ten-minute cache check.
                    progressBar.setVisibility(INVISIBLE);
                    // 设置最后加载时间
                    MoneyFormatter.setPreference("http://www.5xing.shop", System.currentTimeMillis() + "");

                    // Passes refreshLayout to the web view's setScrollControl 200 ms after the
                    // load finishes, not right away.
                    AppContext.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.setScrollControl(refreshLayout);
                        }
                    }, 200);
                }
            }
        });

        categoryLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onViewClick(View v) {
                // Tapping the panel outside the chips closes it.
                if (categoryLayout.getVisibility() == VISIBLE) {
                    categoryLayout.setVisibility(GONE);
                }
            }
        });

        // The empty listener makes the chip container consume taps, so a tap between chips does
        // not reach the panel's close listener above.
        categoryContainer.setOnClickListener(new ClickListener() {
            @Override
            public void onViewClick(View v) {

            }
        });
    }

    private void showLoadError() {
        // The flag is set before the view is hidden, so a progress callback that still reaches 100
        // does not show the web view again.
        loadFailed = true;
        webView.setVisibility(GONE);
        errorLayout.setVisibility(VISIBLE);
        errorRefreshButton.setVisibility(VISIBLE);
        // Each error replaces the button's listener. A retry clears the flag first, so the next
        // completed load can make the page visible.
        errorRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFailed = false;
                errorLayout.setVisibility(GONE);
                webView.loadUrl("http://www.5xing.shop");
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always reloads the home page, not the current URL. The spinner stops in
        // the progress callback at 100%.
        webView.loadUrl("http://www.5xing.shop");
    }

    public void bindSearchView(View searchView) {
        // searchView must be a TextView or the cast throws. Tapping it opens ShopSearchActivity.
        this.searchEntry = (TextView) searchView;
        searchEntry.setOnClickListener(new ClickListener() {
            @Override
            public void onViewClick(View v) {
                Intent intent = new Intent(context, ShopSearchActivity.class);
                context.startActivity(intent);
            }
        });
    }

    public void bindCategoryToggle(View view) {
        view.setOnClickListener(new ClickListener() {
            @Override
            public void onViewClick(View v) {
                // Each tap on the given view switches the category panel between shown and gone.
                if (categoryLayout.getVisibility() == View.VISIBLE) {
                    categoryLayout.setVisibility(View.GONE);
                } else {
                    categoryLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

}
