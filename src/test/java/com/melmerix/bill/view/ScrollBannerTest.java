/*
 * Checks ScrollBanner's text rotation on a bare Activity. After setList and attaching, the two
 * text views show the first two items. After 3 s of virtual looper time, the first view has moved
 * on to the third item.
 */
package com.melmerix.bill.view;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.melmerix.bill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrollBannerTest {

    @Test
    public void aShownBannerSetsItsTextsAndMovesOnEveryThreeSeconds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollBanner banner = new ScrollBanner(activity);
        banner.setList(Arrays.asList("一", "二", "三"));
        activity.setContentView(banner);
        // Idling runs the work posted on attach before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView first = banner.findViewById(R.id.tv1);
        TextView second = banner.findViewById(R.id.tv2);
        assertEquals("一", first.getText().toString());
        assertEquals("二", second.getText().toString());

        // Advances the main looper's clock by 3000 ms without real waiting, enough for one
        // rotation step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("三", first.getText().toString());
    }
}
