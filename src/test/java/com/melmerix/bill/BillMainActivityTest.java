/*
 * Starting BillMainActivity must set its static instance to that activity and leave both the
 * center image and the bill view visible, the latter reached through BillMainView's static
 * instance.
 */
package com.melmerix.bill;

import android.view.View;

import com.melmerix.bill.module.bill.BillMainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class BillMainActivityTest {
    @Test
    public void startsToTheBillTabWithItsBottomBar() {
        BillMainActivity activity = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        assertSame(activity, BillMainActivity.instance);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgCenter).getVisibility());
        assertEquals(View.VISIBLE, BillMainView.instance.getVisibility());
    }
}
