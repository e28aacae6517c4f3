/*
 * Robolectric test that AboutActivity shows a version line built from the package's version name
 * and finishes when the back image is tapped.
 */
package com.melmerix.bill.module.settings;

import android.widget.TextView;

import com.melmerix.bill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsTheVersionNameFromThePackageManager() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The expected text assumes the test build reports version name 1.0.
        assertEquals("版本号:V1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        activity.findViewById(R.id.imgBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
