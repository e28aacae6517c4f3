/*
 * Robolectric test that HelpActivity displays its whole help string somewhere in its window and
 * finishes when the back image is tapped.
 */
package com.melmerix.bill.module.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmerix.bill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /**
     * Walks the view tree depth-first. A TextView whose whole text equals the given string decides
     * the answer through isShown, which is false if it or any ancestor is not visible; any other
     * view matters only through its children. Returns false when nothing matches.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void showsTheHelpAndBackCloses() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        String help = activity.getString(R.string.settings_help_text);
        assertTrue(help.contains("导出Excel"));
        assertTrue(shows(activity.getWindow().getDecorView(), help));
        activity.findViewById(R.id.imgBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
