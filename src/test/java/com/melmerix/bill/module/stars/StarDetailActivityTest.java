/*
 * Tests the horoscope screen against the server that StubServer starts once for the class. The
 * tests cover choosing a sign and switching the period from the title popup. They compare each
 * shown page with the server's JSON and also cover the cached copy in preferences, the no-network
 * message and the edge drag that closes the screen. Pages load off the main thread, so waitForPage
 * and the no-network test poll: sleep 50 ms, idle the main looper, look again, until a deadline.
 * freshPreferences clears static state that would otherwise carry one test's preferences and
 * period into the next. openWithStar seeds preferences so the sign chooser is skipped.
 */
package com.melmerix.bill.module.stars;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.starts.activity.ChooseStarActivity;
import com.melmerix.starts.api.StarsApi;
import com.melmerix.starts.prefs.SpHelper;
import com.melmerix.starts.view.StarLevelView;
import com.melmerix.stubserver.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StarDetailActivityTest {
    /**
     * Period names in the order of the title popup's rows; index n is both the popup child clicked
     * and the type parameter of the query.
     */
    private static final String[] TYPES = {"today", "tomorrow", "week", "nextweek", "month", "year"};

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void freshPreferences() {
        // SpHelper keeps the first SharedPreferences it opened; each test has a new application.
        SpHelper.prefs = null;
        // This static field would otherwise keep the period an earlier test picked.
        StarDetailActivity.selectedIndex = 0;
    }

    private static StarDetailActivity open() {
        StarDetailActivity activity = Robolectric.buildActivity(StarDetailActivity.class).setup().get();
        // Idling runs the work posted during setup, such as starting the chooser.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens with sign `star` already chosen (the chooser was seen before). */
    private static StarDetailActivity openWithStar(int star) {
        // Marks the chooser as seen and saves the sign index as a string, the form the screen
        // reads back.
        MoneyFormatter.setPreference("FIRST_STAR_KEY", "true");
        SpHelper.putString(RuntimeEnvironment.getApplication(), "STAR_SELECT_STAR", star + "");
        return open();
    }

    private static String signName(int star) {
        // starNames maps a sign index from 0 to 11 to a string resource.
        return RuntimeEnvironment.getApplication().getString(ChooseStarActivity.starNames[star]);
    }

    /** What the stand-in horoscope server answers for this sign and period. */
    private static JSONObject serverAnswer(int star, int period) throws Exception {
        // Builds the getAll query from the URL-encoded sign name, the period type and key k, so
        // assertions compare the page with exactly what that query returns.
        URL url = new URL("http://web.juhe.cn:8080/constellation/getAll?consName="
                + URLEncoder.encode(signName(star), "UTF-8") + "&type=" + TYPES[period] + "&key=k");
        try (InputStream in = url.openStream()) {
            return JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The shown page whose title carries this answer's name and date, or null. */
    private static View shownPage(Activity activity, JSONObject answer) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.contentPager);
        // Answers without datetime are matched by their date field.
        String date = answer.containsKey("datetime") ? answer.getString("datetime") : answer.getString("date");
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The title is "name  date" (weeks add "  第N周").
            String[] title = ((TextView) page.findViewById(R.id.title)).getText().toString().split("  ");
            // A page counts only when its content is visible and both name and date match, since
            // the pager may also hold other periods' pages or a page still loading.
            if (page.findViewById(R.id.content).getVisibility() == View.VISIBLE
                    && title[0].equals(answer.getString("name")) && title.length > 1 && title[1].equals(date)) {
                return page;
            }
        }
        return null;
    }

    private static View waitForPage(Activity activity, JSONObject answer) throws Exception {
        // The deadline is 20 s of wall-clock time; on timeout page stays null and assertNotNull
        // fails with the answer in its message.
        long end = System.currentTimeMillis() + 20000;
        View page;
        while ((page = shownPage(activity, answer)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("page of " + answer, page);
        return page;
    }

    /**
     * Depth-first, collects every TextView's text one per line, hidden views included.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static Intent chosen(int star) {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), ChooseStarActivity.class);
        // Builds the chooser itself to produce the result intent that is fed back to the detail
        // screen.
        ChooseStarActivity chooser = Robolectric.buildActivity(ChooseStarActivity.class, request).setup().get();
        GridView grid = (GridView) chooser.findViewById(R.id.gridview);
        assertEquals(12, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(star, null, grid);
        assertEquals(signName(star), ((TextView) cell.findViewById(R.id.text)).getText().toString());
        // Clicking the sign's cell must finish the chooser with RESULT_OK and a result intent.
        grid.performItemClick(cell, star, star);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        return shadowOf(chooser).getResultIntent();
    }

    @Test
    public void theDiscoveryTabsHoroscopeEntryOpensThisScreen() {
        BillMainActivity main = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        main.getDiscoveryView().findViewById(R.id.layout3).performClick();
        assertEquals(StarDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstOpenAsksForTheSignAndTheHeaderChangesItLater() throws Exception {
        StarDetailActivity activity = open();
        // With no saved sign, the first open starts the chooser for result with request code
        // 20000.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChooseStarActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(20000, request.requestCode);
        // Passing back the chooser's answer for sign 3 loads today's page for that sign.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, chosen(3));
        waitForPage(activity, serverAnswer(3, 0));

        // Later: tapping the sign card opens the chooser again.
        ViewPager header = (ViewPager) activity.findViewById(R.id.starPager);
        // If no header card shows sign 3, card stays null and the click below throws.
        View card = null;
        for (int i = 0; i < header.getChildCount(); i++) {
            if (signName(3).equals(((TextView) header.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                card = header.getChildAt(i);
            }
        }
        card.performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChooseStarActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, chosen(7));
        waitForPage(activity, serverAnswer(7, 0));
        // Choosing sign 7 also moves the header pager to index 7.
        assertEquals(7, header.getCurrentItem());

        // The next open keeps the sign and does not ask again.
        StarDetailActivity again = open();
        // A new instance reads the saved sign, so it starts no chooser and opens the header at 7.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertEquals(7, ((ViewPager) again.findViewById(R.id.starPager)).getCurrentItem());
    }

    @Test
    public void eachPeriodOfTheTitlePopupShowsTheSignsValues() throws Exception {
        StarDetailActivity activity = openWithStar(5);
        TextView title = (TextView) activity.findViewById(R.id.tvTitle);
        String[] titles = {"今日运势", "明日运势", "本周运势", "下周运势", "本月运势", "本年运势"};
        for (int period = 0; period < 6; period++) {
            if (period > 0) {
                Thread.sleep(510); // the title ignores taps within 500 ms of the last one
            }
            title.performClick();
            // The title opens a PopupWindow whose LinearLayout rows are the six periods in TYPES
            // order.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ((LinearLayout) popup.getContentView()).getChildAt(period).performClick();
            // Picking a row closes the popup, sets the title and saves the index as
            // STAR_SELECT_INDEX.
            assertFalse(popup.isShowing());
            assertEquals(titles[period], title.getText().toString());
            assertEquals(period + "", SpHelper.getString(activity, "STAR_SELECT_INDEX"));

            JSONObject answer = serverAnswer(5, period);
            View page = waitForPage(activity, answer);
            String shown = texts(page);
            for (String key : answer.keySet()) {
                Object value = answer.get(key);
                // Every string field except resultcode must appear somewhere in the page's texts.
                if (value instanceof String && !key.equals("resultcode")) {
                    assertTrue(key + "=" + value + " in " + shown, shown.contains((String) value));
                }
            }
            // Today and tomorrow also show the lucky number and level bars; the first bar's level
            // is the all percentage divided by 20, so "80%" gives 4.0.
            if (period < 2) {
                assertTrue(shown.contains("幸运数字：" + answer.getIntValue("number")));
                StarLevelView all = (StarLevelView) ((ViewGroup) page.findViewById(R.id.levels)).getChildAt(0).findViewById(R.id.level);
                assertEquals(Float.parseFloat(answer.getString("all").replace("%", "")) / 20, all.getLevel(), 0.001);
            }
            // The pager is as tall as the shown period's page.
            shadowOf(Looper.getMainLooper()).idle();
            // The pager's height must equal the content's bottom plus the page's bottom padding.
            assertEquals(page.findViewById(R.id.content).getBottom() + page.getPaddingBottom(),
                    activity.findViewById(R.id.contentPager).getHeight());
        }
        // The period is kept for the next open.
        StarDetailActivity.selectedIndex = 0;
        assertEquals("本年运势", ((TextView) open().findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void aSecondOpenTheSameDayReadsTheCache() throws Exception {
        StarDetailActivity first = openWithStar(9);
        JSONObject answer = serverAnswer(9, 0);
        waitForPage(first, answer);
        // The cache key is the formatted date, the encoded sign name and the period suffix, and
        // its value must equal the server's JSON.
        String key = StarsApi.formatDate() + URLEncoder.encode(signName(9), "UTF-8") + "_today";
        assertEquals(answer, JSONObject.parseObject(SpHelper.getString(first, key)));

        // Without network the second open can only show what the "Star" preferences hold.
        ConnectivityManager cm = (ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the second open must still show the cached answer.
        shadowOf(cm).setActiveNetworkInfo(null);
        StarDetailActivity second = open();
        assertNotNull(shownPage(second, answer));
    }

    @Test
    public void withoutNetworkThePageSaysSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no network from the start and no cache in fresh preferences, so the page must
        // show the network-unavailable text within 10 s.
        shadowOf(cm).setActiveNetworkInfo(null);
        StarDetailActivity activity = openWithStar(0);
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.contentPager);
        long end = System.currentTimeMillis() + 10000;
        String shown = "";
        while (!shown.contains("网络不可用，请检查网络设置") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shown = texts(pager);
        }
        assertTrue(shown, shown.contains("网络不可用，请检查网络设置"));
    }

    /** A slow drag along the screen, one move a second, then the settle time. */
    private static void drag(Activity activity, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        // Down at fromX, a move to the midpoint, a move to toX and up at toX, all at y = 200 with
        // one down time; each event is followed by a second of virtual looper time.
        float[] xs = {fromX, (fromX + toX) / 2, toX, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i], xs[i], 200, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // A frame drawn after the settle time runs the settle to its end.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aDragFromTheLeftEdgePastHalfTheWidthClosesTheScreen() {
        StarDetailActivity activity = openWithStar(0);
        int width = activity.getWindow().getDecorView().getWidth();
        // Starting 10 px from the left edge, release at 40% of the width lets the screen settle
        // back, while 60% finishes it.
        drag(activity, 10, width * 0.4f); // under half the width: it settles back
        assertFalse(activity.isFinishing());
        drag(activity, 10, width * 0.6f);
        assertTrue(activity.isFinishing());

        activity = openWithStar(0);
        drag(activity, 0, width); // from the very edge to the far edge
        assertTrue(activity.isFinishing());
    }
}
