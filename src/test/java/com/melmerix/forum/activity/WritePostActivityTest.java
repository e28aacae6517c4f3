/*
 * Drives the post editor under Robolectric against the stub server. Each test reaches
 * WritePostActivity as a user does, through the write button of a forum's post list, then fills
 * the form with the private helpers and checks the stored rows, toasts and dialogs. The helpers
 * share screen state: type and options fill the form, and publish then sends it and confirms the
 * alert. setUp empties the store and logs in a user before every test, so rows("PostModel").get(0)
 * is the post that test made.
 */
package com.melmerix.forum.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVObject;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.forum.R;
import com.melmerix.forum.data.ModelConverter;
import com.melmerix.stubserver.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import static com.melmerix.forum.ForumFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WritePostActivityTest {
    private AVObject forum;

    /**
     * The stub server is started once for the whole class; each test starts from an emptied store
     * instead.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // clearStore also logs out the current user, so login has to come after it, not before.
        AVObject.clearStore();
        forum = forum("美肤穿搭馆", "");
        login("小红");
    }

    /** Opens the editor the way the forum's "write" button does. */
    private WritePostActivity open() {
        Intent intent = new Intent().putExtra("forum", ModelConverter.toForumModel(forum));
        PostListActivity list = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();
        list.findViewById(R.id.tvAsk).performClick();
        // Checks that the button really starts the editor, then builds the editor from that very
        // intent, so its extras are the ones the list passed on and not ones the test made up.
        Intent write = shadowOf(list).getNextStartedActivity();
        assertEquals(WritePostActivity.class.getName(), write.getComponent().getClassName());
        return Robolectric.buildActivity(WritePostActivity.class, write).setup().get();
    }

    private static void type(Activity activity, String title, String body) {
        ((EditText) activity.findViewById(R.id.etName)).setText(title);
        EditText content = activity.findViewById(R.id.etContent);
        content.setText(body);
        // The cursor goes after the last character because the picture chosen later is expected
        // right at the end of the body.
        content.setSelection(body.length());
    }

    /** Types the vote options (the last child of the vote list is the "add option" row). */
    private static void options(Activity activity, String... texts) {
        activity.findViewById(R.id.layout3).performClick();
        LinearLayout options = activity.findViewById(R.id.innerLayoutVote);
        for (int i = 0; i < texts.length; i++) {
            // A new row is needed once index i reaches the add-option row. For example, with two
            // option rows plus that row (three children), the third text (i = 2) first clicks the
            // add row, and the code then expects the new option row at index 2, ahead of the add
            // row.
            if (i >= options.getChildCount() - 1) options.getChildAt(options.getChildCount() - 1).performClick();
            ((EditText) options.getChildAt(i).findViewById(R.id.edit)).setText(texts[i]);
        }
    }

    private static void publish(Activity activity) throws InterruptedException {
        // Passing validation is not enough: the post is sent only after the positive button of the
        // confirmation alert is clicked.
        activity.findViewById(R.id.tvAsk).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void publishesAPostWithAPictureAndAVote() throws Exception {
        WritePostActivity activity = open();
        type(activity, "夏天穿什么", "夏天到了，大家都穿什么颜色的裙子呀？不要兼职刷单");
        ((CheckBox) activity.findViewById(R.id.cbAnonymous)).setChecked(true);

        // A picture from the gallery, cropped, goes in at the end of the body.
        activity.findViewById(R.id.layout2).performClick();
        choosePicture(activity);
        String body = ((EditText) activity.findViewById(R.id.etContent)).getText().toString();
        assertTrue(body, body.matches("夏天到了，大家都穿什么颜色的裙子呀？不要兼职刷单<img src=\"file://.*\"/>\n"));

        options(activity, "白色", "粉色", "蓝色");
        publish(activity);
        // Finishing is awaited before the result code and the stored rows are read.
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        AVObject saved = rows("PostModel").get(0);
        assertEquals("夏天穿什么", saved.getString("title"));
        // The saved body is filtered: the four characters 兼职刷单 come back as four asterisks, while
        // the rest of the text and the picture stay.
        assertTrue(saved.getString("content"), saved.getString("content").startsWith("夏天到了，大家都穿什么颜色的裙子呀？不要****<img src="));
        assertTrue(saved.getBoolean("anonymous") && saved.getBoolean("hasVote"));
        // One VoteModel row is stored per option, three here. delete 0 is the value for an
        // accepted post, against 2 for one the risk check rejects.
        assertEquals(0, saved.getInt("delete"));
        assertEquals(3, rows("VoteModel").size());
        assertEquals("夏天穿什么", listedPost(forum).title);
    }

    @Test
    public void refusesAShortBodyAnEmptyOptionAndASecondPostWithinThreeMinutes() throws Exception {
        WritePostActivity activity = open();
        type(activity, "标题", "太短了");
        activity.findViewById(R.id.tvAsk).performClick();
        // The activity stays open after each refusal, so the later steps reuse it and its typed
        // text.
        waitUntil(toast("字数太少了，再写点内容吧"));

        type(activity, "标题", "这一次的内容足够长了吧");
        options(activity, "好", "");
        activity.findViewById(R.id.tvAsk).performClick();
        waitUntil(toast("投票选项还没有完善哦~"));

        // The test relies on a second click on layout3 dropping the vote, so the empty option no
        // longer blocks and the time check is reached.
        activity.findViewById(R.id.layout3).performClick();
        // A last post 60000 ms ago is inside the three-minute window (180000 ms), so publishing is
        // refused and no PostModel row is written.
        MoneyFormatter.setPreference("last_post_time", "" + (System.currentTimeMillis() - 60000));
        publish(activity);
        waitUntil(toast("发帖太频繁了，请稍候重试！"));
        assertTrue(rows("PostModel").isEmpty());
    }

    @Test
    public void aPostTheRiskCheckRejectsIsSavedMarkedDeleted() throws Exception {
        WritePostActivity activity = open();
        // Contact text with a phone number is still saved, and the editor still finishes, but the
        // row comes back with delete set to 2.
        type(activity, "加我微信", "加我微信领福利 13812345678 快来");
        publish(activity);
        waitUntil(activity::isFinishing);
        assertEquals(2, rows("PostModel").get(0).getInt("delete"));
    }

    @Test
    public void aForbiddenUserSeesTheDialogInsteadOfTheEditor() throws Exception {
        // The forbidden flag is saved on the logged-in user before the list opens, so the write
        // button shows the ban dialog and starts no activity.
        com.avos.avoscloud.AVUser.getCurrentUser().put("forbidden", true);
        com.avos.avoscloud.AVUser.getCurrentUser().saveInBackground();
        Intent intent = new Intent().putExtra("forum", ModelConverter.toForumModel(forum));
        PostListActivity list = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();
        list.findViewById(R.id.tvAsk).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您的账号被禁止发言"));
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void keepsTheDraftWhenLeavingWithSave() throws Exception {
        WritePostActivity activity = open();
        type(activity, "草稿标题", "还没写完的内容");
        // Back is sent straight to onKeyDown. The editor answers with a dialog whose save view
        // keeps the draft and finishes the editor.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        assertTrue(activity.isFinishing());

        // A fresh editor opened the normal way gets the saved title and body back, so the draft
        // outlives the activity that wrote it.
        WritePostActivity again = open();
        assertEquals("草稿标题", ((EditText) again.findViewById(R.id.etName)).getText().toString());
        assertEquals("还没写完的内容", ((EditText) again.findViewById(R.id.etContent)).getText().toString());
    }
}
