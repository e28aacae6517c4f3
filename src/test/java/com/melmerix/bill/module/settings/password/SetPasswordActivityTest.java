/*
 * Drives the gesture-password screen through Robolectric. Each test opens SetPasswordActivity and
 * draws gestures by sending touch events to its lock view. It then checks the state label, toasts,
 * the finishing flag and GesturePasswordStore after each step. The tests cover setting a password
 * with two matching draws, entering the old gesture before it can be cleared, and the unlock check
 * that BillMainActivity starts once a gesture is stored. A stored gesture outlives the activity
 * that set it within a test, so later tests set one up by drawing twice on a first screen.
 */
package com.melmerix.bill.module.settings.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.syd.oden.gesturelock.view.GesturePasswordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetPasswordActivityTest {

    private static SetPasswordActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), SetPasswordActivity.class));
    }

    private static SetPasswordActivity open(Intent intent) {
        SetPasswordActivity activity = Robolectric.buildActivity(SetPasswordActivity.class, intent).setup().get();
        // Runs 200 ms of the main looper's virtual time so work posted during setup has run before
        // the test reads the screen or measures the lock view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    private static String state(SetPasswordActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_state)).getText().toString();
    }

    /** Draws through the grid points (0..8, row by row) with one finger. */
    private static void draw(SetPasswordActivity activity, int... points) {
        View lock = activity.findViewById(R.id.gesturelock);
        // Treats the lock as a 3x3 square whose side is the smaller of width and height; a 300x400
        // view gives 100-pixel cells.
        float cell = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // A point's column is index % 3 and its row is index / 3, aimed at the cell centre:
            // point 5 is column 2, row 1, so x = 2.5 * cell and y = 1.5 * cell.
            float x = cell * (points[i] % 3 + 0.5f);
            float y = cell * (points[i] / 3 + 0.5f);
            // Every event reuses one timestamp; the first is DOWN and the rest MOVE, so the points
            // form one continuous stroke.
            lock.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            // The stroke ends with UP at the last point's position.
            if (i == points.length - 1) {
                lock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    @Test
    public void drawnTwiceSetsThePassword() {
        SetPasswordActivity activity = open();
        assertEquals("绘制手势密码", state(activity));
        draw(activity, 0, 1, 2);
        // A three-point gesture is rejected with a retry message and is not taken as the first
        // draw, so the next four-point draw counts as the first.
        assertEquals("最少连接4个点，请重新输入!", state(activity));
        draw(activity, 0, 1, 2, 5);
        assertEquals("再次绘制手势密码", state(activity));
        draw(activity, 0, 1, 2, 4);
        // The second draw ends at 4 instead of 5 and is refused; the following draw of 0,1,2,5 is
        // still compared with the first gesture and succeeds.
        assertEquals("与上一次绘制不一致，请重新绘制", state(activity));
        draw(activity, 0, 1, 2, 5);
        assertEquals("密码设置成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(GesturePasswordStore.hasPassword(activity));
    }

    @Test
    public void theOldPasswordIsCheckedBeforeItCanBeCleared() {
        // Stores a gesture with two matching draws so the next open starts by asking for the old
        // one.
        SetPasswordActivity first = open();
        draw(first, 0, 3, 6, 7);
        draw(first, 0, 3, 6, 7);

        SetPasswordActivity activity = open();
        assertEquals("请输入原手势密码", state(activity));
        // Reset before the old gesture is entered only shows a toast, and the password stays
        // stored.
        activity.findViewById(R.id.tv_reset).performClick();
        assertEquals("请先输入原手势密码", ShadowToast.getTextOfLatestToast());
        assertTrue(GesturePasswordStore.hasPassword(activity));

        draw(activity, 0, 1, 2, 5);
        assertEquals("手势密码错误", state(activity));
        // Three wrong draws in a row switch the label to the too-many-attempts message.
        draw(activity, 0, 1, 2, 5);
        draw(activity, 0, 1, 2, 5);
        assertEquals("错误次数过多，请稍后再试!", state(activity));

        // Even after that, the correct old gesture is accepted here and moves the screen back to
        // drawing a new gesture.
        draw(activity, 0, 3, 6, 7);
        assertEquals("请重新绘制手势密码", ShadowToast.getTextOfLatestToast());
        assertEquals("绘制手势密码", state(activity));
        // Only once the old gesture has been entered does reset clear the store.
        activity.findViewById(R.id.tv_reset).performClick();
        assertEquals("密码已清除", ShadowToast.getTextOfLatestToast());
        assertFalse(GesturePasswordStore.hasPassword(activity));
    }

    @Test
    public void theLauncherAsksForTheStoredGestureAndClosesWithoutIt() {
        BillMainActivity unlocked = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        // With no stored gesture, the launcher starts no other activity.
        assertNull(shadowOf(unlocked).getNextStartedActivity());
        SetPasswordActivity first = open();
        draw(first, 2, 4, 6, 7);
        draw(first, 2, 4, 6, 7);

        BillMainActivity launcher = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        // With a gesture stored, the launcher starts the check screen; that exact intent is opened
        // so the check screen gets the launcher's request.
        Intent check = shadowOf(launcher).getNextStartedActivity();
        SetPasswordActivity lock = open(check);
        assertEquals("请输入手势密码解锁!", state(lock));
        draw(lock, 0, 1, 2, 5);
        assertEquals("手势密码错误", state(lock));
        // A wrong gesture leaves the lock screen open.
        assertFalse(lock.isFinishing());
        draw(lock, 2, 4, 6, 7);
        assertTrue(lock.isFinishing());
        // The stored gesture finishes the lock with RESULT_OK and keeps the password.
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertTrue(GesturePasswordStore.hasPassword(lock));
        // The launcher stays open on a RESULT_OK answer and finishes on RESULT_CANCELED.
        shadowOf(launcher).receiveResult(check, Activity.RESULT_OK, null);
        assertFalse(launcher.isFinishing());

        shadowOf(launcher).receiveResult(check, Activity.RESULT_CANCELED, null);
        assertTrue(launcher.isFinishing());
    }
}
