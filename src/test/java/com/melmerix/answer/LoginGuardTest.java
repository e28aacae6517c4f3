/*
 * Checks LoginGuard.requireLogin for a guest: it returns true and shows a guide dialog, that
 * dialog's login button opens the login dialog, and tapping QQ there passes the account and code
 * to the callback. Once logged in it returns false, and after the cloud user logs out it returns
 * true again.
 */
package com.melmerix.answer;

import android.app.Dialog;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.cloud.AccountTestSupport;
import com.melmerix.forum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.melmerix.bill.cloud.AccountTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginGuardTest {
    @Before
    public void clean() throws Exception {
        AccountTestSupport.reset();
    }

    @Test
    public void aGuestIsSentThroughTheLoginDialogAndTheCallerIsToldTheResult() {
        BillMainActivity activity = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        // A one-element array lets the lambda store its result, since a captured local must be
        // effectively final.
        final String[] result = {null};

        assertTrue(LoginGuard.requireLogin(activity, (account, code) -> result[0] = account + ":" + code));
        // Advances the main looper clock by 200 ms so work posted with up to that delay runs
        // before the dialog is looked up.
        idleFor(200);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertEquals("您还没有登录,请先登录", ((TextView) guide.findViewById(R.id.tip2)).getText().toString());
        guide.findViewById(R.id.login).performClick();
        idleFor(500);
        AccountTestSupport.tapQq(ShadowDialog.getLatestDialog());

        // qq:0 is the account and the code joined by a colon, exactly as the lambda builds it.
        assertEquals("qq:0", result[0]);
        assertFalse(LoginGuard.requireLogin(activity, null));
        AVUser.logOut(); // the cloud session ended while the login setting stays
        assertTrue(LoginGuard.requireLogin(activity, null));
    }
}
