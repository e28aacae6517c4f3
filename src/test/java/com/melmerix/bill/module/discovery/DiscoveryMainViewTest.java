/*
 * Robolectric tests of the discovery tab inside BillMainActivity, driven by objects seeded into
 * the AVObject store and by StubServer. Forums, users, posts and comments are created with the
 * statically imported ForumFixtures helpers before the main activity is built, so its first load
 * already sees them. The view fills in later, so each test polls with waitUntil before asserting.
 * The tests cover the forum list and its cache, the unread-comment badge and its tap, and the
 * channel check that shows two entries.
 */
package com.melmerix.bill.module.discovery;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.forum.activity.CommentToMeActivity;
import com.melmerix.forum.activity.PostListActivity;
import com.melmerix.forum.cache.ParcelCache;
import com.melmerix.forum.model.ForumModel;
import com.melmerix.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.melmerix.forum.ForumFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryMainViewTest {
    @Before
    public void setUp() {
        // Empties the AVObject store before each test, so objects seeded by an earlier test cannot
        // change the counts asserted here.
        AVObject.clearStore();
    }

    @Test
    public void listsTheCloudForumsAndOpensOneOnTap() throws Exception {
        forum("爱情来了", "说说你的恋爱");
        forum("一起旅行", "去远方");
        BillMainActivity activity = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        DiscoveryMainView discovery = activity.getDiscoveryView();
        ListView list = discovery.findViewById(R.id.listview);
        waitUntil(() -> itemCount(list) == 2);
        // The first seeded forum sits at position 1, so position 0 of this list is not a forum
        // row; by the same offset, the tap below uses position 2 for the second forum.
        assertEquals("爱情来了", ((ForumModel) list.getItemAtPosition(1)).name);
        // The loaded forums are also kept in ParcelCache under forumCacheKey, both of them.
        assertEquals(2, ParcelCache.load(ParcelCache.forumCacheKey).size());

        list.performItemClick(null, 2, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("一起旅行", ((ForumModel) intent.getParcelableExtra("forum")).name);
    }

    @Test
    public void showsUnreadCommentsAndOpensThemForTheSignedInUser() throws Exception {
        AVUser me = login("小红");
        AVUser other = user("小明");
        AVObject post = post(me, forum("生活万花筒", ""), "今天好开心", "阳光很好，心情也很好", 1000);
        comment(other, me, post, "PostModel", post.getObjectId(), "同感", System.currentTimeMillis());
        // A reply by the user to their own post is seeded next to one from another user; the badge
        // must read 1, so only the other user's comment counts.
        comment(me, me, post, "PostModel", post.getObjectId(), "自己回复自己不算", System.currentTimeMillis());
        // The last-read mark is set one minute back, so both comments, stamped now, are newer than
        // it.
        MoneyFormatter.setPreference("LAST_FORUM_UNREAD", "" + (System.currentTimeMillis() - 60000));

        BillMainActivity activity = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        TextView unread = activity.getDiscoveryView().findViewById(R.id.unread);
        waitUntil(() -> unread.getVisibility() == android.view.View.VISIBLE);
        assertEquals("1", unread.getText().toString());

        activity.getDiscoveryView().findViewById(R.id.tvLeft).performClick();
        assertEquals(CommentToMeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(android.view.View.GONE, unread.getVisibility());
    }

    @Test
    public void channelCheckShowsTheReadingAndWelfareEntries() throws Exception {
        StubServer.start();
        // Clearing check_info makes the activity fetch the channel from the stub server; the
        // stored reply is parsed back below.
        MoneyFormatter.setPreference("check_info", null);
        BillMainActivity activity = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        waitUntil(() -> activity.getDiscoveryView().findViewById(R.id.layout4).getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, activity.getDiscoveryView().findViewById(R.id.layout2).getVisibility());
        assertEquals("official", com.alibaba.fastjson.JSON.parseObject(MoneyFormatter.getString("check_info")).getString("channel"));
    }
}
