/*
 * Checks that Robolectric can build and set up StarsActivity with no intent extras or earlier
 * screen, and that the first child of its content view is a StarDetailView.
 */
package com.melmerix.starts;

import android.view.ViewGroup;

import com.melmerix.starts.activity.ui.StarDetailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StarsActivityTest {
    @Test
    public void startsOnItsOwnWithTheHoroscopeView() {
        StarsActivity activity = Robolectric.buildActivity(StarsActivity.class).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof StarDetailView);
    }
}
