/*
 * Robolectric test of the welfare entry, layout4, on the discovery tab: the tap must start
 * WebH5Activity, and that page, built from the captured intent, must show its title and load the
 * expected address into its X5WebView.
 */
package com.melmerix.bill.module.discovery;

import android.content.Intent;
import android.widget.TextView;

import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.shop.ui.X5WebView;
import com.melmerix.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebH5ActivityTest {

    @Test
    public void welfareEntryOpensItsPageWithTitle() throws Exception {
        StubServer.start();
        BillMainActivity main = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        main.getDiscoveryView().findViewById(R.id.layout4).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebH5Activity.class.getName(), intent.getComponent().getClassName());
        WebH5Activity page = Robolectric.buildActivity(WebH5Activity.class, intent).setup().get();
        assertEquals("福利社", ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        // The shadow of the web view records the last URL passed to it, so this checks what the
        // page asked to load, not what was rendered.
        assertEquals("http://www.appsite-net.example/fuli.html",
                shadowOf((X5WebView) page.findViewById(R.id.x5WebView)).getLastLoadedUrl());
    }
}
