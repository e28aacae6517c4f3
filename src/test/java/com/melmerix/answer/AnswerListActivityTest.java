/*
 * Drives the answer screens through Robolectric against a store emptied before each test: opening
 * a question with its answers, writing an answer with text and a picked, cropped image, replying
 * to an answer, and inviting friends from a popup. Each test starts activities from intents,
 * clicks views by id, waits on list rows and then checks both the screen and the saved AVObjects.
 * The second test chains two activities: the intent AnswerListActivity starts is used to build
 * WriteAnswerActivity, and its result is handed back so the list reloads.
 */
package com.melmerix.answer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.melmerix.answer.model.AnswerModel;
import com.melmerix.forum.R;
import com.melmerix.util.ImageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static com.melmerix.answer.AnswerFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnswerListActivityTest {
    private AVObject question;
    private AVObject firstAnswer;

    @Before
    public void setUp() throws Exception {
        // Empties the store so rows and counts left by earlier tests cannot change the row counts
        // asserted below.
        AVObject.clearStore();
        question = question(login("asker"), "第一次约会穿什么");
        // The author is whoever login left as current user, here asker; QuestionListActivityTest
        // passes true in the last position for an answer that is left out of the reply count.
        firstAnswer = answer(AVUser.getCurrentUser(), question, "穿裙子", false);
    }

    @Test
    public void opensAQuestionWithItsAnswersAndCountsOneViewPerDevice() throws Exception {
        Intent intent = openFirstQuestion();
        AnswerListActivity activity = Robolectric.buildActivity(AnswerListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Two rows: the question itself at position 0, then its single answer at position 1.
        waitUntil(rows(list, 2));
        assertTrue(rowText(list, 0), rowText(list, 0).contains("第一次约会穿什么|"));
        assertTrue(rowText(list, 0).contains("1人回复"));
        assertTrue(rowText(list, 1).contains("穿裙子|"));

        // A second activity on the same intent acts as a second visit from the same device;
        // viewerCount must stay 1, so a view is counted once per device rather than once per
        // opening.
        Robolectric.buildActivity(AnswerListActivity.class, intent).setup();
        waitUntil(rows(list, 2));
        assertEquals(1, fetch("QuestionModel", question.getObjectId()).getInt("viewerCount"));
    }

    @Test
    public void answersWithTextAndAnUploadedImage() throws Exception {
        AnswerListActivity activity = Robolectric.buildActivity(AnswerListActivity.class, openFirstQuestion()).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitUntil(rows(list, 2));
        // Tapping the answer bar must start WriteAnswerActivity; that intent is kept because it
        // builds the write screen and later carries the result back to the list.
        activity.findViewById(R.id.answerLayout).performClick();
        Intent writeIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WriteAnswerActivity.class.getName(), writeIntent.getComponent().getClassName());

        WriteAnswerActivity write = Robolectric.buildActivity(WriteAnswerActivity.class, writeIntent).setup().get();
        EditText text = write.findViewById(R.id.etSaveContent);
        text.setText("穿白衬衫");
        text.setSelection(text.length());
        write.findViewById(R.id.send_pic).performClick();
        // Item 1 of the picture dialog starts a pick for result; the test answers it with a PNG
        // written to the cache directory.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(write).getNextStartedActivityForResult().intent;
        File photo = new File(write.getCacheDir(), "photo.jpg");
        writeImage(photo);
        shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Returning the picked image makes the activity start a crop for result; the cropped file
        // is expected at ImageHelper.cropUri, so an image is written there before success is
        // reported with null data.
        Intent crop = shadowOf(write).getNextStartedActivityForResult().intent;
        writeImage(new File(ImageHelper.cropUri.getPath()));
        shadowOf(write).receiveResult(crop, Activity.RESULT_OK, null);

        // tvEdit sends the answer; the save does not finish within the click, so the test waits
        // for the activity to finish before reading the store.
        write.findViewById(R.id.tvEdit).performClick();
        waitUntil(write::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
        List<AVObject> answers = new AVQuery<AVObject>("AnswerModel").orderByDescending("createdAt").find();
        String content = answers.get(0).getString("content");
        // The local picture must have been uploaded: the content is the typed text followed by one
        // img tag whose file URL path contains /avfiles/.
        assertTrue(content, content.matches("穿白衬衫<img src=\"file://[^\"]*/avfiles/[^\"]*\"/>"));
        assertEquals(question.getObjectId(), answers.get(0).getAVObject("replyTo").getObjectId());

        // Handing RESULT_OK back for the write intent makes the list reload, going from 2 to 3
        // rows with the new answer at position 1, just under the question.
        shadowOf(activity).receiveResult(writeIntent, Activity.RESULT_OK, null);
        waitUntil(rows(list, 3));
        assertTrue(rowText(list, 1).contains("穿白衬衫"));
    }

    @Test
    public void aReplyToAnAnswerIsSavedAsOne() throws Exception {
        // Only objectId is set on the target; the reply must be saved with type 1 and replyTo
        // pointing at that answer rather than at the question.
        AnswerModel target = new AnswerModel();
        target.objectId = firstAnswer.getObjectId();
        WriteAnswerActivity write = Robolectric.buildActivity(WriteAnswerActivity.class, new Intent().putExtra("answer", target)).setup().get();
        ((EditText) write.findViewById(R.id.etSaveContent)).setText("同意");
        write.findViewById(R.id.tvEdit).performClick();
        waitUntil(write::isFinishing);
        AVObject reply = new AVQuery<AVObject>("AnswerModel").whereEqualTo("content", "同意").find().get(0);
        assertEquals(1, reply.getInt("type"));
        assertEquals(firstAnswer.getObjectId(), reply.getAVObject("replyTo").getObjectId());
    }

    @Test
    public void invitesFriendsWithTheQuestionInTheSharedText() throws Exception {
        AnswerListActivity activity = Robolectric.buildActivity(AnswerListActivity.class, openFirstQuestion()).setup().get();
        activity.findViewById(R.id.inviteLayout).performClick();
        // The popup is read from the application's shadow, not the activity's.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // 更多 is found by walking the popup's views; clicking it starts a chooser whose
        // EXTRA_INTENT holds the send intent checked below.
        clickText(popup.getContentView(), "更多");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("邀请你回答问题：第一次约会穿什么"));
    }

    /**
     * Depth-first walk that clicks every TextView whose text equals text, not only the first;
     * views that are neither TextView nor ViewGroup are passed over.
     */
    private static void clickText(android.view.View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            v.performClick();
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    /**
     * Writes a 40 by 40 PNG, creating missing parent directories first; the bytes are PNG even
     * when the name ends in .jpg.
     */
    private static void writeImage(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
