/*
 * Checks how BookDetailActivity's web view client routes the links of a book page. Payment links
 * go to the system as ACTION_VIEW intents, Book/Read links open ReadDetailActivity, and other
 * portal pages load in the view itself. The last step turns on Robolectric's activity resolution
 * so that no installed app matches a weixin link, and checks that the screen survives it.
 */
package com.melmerix.bill.module.book;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

import com.melmerix.bill.R;
import com.melmerix.bill.module.shop.ui.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

    @Test
    public void payUrlsGoToTheSystemAndBookUrlsToTheReader() {
        String start = "http://nsrl.gungunbook.com/index.php/Pay";
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent().putExtra("book_detail_url", start)).setup().get();
        X5WebView webView = (X5WebView) detail.findViewById(R.id.x5WebView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The book_detail_url extra is the first page loaded.
        assertEquals(start, shadowOf(webView).getLastLoadedUrl());

        // Both an Alipay page of the portal and a weixin: scheme link are overridden and sent out
        // unchanged as the data of a view intent.
        for (String pay : new String[]{"http://nsrl.gungunbook.com/index.php/Alipay/Index/money/30",
                "weixin://wap/pay?prepayid=wx1"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, pay));
            Intent system = shadowOf(detail).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, system.getAction());
            assertEquals(Uri.parse(pay), system.getData());
        }

        String read = "http://nsrl.gungunbook.com/index.php/Book/Read/cid/3";
        assertTrue(client.shouldOverrideUrlLoading(webView, read));
        Intent reader = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(read, reader.getStringExtra("read_detail_url"));

        // other pages of the portal load in place
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://nsrl.gungunbook.com/index.php/Bookshelf"));
        // No intent is started for the bookshelf page.
        assertNull(shadowOf(detail).getNextStartedActivity());

        // no app handles the pay link: the page stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that no activity resolves fails, yet the
        // link still counts as handled and the activity keeps running.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=wx2"));
        assertFalse(detail.isFinishing());
    }
}
