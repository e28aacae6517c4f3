/*
 * Checks the shop screen, where ShoppingActivity hosts an FXingShopView whose X5WebView loads the
 * shop home page. Instead of loading real pages, the tests call the web view's client and chrome
 * client callbacks directly through Robolectric shadows to act out loads, errors, link clicks and
 * sub-resource requests. setUp opens the activity with an empty intent before each test, and open
 * fills the shared fields that every test reads. Other tests follow the way in from the discovery
 * tab and the ways out to the search, category and detail screens.
 */
package com.melmerix.bill.module.shop;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.shop.ui.FXingShopView;
import com.melmerix.bill.module.shop.ui.X5WebView;
import com.melmerix.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShoppingActivityTest {
    /**
     * The URL the shop view loads first and loads again on refresh or retry.
     */
    private static final String HOME = "http://www.5xing.shop";
    private ShoppingActivity activity;
    private FXingShopView shopView;
    private X5WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        open(new Intent());
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(ShoppingActivity.class, intent).setup().get();
        // The shop view is taken as the first child of layoutShop; the cast fails if another view
        // sits there.
        shopView = (FXingShopView) ((FrameLayout) activity.findViewById(R.id.layoutShop)).getChildAt(0);
        webView = (X5WebView) shopView.findViewById(R.id.webShop);
        // The client is captured on each open so tests can call its callbacks.
        client = shadowOf(webView).getWebViewClient();
    }

    private void finishLoad() {
        // Progress 100 stands for a finished load; idling then runs the work the view posts on
        // completion.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails unless the next started activity is of the given class; reading it also removes it
        // from the shadow's queue.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void shopEntryOpensTheShopWithItsSearchBox() throws Exception {
        StubServer.start();
        BillMainActivity main = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        // layout1 in the discovery view is the shop entry.
        main.getDiscoveryView().findViewById(R.id.layout1).performClick();
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(ShoppingActivity.class.getName(), shop.getComponent().getClassName());
        open(shop);

        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        activity.findViewById(R.id.tvSearch).performClick();
        nextStarted(ShopSearchActivity.class);
    }

    @Test
    public void pullingReloadsTheHomePageUntilItHasLoaded() {
        finishLoad();
        // A finished load makes the view run a javascript: URL and leaves a non-empty value under
        // the HOME key in MoneyFormatter.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        assertFalse(MoneyFormatter.getString(HOME).isEmpty());
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) shopView.findViewById(R.id.swipeRefreshLayout);
        // The spinner is set by hand as if pulled; onRefresh reloads HOME, and the next finished
        // load stops the spinner and shows the web view.
        refreshLayout.setRefreshing(true);

        shopView.onRefresh();
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        finishLoad();
        assertFalse(refreshLayout.isRefreshing());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void aNetworkErrorShowsThePanelAndRetryReloads() {
        View errorPanel = shopView.findViewById(R.id.detail_webview_error);
        // An ERROR_BAD_URL error leaves the panel hidden, while ERROR_HOST_LOOKUP shows it and
        // hides the web view.
        client.onReceivedError(webView, WebViewClient.ERROR_BAD_URL, "bad url", HOME);
        assertEquals(View.GONE, errorPanel.getVisibility());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", HOME);
        assertEquals(View.VISIBLE, errorPanel.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // A load that finishes after the error must not bring the web view back.
        finishLoad();
        assertNotEquals(View.VISIBLE, webView.getVisibility());

        // A different URL is loaded first so the later check proves that retry loaded HOME again.
        webView.loadUrl("about:blank");
        shopView.findViewById(R.id.detail_error_refresh).performClick();
        assertEquals(View.GONE, errorPanel.getVisibility());
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        finishLoad();
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void aCategoryChipOpensItsPage() {
        View overlay = shopView.findViewById(R.id.layoutCategory);
        // imgCategory opens the category overlay.
        activity.findViewById(R.id.imgCategory).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());

        WarpLinearLayout chips = (WarpLinearLayout) shopView.findViewById(R.id.layoutCategorys);
        // Child 1 of the chip row is the second category; clicking it closes the overlay and opens
        // the detail screen with its page URL in the f_xing_detail_url extra.
        TextView chip = (TextView) chips.getChildAt(1);
        assertEquals("男装", chip.getText().toString());
        chip.performClick();

        assertEquals(View.GONE, overlay.getVisibility());
        Intent detail = nextStarted(FXingDetailActivity.class);
        String url = "http://www.5xing.shop/index.php?r=index/cat&cid=9&u=YOUR_USER_ID";
        assertEquals(url, detail.getStringExtra("f_xing_detail_url"));
        // The detail activity built from that intent loads the same URL in its own web view.
        FXingDetailActivity page = Robolectric.buildActivity(FXingDetailActivity.class, detail).setup().get();
        assertEquals(url, shadowOf((X5WebView) page.findViewById(R.id.x5WebView)).getLastLoadedUrl());
    }

    @Test
    public void onlyTheWapHomeLoadsInPlaceOtherLinksOpenTheDetail() {
        // Returning false lets the wap home page load in place, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://www.5xing.shop/index.php?r=index/wap"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        String goods = "http://www.5xing.shop/index.php?r=l/d&id=123";
        // Other shop links are taken over and passed on to FXingDetailActivity.
        assertTrue(client.shouldOverrideUrlLoading(webView, goods));
        assertEquals(goods, nextStarted(FXingDetailActivity.class).getStringExtra("f_xing_detail_url"));
    }

    @Test
    public void subResourcesOutsideTheShopAreRefused() {
        // The host check ignores case: an outside host gets a response with no data, while the
        // shop host in upper case gets null and loads normally.
        WebResourceResponse refused = client.shouldInterceptRequest(webView, "http://ADS.Example.com/banner.JS");
        assertNotNull(refused);
        assertNull(refused.getData());
        assertNull(client.shouldInterceptRequest(webView, "http://WWW.5xing.shop/static/app.js"));
    }
}
