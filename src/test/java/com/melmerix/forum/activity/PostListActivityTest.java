/*
 * Tests PostListActivity, opened on a forum passed as a ForumModel built by ModelConverter. It
 * must list posts of that forum only, ten per page, ordered from the highest final fixture
 * argument down. It must fetch the next page when the last item is selected and reload on
 * onRefresh. Titles of posts recorded as read in the local database show gray, and a tap starts
 * PostDetailActivity with the post. The row helper finds a laid-out row by its title text.
 */
package com.melmerix.forum.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.base.db.DbHelper;
import com.melmerix.forum.R;
import com.melmerix.forum.data.ModelConverter;
import com.melmerix.forum.db.ReadRecord;
import com.melmerix.forum.model.PostModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.melmerix.forum.ForumFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostListActivityTest {
    private AVObject forum;
    private AVUser author;

    @Before
    public void setUp() throws Exception {
        AVObject.clearStore();
        author = user("小明");
        forum = forum("追星一族", "聊聊你的偶像");
    }

    private PostListActivity open() {
        Intent intent = new Intent().putExtra("forum", ModelConverter.toForumModel(forum));
        return Robolectric.buildActivity(PostListActivity.class, intent).setup().get();
    }

    /**
     * Only looks at laid-out children, so callers first wait on getChildCount; children with no
     * title view, such as the header, are skipped.
     */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void loadsTenPostsAPageNewestReplyFirstMoreOnScrollingAndRefreshes() throws Exception {
        // Fifteen posts with values 1001 to 1015 fill one page of ten plus five more.
        for (int i = 1; i <= 15; i++) {
            post(author, forum, "帖子" + i, "内容内容内容内容内容" + i, 1000 + i);
        }
        // Posts in another forum or marked deleted must stay out, even though their values, 5000
        // and 6000, are higher than all the others.
        post(author, forum("一起旅行", ""), "别的板块", "不在这里显示的帖子", 5000);
        AVObject deleted = post(author, forum, "已删除", "删除的帖子不显示", 6000);
        deleted.put("delete", 1);
        deleted.saveInBackground();

        PostListActivity activity = open();
        ListView list = activity.findViewById(R.id.list);
        waitUntil(() -> itemCount(list) == 10);
        assertEquals("追星一族", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("帖子15", ((PostModel) list.getItemAtPosition(1)).title);

        // Selecting the last item loads the next page: 15 items, with the lowest, 帖子1, at position
        // 15.
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> itemCount(list) == 15);
        assertEquals("帖子1", ((PostModel) list.getItemAtPosition(15)).title);

        post(author, forum, "刚发的", "下拉刷新后出现在最上面", 9000);
        // A post with value 9000 must appear at the top after onRefresh, making 16 items.
        activity.onRefresh();
        waitUntil(() -> itemCount(list) == 16 && "刚发的".equals(((PostModel) list.getItemAtPosition(1)).title));
    }

    @Test
    public void showsTheLocalPictureOfAPostWithAWebPictureFirstAndAnUnclosedTag() throws Exception {
        post(author, forum, "看海", "<img src=\"https://www.appsite.example/sea.png\"/>海边<img src=\"file:///sdcard/sea.png\"/>又见<img src=\"file:///sdcard/x", 1000);
        ListView list = open().findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() > 1);
        assertEquals(View.VISIBLE, row(list, "看海").findViewById(R.id.imgLayout).getVisibility());
    }

    @Test
    public void marksReadPostsAndOpensATappedPost() throws Exception {
        AVObject read = post(author, forum, "看过的", "这一篇已经看过了哦", 2000);
        post(author, forum, "没看过的", "这一篇还没有看过呢", 1000);
        // The read record keyed by the post's object id is what makes that title gray.
        ReadRecord record = new ReadRecord();
        record.uuid = read.getObjectId();
        DbHelper.create(record);

        PostListActivity activity = open();
        ListView list = activity.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() > 2);
        int gray = activity.getResources().getColor(R.color.main_text_color_gray);
        assertEquals(gray, ((TextView) row(list, "看过的").findViewById(R.id.title)).getCurrentTextColor());
        TextView unread = row(list, "没看过的").findViewById(R.id.title);
        assertTrue(gray != unread.getCurrentTextColor());

        // The tapped row's title must turn gray at once, checked on the same TextView fetched
        // before the tap.
        list.performItemClick(row(list, "没看过的"), 2, 0);
        assertEquals(gray, unread.getCurrentTextColor());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("这一篇还没有看过呢", ((PostModel) intent.getParcelableExtra("post")).content);
    }

    @Test
    public void namesAnAuthorWhoseLoginLeftNoNicknameNorUserInfo() throws Exception {
        post(user(""), forum, "无名", "作者没有昵称", 1000);
        ListView list = open().findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() > 1);
        // An author with an empty name is shown under the fixed fallback name.
        assertEquals("女生日历用户", ((TextView) row(list, "无名").findViewById(R.id.username)).getText().toString());
    }
}
