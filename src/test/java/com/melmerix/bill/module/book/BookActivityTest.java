/*
 * Drives the reading portal screen under Robolectric through three tests. The first enters it from
 * the main screen after a QQ login and checks the signed URL it is handed. The second checks where
 * the page's links are routed, and the third checks the ten-minute page cache. startBook builds
 * and sets up BookActivity with a url extra, and webView fetches its web view. Preferences written
 * through MoneyFormatter and the AVObject store carry state between steps, so setUp empties the
 * store before each test.
 */
package com.melmerix.bill.module.book;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.shop.ui.X5WebView;
import com.melmerix.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
    /**
     * Stored as the QQ login result and expected back, byte for byte after Base64 decoding, in the
     * userinfo parameter of the portal URL.
     */
    private static final String QQ_RESULT = "{\"ret\":0,\"nickname\":\"小可爱\"}";   // Base64 ...5Y+v...

    @Before
    public void setUp() {
        // Empties the AVObject store before each test so objects left by an earlier test do not
        // affect this one.
        AVObject.clearStore();
    }

    /**
     * Runs BookActivity through the full create-start-resume cycle with the given url extra; a
     * null url makes it load the portal home page, as the routing test shows.
     */
    private static BookActivity startBook(String url) {
        Intent intent = new Intent().putExtra("url", url);
        return Robolectric.buildActivity(BookActivity.class, intent).setup().get();
    }

    private static X5WebView webView(BookActivity activity) {
        return (X5WebView) activity.findViewById(R.id.x5StarsDetailwebView);
    }

    @Test
    public void readingEntryOpensThePortalWithASignedUrl() throws Exception {
        StubServer.start();
        // The login state is put in place by hand: the preferences say QQ with openid OPENID1 and
        // its result JSON, and the cloud user logs in with matching auth data, so the portal entry
        // is built for a logged-in QQ user.
        MoneyFormatter.setPreference("LOGIN_STATUS", "qq");
        MoneyFormatter.setPreference("qq_openid", "OPENID1");
        MoneyFormatter.setPreference("qq_json_result", QQ_RESULT);
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "7776000", "qq", "OPENID1"), null);
        AVUser.getCurrentUser().put("loginType", "qq");
        BillMainActivity main = Robolectric.buildActivity(BillMainActivity.class).setup().get();

        // Tapping the reading entry on the discovery page builds the signed URL and starts
        // BookActivity.
        main.getDiscoveryView().findViewById(R.id.layout2).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), started.getComponent().getClassName());
        String url = started.getStringExtra("url");
        // Group 1 is the signed part of the query (appKey, redirect, timestamp, uid, in that
        // order), group 2 the 32 lowercase hex digit sign, and group 3 the rest.
        Matcher m = Pattern.compile("https://user\\.gungunbook\\.com/index\\.php/Channel2/NsrlConnect\\?"
                + "(appKey=YOUR_APP_KEY&redirect=http://nsrl\\.gungunbook\\.com&timestamp=\\d+&uid=OPENID1)"
                + "&sign=([0-9a-f]{32})&userinfo=(.+)").matcher(url);
        assertTrue(url, m.matches());
        // The sign is recomputed as MD5 over group 1 followed by the appSecret pair; %032x keeps
        // leading zeros, so a digest whose first byte is below 0x10 still gives 32 digits to
        // compare.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((m.group(1) + "&appSecret=YOUR_APP_SECRET").getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), m.group(2));
        // getQueryParameter undoes the URL escaping, so the Base64 compared here is what the
        // portal would read.
        assertEquals(QQ_RESULT, new String(Base64.getDecoder().decode(Uri.parse(url).getQueryParameter("userinfo")), "UTF-8"));

        // The started intent is launched for real to check what BookActivity does with it: the
        // title, the loaded URL and a user agent ending in lbkj.
        BookActivity book = Robolectric.buildActivity(BookActivity.class, started).setup().get();
        assertEquals("阅读吧", ((TextView) book.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(url, shadowOf(webView(book)).getLastLoadedUrl());
        assertTrue(webView(book).getSettings().getUserAgentString().endsWith(" lbkj"));
    }

    @Test
    public void chapterUrlsOpenTheReaderAndOtherUrlsTheBookDetail() {
        BookActivity book = startBook(null);
        X5WebView webView = webView(book);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // With a null url extra the portal home page is loaded.
        assertEquals("http://nsrl.gungunbook.com/", shadowOf(webView).getLastLoadedUrl());

        // Returning false lets the web view load the page itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://nsrl.gungunbook.com/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://user.gungunbook.com/index.php/User"));
        assertNull(shadowOf(book).getNextStartedActivity());

        String chapter = "http://nsrl.gungunbook.com/index.php/Book/chapter/id/12";
        // A chapter URL is taken over and handed to ReadDetailActivity under read_detail_url,
        // while another Book page goes to BookDetailActivity under book_detail_url.
        assertTrue(client.shouldOverrideUrlLoading(webView, chapter));
        Intent reader = shadowOf(book).getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(chapter, reader.getStringExtra("read_detail_url"));

        String bookPage = "http://nsrl.gungunbook.com/index.php/Book/Index/id/7";
        assertTrue(client.shouldOverrideUrlLoading(webView, bookPage));
        Intent detail = shadowOf(book).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(bookPage, detail.getStringExtra("book_detail_url"));
    }

    @Test
    public void aPageLoadedWithinTenMinutesComesFromTheCache() {
        String url = "http://nsrl.gungunbook.com/";
        // The preference keyed by the URL holds the millisecond time of its last full load; five
        // minutes ago is inside the ten-minute window, so the cache is preferred.
        MoneyFormatter.setPreference(url, "" + (System.currentTimeMillis() - 5 * 60 * 1000));
        BookActivity book = startBook(url);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView(book).getSettings().getCacheMode());

        // Eleven minutes is past the window, so the cache mode is something else.
        MoneyFormatter.setPreference(url, "" + (System.currentTimeMillis() - 11 * 60 * 1000));
        book = startBook(url);
        X5WebView webView = webView(book);
        assertNotEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());

        // a complete load restarts the ten minutes
        long before = System.currentTimeMillis();
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        // Idling the main looper runs any work the progress callback posted before the stored time
        // is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Long.parseLong(MoneyFormatter.getString(url)) >= before);
    }
}
