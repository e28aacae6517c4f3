/*
 * Checks the inbox of comments addressed to the logged-in user. Of four comments on her post, only
 * the three whose receiver is her must be listed, ordered from the highest final fixture argument
 * to the lowest, with no header offset. Tapping one opens CommentDetailActivity with that comment.
 * Opening the screen must also store a time under LAST_FORUM_UNREAD.
 */
package com.melmerix.forum.activity;

import android.content.Intent;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.forum.R;
import com.melmerix.forum.model.CommentModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.melmerix.forum.ForumFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentToMeActivityTest {
    @Test
    public void listsCommentsToMeNewestFirstAndOpensOne() throws Exception {
        AVObject.clearStore();
        AVUser other = user("小明");
        AVUser me = login("小红");
        AVObject post = post(me, forum("电影发烧友", ""), "推荐电影", "最近看了一部很好看的电影", 1000);
        for (int i = 1; i <= 3; i++) {
            comment(other, me, post, "PostModel", post.getObjectId(), "评论" + i, i);
        }
        // Written by her to someone else, so it must not appear; the list waits for exactly 3
        // items.
        comment(me, other, post, "PostModel", post.getObjectId(), "写给别人的", 4);

        // Taken before launch, so the value stored at launch, read back as milliseconds, must be
        // at or after it.
        long before = System.currentTimeMillis();
        CommentToMeActivity activity = Robolectric.buildActivity(CommentToMeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        waitUntil(() -> itemCount(list) == 3);
        assertEquals("评论3", ((CommentModel) list.getItemAtPosition(0)).content);
        assertEquals("评论1", ((CommentModel) list.getItemAtPosition(2)).content);
        assertTrue(Long.parseLong(MoneyFormatter.getString("LAST_FORUM_UNREAD")) >= before);

        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("评论3", ((CommentModel) intent.getParcelableExtra("model")).content);
    }
}
