/*
 * Covers creating a forum through CreateForumActivity. The first test reaches the screen from the
 * discovery tab of BillMainActivity and submits once with no name. It then picks and crops a
 * cover, fills in name and description, and submits again. A fresh main activity must then list
 * the new forum with an icon file that holds bytes. The second test submits only a name and checks
 * the stored row.
 */
package com.melmerix.forum.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.forum.R;
import com.melmerix.forum.model.ForumModel;
import com.melmerix.util.ImageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static com.melmerix.forum.ForumFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateForumActivityTest {
    @Test
    public void createsAForumWithACoverThatTheDiscoveryTabLists() throws Exception {
        AVObject.clearStore();
        login("小红");
        // The intent that the discovery tab's button starts is reused to build
        // CreateForumActivity, so the screen is reached the way a user gets there.
        BillMainActivity main = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        main.getDiscoveryView().findViewById(R.id.imgRight).performClick();
        CreateForumActivity activity = Robolectric.buildActivity(CreateForumActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        activity.findViewById(R.id.tvAsk).performClick();
        // The code's message for a missing name is blank; the screen stays and nothing is saved.
        waitUntil(toast(""));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.imgLayout).performClick();
        // Choosing a cover runs as two started activities: the picker's result carries a content
        // URI, and the activity answers it by starting a crop step.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/7")));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // The crop result carries no data, so the cropped image is expected at
        // ImageHelper.cropUri. A 60 by 60 JPEG is written there before that result is delivered.
        try (FileOutputStream out = new FileOutputStream(new File(ImageHelper.cropUri.getPath()))) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        ((EditText) activity.findViewById(R.id.etName)).setText("萌宠乐园");
        ((EditText) activity.findViewById(R.id.etDes)).setText("晒晒你家的猫狗");
        activity.findViewById(R.id.tvAsk).performClick();
        waitUntil(activity::isFinishing);

        BillMainActivity again = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        ListView list = again.getDiscoveryView().findViewById(R.id.listview);
        waitUntil(() -> itemCount(list) == 1);
        // Position 0 of the discovery list is a header, so the only forum sits at position 1.
        ForumModel forum = (ForumModel) list.getItemAtPosition(1);
        assertEquals("萌宠乐园", forum.name);
        assertEquals("晒晒你家的猫狗", forum.description);
        // The icon URL is parsed as a local file path; the URL itself is the failure message.
        assertTrue(forum.iconUrl, new File(Uri.parse(forum.iconUrl).getPath()).length() > 0);
    }

    @Test
    public void createsAForumWithoutACover() throws Exception {
        AVObject.clearStore();
        login("小红");
        CreateForumActivity activity = Robolectric.buildActivity(CreateForumActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etName)).setText("萌宠乐园");
        activity.findViewById(R.id.tvAsk).performClick();
        waitUntil(activity::isFinishing);
        // Launched with no intent; the typed name must land in the stored row's nameCn field.
        assertEquals("萌宠乐园", rows("ForumModel").get(0).getString("nameCn"));
    }
}
