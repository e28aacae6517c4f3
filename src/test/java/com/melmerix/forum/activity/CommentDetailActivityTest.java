/*
 * Drives CommentDetailActivity under Robolectric against stored rows that the fixtures build.
 * setUp seeds an author, a forum and one post. Each test adds comments, opens the activity on the
 * first comment listed for that post, then acts through its views. One test checks the reply list,
 * and that replying to a reply answers that reply's writer while staying under the top comment.
 * The other checks that a comment's writer can delete it, and that the activity hands back the
 * comment's id. Position 0 of the list is a header, so replies are read from position 1 on.
 */
package com.melmerix.forum.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.forum.R;
import com.melmerix.forum.model.CommentModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.melmerix.forum.ForumFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentDetailActivityTest {
    private AVUser author;
    private AVObject forum;
    private AVObject post;

    @Before
    public void setUp() throws Exception {
        // Cleared first so that rows left by earlier tests cannot change which post and comment
        // are listed first.
        AVObject.clearStore();
        author = user("小明");
        forum = forum("健康养生", "");
        post = post(author, forum, "早睡早起", "每天十点睡觉，身体棒棒的", 1000);
    }

    /**
     * The comment goes in the "model" extra, the same key the inbox and post screens use when they
     * start this activity.
     */
    private CommentDetailActivity open(CommentModel comment) {
        return Robolectric.buildActivity(CommentDetailActivity.class, new Intent().putExtra("model", comment)).setup().get();
    }

    @Test
    public void showsRepliesAndRepliesToAReply() throws Exception {
        AVUser friend = user("小兰");
        AVObject comment = comment(friend, author, post, "PostModel", post.getObjectId(), "说得对", 1);
        // A reply is tied to the top comment by the type "CommentModel" plus that comment's id,
        // while the top comment hangs off the post by "PostModel". The top comment's replyCount is
        // then set by hand to 1 to match.
        comment(author, friend, post, "CommentModel", comment.getObjectId(), "回复小兰:谢谢", 2);
        comment.put("replyCount", 1);
        comment.saveInBackground();
        AVUser me = login("小红");

        CommentDetailActivity activity = open(listedComments(listedPost(forum)).get(0));
        ListView list = activity.findViewById(R.id.listView);
        waitUntil(() -> itemCount(list) == 1);
        assertEquals("说得对", ((TextView) activity.findViewById(R.id.comment)).getText().toString());
        assertEquals("回复小兰:谢谢", ((CommentModel) list.getItemAtPosition(1)).content);

        // Tapping the reply at position 1 makes its writer, the post author, the one being
        // answered, shown as the hint. The sent text is then expected back as that name, a colon
        // and the typed words.
        list.performItemClick(null, 1, 0);
        EditText edit = activity.findViewById(R.id.edit);
        assertEquals("小明", edit.getHint().toString());
        edit.setText("我也想早睡");
        activity.findViewById(R.id.send).performClick();
        waitUntil(() -> itemCount(list) == 2);
        assertEquals("小明:我也想早睡", ((CommentModel) list.getItemAtPosition(2)).content);
        // The top comment's stored replyCount must go from 1 to 2. The new row keeps the top
        // comment, not the tapped reply, as its replyId, and the tapped reply's writer as
        // receiver.
        waitUntil(cloud(() -> row("CommentModel", comment.getObjectId()).getInt("replyCount") == 2));
        AVObject saved = new com.avos.avoscloud.AVQuery<AVObject>("CommentModel").whereEqualTo("content", "小明:我也想早睡").find().get(0);
        assertEquals(comment.getObjectId(), saved.getString("replyId"));
        assertEquals(author.getObjectId(), saved.getAVUser("receiver").getObjectId());
        assertEquals(me.getObjectId(), saved.getAVUser("user").getObjectId());
    }

    @Test
    public void authorDeletesOwnComment() throws Exception {
        AVUser me = login("小红");
        AVObject mine = comment(me, author, post, "PostModel", post.getObjectId(), "我的评论", 1);
        CommentDetailActivity activity = open(listedComments(listedPost(forum)).get(0));
        // The delete control is the view with id commentCount; it is visible because the logged-in
        // user wrote this comment.
        TextView delete = activity.findViewById(R.id.commentCount);
        assertEquals(android.view.View.VISIBLE, delete.getVisibility());

        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(mine.getObjectId(), shadowOf(activity).getResultIntent().getStringExtra("objectId"));
        // The row is still readable afterwards with delete set to 1, so deleting marks the row
        // rather than removing it.
        assertEquals(1, row("CommentModel", mine.getObjectId()).getInt("delete"));
    }
}
