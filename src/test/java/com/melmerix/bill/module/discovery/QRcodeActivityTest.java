/*
 * Robolectric test of the public-account entry on the discovery tab: tapping layoutGongzhonghao
 * must start QRcodeActivity, and that page, built from the captured intent, must finish when its
 * back image is tapped.
 */
package com.melmerix.bill.module.discovery;

import android.content.Intent;

import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRcodeActivityTest {

    @Test
    public void publicAccountEntryShowsTheQrCodeAndBackCloses() throws Exception {
        StubServer.start();
        BillMainActivity main = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        main.getDiscoveryView().findViewById(R.id.layoutGongzhonghao).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(QRcodeActivity.class.getName(), intent.getComponent().getClassName());
        // The shadow only records started activities, so the page is built by hand from the same
        // intent to keep its extras.
        QRcodeActivity page = Robolectric.buildActivity(QRcodeActivity.class, intent).setup().get();
        page.findViewById(R.id.imgBack).performClick();
        assertTrue(page.isFinishing());
    }
}
