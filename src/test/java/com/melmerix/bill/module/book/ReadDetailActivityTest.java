/*
 * Exercises ReadDetailActivity, the chapter reader, in four tests. A login page link leads through
 * the login dialogs to a signed portal URL, and an account picked directly yields a userinfo
 * parameter that survives a plus sign. A pay link with no handler leaves the reader open, and the
 * share menu sends the chapter title and URL. Each test starts the reader on the same chapter URL
 * through startReader after setUp empties the AVObject store. firstButton and textView search a
 * view tree depth first for the controls to tap inside dialogs and popups.
 */
package com.melmerix.bill.module.book;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadDetailActivityTest {
    private static final String CHAPTER = "http://nsrl.gungunbook.com/index.php/Book/chapter/id/12";

    @Before
    public void setUp() {
        AVObject.clearStore();
    }

    private static ReadDetailActivity startReader() {
        return Robolectric.buildActivity(ReadDetailActivity.class,
                new Intent().putExtra("read_detail_url", CHAPTER)).setup().get();
    }

    @Test
    public void theLoginPageAsksToLogInAndThenOpensThePortalSigned() throws Exception {
        StubServer.start();
        Robolectric.buildActivity(BillMainActivity.class).setup();
        ReadDetailActivity reader = startReader();
        X5WebView webView = (X5WebView) reader.findViewById(R.id.x5WebView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The login page is intercepted, and the dialog asking to log in is shown with a delay;
        // idleFor advances the main looper clock by 300 ms so that delayed work runs.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://nsrl.gungunbook.com/index.php/Index/Login"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The login button's id lives in the forum module's R class.
        ShadowDialog.getLatestDialog().findViewById(com.melmerix.forum.R.id.login).performClick();
        // Another 600 ms lets the account choice dialog appear; its first button is found depth
        // first from the window's decor view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog choose = ShadowDialog.getLatestDialog();
        firstButton(choose.getWindow().getDecorView()).performClick();   // QQ
        shadowOf(Looper.getMainLooper()).idle();

        // The portal URL carries the openid and QQ result JSON held in preferences, so the
        // expected values are read back from there rather than fixed in the test.
        Intent portal = shadowOf(reader).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), portal.getComponent().getClassName());
        String url = portal.getStringExtra("url");
        String prefix = "https://user.gungunbook.com/index.php/Channel2/NsrlConnect?appKey=YOUR_APP_KEY&redirect=http://nsrl.gungunbook.com&timestamp=";
        assertTrue(url, url.startsWith(prefix));
        assertTrue(url, url.contains("&uid=" + MoneyFormatter.getString("qq_openid") + "&sign="));
        String userinfo = Uri.parse(url).getQueryParameter("userinfo");
        assertEquals(MoneyFormatter.getString("qq_json_result"), new String(Base64.getDecoder().decode(userinfo)));
        // Once the portal is started the reader finishes itself.
        assertTrue(reader.isFinishing());
    }

    @Test
    public void aUserInfoWhoseBase64HasAPlusReachesThePortalWhole() throws Exception {
        String json = "{\"ret\":0,\"nickname\":\"小可爱\"}";   // Base64 ...5Y+v...
        MoneyFormatter.setPreference("LOGIN_STATUS", "qq");
        MoneyFormatter.setPreference("qq_json_result", json);
        ReadDetailActivity reader = startReader();
        // Calling the account callback directly, with the preferences already set, skips the login
        // dialogs; the started intent carries the portal URL under url.
        reader.onAccountSelected("qq", 0);
        String url = shadowOf(reader).getNextStartedActivity().getStringExtra("url");
        // A plus left unescaped in a query is read back as a space, so this round trip only
        // matches when the userinfo value is escaped before it goes into the URL.
        assertEquals(json, new String(Base64.getDecoder().decode(Uri.parse(url).getQueryParameter("userinfo")), "UTF-8"));
    }

    @Test
    public void aPayLinkWithoutItsAppKeepsTheReader() {
        ReadDetailActivity reader = startReader();
        X5WebView webView = (X5WebView) reader.findViewById(R.id.x5WebView);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no app handles the link
        // The link is still reported as handled, and the reader stays open although starting it
        // fails.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=wx1"));
        assertFalse(reader.isFinishing());
    }

    @Test
    public void sharingAChapterSendsItsTitleAndUrl() {
        ReadDetailActivity reader = startReader();
        // The web view's JavaScript interface named anquanqi is a ReadDetailActivity.JsBridge;
        // calling getChapterTitle on it, as the page's script would, hands the reader the title
        // used in the share text.
        X5WebView webView = (X5WebView) reader.findViewById(R.id.x5WebView);
        ((ReadDetailActivity.JsBridge) shadowOf(webView).getJavascriptInterface("anquanqi")).getChapterTitle("第一章 初见");

        reader.findViewById(R.id.imgMenu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        textView(popup.getContentView(), "更多").performClick();

        // Sharing starts a chooser that wraps the send intent under EXTRA_INTENT; its text joins
        // the title, a fixed line and the chapter URL with newlines.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("第一章 初见\n更多你喜欢的小说\n" + CHAPTER, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Depth-first, pre-order search that returns the first Button met, the view itself included,
     * or null when the tree has none.
     */
    private static Button firstButton(View view) {
        if (view instanceof Button) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = firstButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Same search, matching a TextView whose text equals the given string exactly; Button extends
     * TextView, so a button with that label is found as well.
     */
    private static TextView textView(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
