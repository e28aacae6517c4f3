/*
 * Robolectric tests of the settings tab of BillMainActivity: QQ and WeChat sign-in, logout, bills
 * syncing back down after a new sign-in, daily sign-in, sharing, rating, the online-service entry
 * and feedback. Before each test AccountTestSupport.reset() runs and a new main activity is built,
 * and its settings view is kept for the helpers. logInWithQq, writeBill, idle and idleFor from
 * AccountTestSupport sign in, write bills and run queued main-thread work. Apps are marked
 * installed through the shadow package manager to reach the branches that need them.
 */
package com.melmerix.bill.module.settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.feedback.ThreadActivity;
import com.melmerix.base.db.DbHelper;
import com.melmerix.a.share.QqLogin;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.cloud.AccountTestSupport;
import com.melmerix.bill.cloud.CloudSession;
import com.melmerix.bill.module.bill.model.AccountModel;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.settings.show.ShowSignInActivity;
import com.melmerix.bill.wxapi.WXEntryActivity;
import com.melmerix.stubserver.StubServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.melmerix.bill.cloud.AccountTestSupport.idle;
import static com.melmerix.bill.cloud.AccountTestSupport.idleFor;
import static com.melmerix.bill.cloud.AccountTestSupport.logInWithQq;
import static com.melmerix.bill.cloud.AccountTestSupport.writeBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingMainViewTest {
    private BillMainActivity activity;
    private SettingMainView settings;

    @Before
    public void start() throws Exception {
        // Reset runs before the activity is built, so the activity starts signed out, as the first
        // assertion of the QQ test expects.
        AccountTestSupport.reset();
        activity = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        settings = activity.getSettingView();
    }

    @Test
    public void qqLoginShowsTheUserAndUploadsTheProfile() throws Exception {
        assertEquals(View.VISIBLE, settings.findViewById(R.id.login).getVisibility());

        logInWithQq(activity);

        // The profile is kept on the cloud user as a JSON string; the name and the avatar address
        // shown are checked against its fields.
        JSONObject profile = new JSONObject(AVUser.getCurrentUser().getString("userInfo"));
        assertEquals("qq", AVUser.getCurrentUser().getString("loginType"));
        assertTrue(text(R.id.username).startsWith("QQ用户"));
        assertEquals(profile.getString("nickname"), text(R.id.username));
        // Only the start of the loader's URI for the icon view is compared with the profile's
        // figureurl_qq_2 value.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) settings.findViewById(R.id.user_icon))
                .startsWith(profile.getString("figureurl_qq_2")));
        assertEquals("Hi,终于等到你~", text(R.id.tip));
        assertEquals(View.GONE, settings.findViewById(R.id.login).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutLogout).getVisibility());
    }

    @Test
    public void weChatLoginGoesThroughWXEntryActivityAndTheServer() throws Exception {
        StubServer.start();
        // com.tencent.mm is marked installed before the login tap, so the login dialog is used
        // with that package present.
        install("com.tencent.mm");
        settings.findViewById(R.id.login).performClick();
        idleFor(500);
        AccountTestSupport.tapWeChat(ShadowDialog.getLatestDialog());
        // The intent that WXEntryActivity receives is captured here and replayed below, once to
        // sign in and once more to reuse the same answer.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());

        // Building WXEntryActivity with the captured intent starts the server-side sign-in; the
        // loop then sleeps 20 ms and runs main-thread work until CloudSession reports a login or
        // ten seconds pass.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        for (long end = System.currentTimeMillis() + 10000; !CloudSession.isLoggedIn() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        // One more idle lets the settings view show the new user before it is read.
        idle();

        assertEquals("weixin", AVUser.getCurrentUser().getString("loginType"));
        assertTrue(text(R.id.username).startsWith("微信用户"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutLogout).getVisibility());

        // the same answer once more: the server refuses the used code, and the sign-in fails
        AtomicInteger result = new AtomicInteger(1);
        // The counter starts at 1 so the loop below can tell when the listener has reported; the
        // report expected for the reused answer is -1.
        QqLogin.listener = (code, message) -> result.set(code);
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        for (long end = System.currentTimeMillis() + 10000; result.get() == 1 && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertEquals(-1, result.get());
    }

    @Test
    public void logoutClearsTheSyncedDataAndShowsTheGuest() {
        logInWithQq(activity);
        writeBill("lunch", 12.5f);
        activity.refreshViews();
        idle();
        // refreshViews plus idle gives the upload a chance to run; hasUpLoaded confirms the bill
        // was sent before logging out.
        assertTrue(DbHelper.queryAll(BillModel.class).get(0).hasUpLoaded);

        settings.findViewById(R.id.layoutLogout).performClick();

        // Logout empties the local bill and account tables as well as ending the cloud session.
        assertEquals(0, DbHelper.count(BillModel.class));
        assertEquals(0, DbHelper.count(AccountModel.class));
        assertFalse(CloudSession.isLoggedIn());
        assertNull(AVUser.getCurrentUser());
        assertEquals("登录后可将数据同步到云端~", text(R.id.tip));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.layoutLogout).getVisibility());
    }

    @Test
    public void loggingInAgainSyncsTheBillsBackDown() {
        logInWithQq(activity);
        writeBill("lunch", 12.5f);
        activity.refreshViews();
        idle();
        // The cloud objectId is recorded before logout, so the bill restored by the second login
        // can be matched to the uploaded one.
        String objectId = DbHelper.queryAll(BillModel.class).get(0).objectId;
        settings.findViewById(R.id.layoutLogout).performClick();

        logInWithQq(activity);

        List<BillModel> bills = DbHelper.queryAll(BillModel.class);
        // Logout emptied the local table, so exactly one bill here means the second login
        // downloaded it once, with no duplicate.
        assertEquals(1, bills.size());
        assertEquals(objectId, bills.get(0).objectId);
        assertEquals("lunch", bills.get(0).extra);
    }

    @Test
    public void dailySignInCountsOnceADayAndOpensTheShowScreen() {
        logInWithQq(activity);
        writeBill("lunch", 12.5f);
        writeBill("bus", 2f);

        Dialog dialog = signIn();
        dialog.dismiss();
        // A second sign-in on the same day must not count again: text1 stays 1, while text3 shows
        // the two bills written above.
        dialog = signIn();

        assertEquals("1", ((TextView) dialog.findViewById(R.id.text1)).getText().toString());
        assertEquals("2", ((TextView) dialog.findViewById(R.id.text3)).getText().toString());
        dialog.findViewById(R.id.show).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowSignInActivity.class.getName(), started.getComponent().getClassName());
        ShowSignInActivity show = Robolectric.buildActivity(ShowSignInActivity.class, started).setup().get();
        // ShowSignInActivity, built from the intent the show button started, repeats both counts.
        assertEquals("已签到 1 天", ((TextView) show.findViewById(R.id.signInCount)).getText().toString());
        assertEquals("已记账 2 笔", ((TextView) show.findViewById(R.id.billCount)).getText().toString());
    }

    @Test
    public void shareHandsTextAndUrlToTheSystemShare() {
        settings.findViewById(R.id.layoutShare).performClick();
        // Here the QQ target goes through a system chooser wrapping an ACTION_SEND whose text ends
        // with the app's download link.
        target("QQ好友").performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("女生记账，简单快乐每一天"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://a.app.qq.com/o/simple.jsp?pkgname=com.melmerix.bill"));

        // Once com.tencent.mm is marked installed, the WeChat target sends ACTION_SEND straight to
        // that package, with no chooser.
        install("com.tencent.mm");
        settings.findViewById(R.id.layoutShare).performClick();
        target("微信好友").performClick();

        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("com.tencent.mm", direct.getPackage());
    }

    @Test
    public void rateOpensTheMarketAndOnlineServiceNeedsQq() {
        settings.findViewById(R.id.layoutComment).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        // Rating opens the market page for the app's own package.
        assertEquals("market://details?id=com.melmerix.bill", market.getDataString());

        settings.findViewById(R.id.layoutOnlineService).performClick();
        idle();
        assertEquals("请先安装QQ！", ShadowToast.getTextOfLatestToast());
        // With no QQ app installed, the online-service entry only shows a toast and starts
        // nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        install("com.tencent.mobileqq");
        settings.findViewById(R.id.layoutOnlineService).performClick();
        // After com.tencent.mobileqq is marked installed, the same tap starts a chat intent
        // instead.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("mqqwpa://im/chat?chat_type=wpa"));
    }

    @Test
    public void feedbackIsWrittenListedAndKeptInTheCloudWithTheContact() throws Exception {
        settings.findViewById(R.id.layoutAdvice).performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), feedback.getComponent().getClassName());
        ThreadActivity thread = Robolectric.buildActivity(ThreadActivity.class, feedback).setup().get();
        EditText input = thread.findViewById(android.R.id.edit);
        // The middle message is whitespace only; the adapter and the cloud both end up with two
        // entries, so a blank message is not sent.
        for (String message : new String[]{"图表很好用", " ", "希望能按月导出"}) {
            input.setText(message);
            thread.findViewById(android.R.id.button1).performClick();
            idle();
        }

        ListAdapter list = ((ListView) thread.findViewById(android.R.id.list)).getAdapter();
        assertEquals(2, list.getCount());
        assertTrue(list.getItem(0).toString().endsWith("图表很好用"));
        assertTrue(list.getItem(1).toString().endsWith("希望能按月导出"));
        // The messages are read back from the FeedbackMessage class, each carrying the app's fixed
        // contact text.
        List<AVObject> kept = new AVQuery<AVObject>("FeedbackMessage").find();
        assertEquals(2, kept.size());
        assertEquals("来自女生记账", kept.get(0).getString("contact"));
        assertEquals("来自女生记账", kept.get(1).getString("contact"));
    }

    /**
     * Taps the sign entry and runs main-thread work, then 200 ms more, so the sign-in dialog is up
     * before the latest dialog is returned.
     */
    private Dialog signIn() {
        settings.findViewById(R.id.sign).performClick();
        idle();
        idleFor(200);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Finds a share target in the latest popup by its label, taking each child of targets to be a
     * TextView; a missing label fails the test with that name.
     */
    private View target(String name) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup targets = popup.getContentView().findViewById(R.id.targets);
        for (int i = 0; i < targets.getChildCount(); i++) {
            if (name.equals(((TextView) targets.getChildAt(i)).getText().toString())) {
                return targets.getChildAt(i);
            }
        }
        throw new AssertionError("no share target " + name);
    }

    /**
     * Registers a bare PackageInfo with the shadow package manager, so the app appears installed
     * to lookups by that name; nothing else about it is set.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Reads the text of a TextView inside the settings view.
     */
    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }
}
