/*
 * Follows a comment from PostDetailActivity through WriteCommentActivity and back. The detail
 * screen starts the writer, text and a picture are entered and sent, and the writer's result is
 * fed to the detail screen by hand. The detail list and reply counter must update at once, and the
 * stored row must link post, author and writer. StubServer is started once for the whole class.
 */
package com.melmerix.forum.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.forum.R;
import com.melmerix.forum.model.CommentModel;
import com.melmerix.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.melmerix.forum.ForumFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WriteCommentActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void commentShowsUnderThePostAndCountsAsAReply() throws Exception {
        AVObject.clearStore();
        AVUser author = user("小明");
        AVObject forum = forum("一起旅行", "");
        AVObject post = post(author, forum, "去西藏", "有没有人一起去西藏旅行呀", 1000);
        AVUser me = login("小红");
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra("post", listedPost(forum))).setup().get();

        detail.findViewById(R.id.text).performClick();
        Intent write = shadowOf(detail).getNextStartedActivity();
        WriteCommentActivity activity = Robolectric.buildActivity(WriteCommentActivity.class, write).setup().get();
        EditText text = activity.findViewById(R.id.etSaveContent);
        text.setText("我想去！不要兼职刷单");
        // The cursor goes to the end so the picture lands after the text, as the pattern below
        // expects.
        text.setSelection(text.length());
        activity.findViewById(R.id.send_pic).performClick();
        choosePicture(activity);
        activity.findViewById(R.id.tvEdit).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The writer's result intent is delivered here by hand, together with the request intent
        // that started it.
        shadowOf(detail).receiveResult(write, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        ListView list = detail.findViewById(R.id.scrollView);
        String shown = ((CommentModel) list.getItemAtPosition(1)).content;
        assertTrue(shown, shown.matches("我想去！不要\\*{4}<img src=\"file://.*\"/>"));
        assertEquals("1", ((TextView) detail.findViewById(R.id.replyCount)).getText().toString());

        AVObject saved = rows("CommentModel").get(0);
        assertEquals(post.getObjectId(), saved.getString("replyId"));
        assertEquals(author.getObjectId(), saved.getAVUser("receiver").getObjectId());
        assertEquals(me.getObjectId(), saved.getAVUser("user").getObjectId());
        // The new row's status reads 0, and the post's stored replyCount must rise to 1.
        assertEquals(0, saved.getInt("status"));
        waitUntil(cloud(() -> row("PostModel", post.getObjectId()).getInt("replyCount") == 1));
    }
}
