/*
 * Exercises PostDetailActivity on a post that setUp creates in a fresh store, opened through the
 * "post" extra from listedPost. Tests cover the header and content, inline images with a
 * full-screen viewer that saves to disk, comment ordering, voting, favourites, reporting and
 * deleting. The comments helper flattens the list into one string of texts, and clickText taps a
 * labelled view in a dialog. MyScrollLayout is also tested on its own with synthetic touch events.
 */
package com.melmerix.forum.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.forum.R;
import com.melmerix.forum.model.CommentModel;
import com.melmerix.forum.net.ImageSpanUtils;
import com.melmerix.forum.span.ClickImageSpan;
import com.melmerix.forum.view.MyScrollLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.melmerix.forum.ForumFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostDetailActivityTest {
    private AVUser author;
    private AVObject forum;
    private AVObject post;

    @Before
    public void setUp() throws Exception {
        AVObject.clearStore();
        author = user("小明");
        forum = forum("生活万花筒", "");
        post = post(author, forum, "周末去哪儿", "推荐一个好地方，风景特别好", 1000);
    }

    private PostDetailActivity open() throws Exception {
        return Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra("post", listedPost(forum))).setup().get();
    }

    /**
     * Reads positions 1 to itemCount, skipping the header at 0, and joins the contents with single
     * spaces; three comments give "第一条 第二条 第三条".
     */
    private static String comments(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 1; i <= itemCount(list); i++) {
            out.append(((CommentModel) list.getItemAtPosition(i)).content).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void showsThePostAndItsPictureFullScreenAndSavesIt() throws Exception {
        File picture = new File(ScreenUtil.rootPath, "sea.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        post.put("content", "看海<img src=\"file://" + picture.getAbsolutePath() + "\"/>");
        post.put("replyCount", 2);
        // A lastUpdateTime of now is expected to show as the just-now label, followed by the
        // replyCount of 2.
        post.put("lastUpdateTime", System.currentTimeMillis());
        post.saveInBackground();

        PostDetailActivity activity = open();
        LinearLayout header = (LinearLayout) activity.findViewById(R.id.title_question).getParent();
        // texts joins the header's texts with "|", so each check matches a run of neighbouring
        // fields, such as forum name, author and title.
        String shown = texts(header);
        assertTrue(shown, shown.contains("生活万花筒|小明|周末去哪儿|"));
        assertTrue(shown, shown.contains("|刚刚|2|"));

        TextView content = activity.findViewById(R.id.content);
        ClickImageSpan[] images = ((Spanned) content.getText()).getSpans(0, content.length(), ClickImageSpan.class);
        assertEquals(1, images.length);
        // Clicking the only image span opens a dialog viewer whose "1/1" counter means the first
        // of one picture.
        images[0].dispatchClick(content);
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        String viewerTexts = texts(viewer.getWindow().getDecorView());
        assertTrue(viewerTexts, viewerTexts.contains("1/1"));
        clickText(viewer, "保存");
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        // The toast is the prefix followed by the saved file's path, so cutting off the prefix
        // leaves a path whose file must be non-empty.
        assertTrue(toast, toast.startsWith("图片已经保存至：" + ImageSpanUtils.diarySavePath));
        assertTrue(new File(toast.substring("图片已经保存至：".length())).length() > 0);
    }

    @Test
    public void showsAWebPictureBeforeALocalOneAndAnUnclosedTag() throws Exception {
        // Three tags: a web source, a local file source, and a last one never closed; exactly one
        // clickable span is expected from them.
        post.put("content", "<img src=\"https://www.appsite.example/sea.png\"/>海边<img src=\"file:///sdcard/sea.png\"/>又见<img src=\"file:///sdcard/x");
        post.saveInBackground();
        TextView content = open().findViewById(R.id.content);
        assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ClickImageSpan.class).length);
    }

    @Test
    public void theImagePagerSnapsToAPageWhenADragIsCancelled() {
        MyScrollLayout pager = new MyScrollLayout(RuntimeEnvironment.getApplication());
        pager.addView(new android.view.View(pager.getContext()));
        pager.addView(new android.view.View(pager.getContext()));
        // Two plain children measured and laid out in 1000 by 500 pixels.
        pager.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1000, 500);
        // A drag from x 600 to x 400, 200 pixels leftward, that ends in a cancel instead of a
        // lift, with events 1000 ms apart.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL};
        for (int i = 0; i < 3; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 1000, actions[i], i == 0 ? 600 : 400, 100, 0));
        }
        // Advancing the main looper by a second lets any settle animation started by the cancel
        // run out. computeScroll then applies the scroller, which must end at 0.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        pager.computeScroll();
        assertEquals(0, pager.getScrollX());
    }

    private static void clickText(Dialog dialog, String text) {
        List<android.view.View> found = new ArrayList<>();
        // Matches views whose text contains the label and clicks the first; if nothing matches,
        // get(0) throws and the test fails.
        dialog.getWindow().getDecorView().findViewsWithText((ArrayList<android.view.View>) found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void listsCommentsInTheChosenOrderAndOpensOne() throws Exception {
        AVUser reader = user("小红");
        AVObject first = comment(reader, author, post, "PostModel", post.getObjectId(), "第一条", 1);
        comment(reader, author, post, "PostModel", post.getObjectId(), "第二条", 2);
        AVObject third = comment(reader, author, post, "PostModel", post.getObjectId(), "第三条", 3);
        // Reply counts of 5 on the first, 2 on the third and none set on the second are expected
        // to give the hottest order: first, third, second.
        first.put("replyCount", 5);
        first.saveInBackground();
        third.put("replyCount", 2);
        third.saveInBackground();

        PostDetailActivity activity = open();
        ListView list = activity.findViewById(R.id.scrollView);
        waitUntil(() -> itemCount(list) == 3);
        assertEquals("第一条 第二条 第三条", comments(list));

        // Pairs of a menu label and the order it must give. Newest reverses the fixture order 1,
        // 2, 3, hottest sorts by reply count, and default restores 1, 2, 3.
        String[] orders = {"最新", "第三条 第二条 第一条", "最热", "第一条 第三条 第二条", "默认", "第一条 第二条 第三条"};
        for (int i = 0; i < orders.length; i += 2) {
            activity.findViewById(R.id.order).performClick();
            clickText(ShadowDialog.getLatestDialog(), orders[i]);
            // Copied to a local so the lambda captures a fixed value for this pass.
            String expected = orders[i + 1];
            waitUntil(() -> expected.equals(comments(list)));
        }

        // Position 2 is the second comment because of the header at 0.
        list.performItemClick(null, 2, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("第二条", ((CommentModel) intent.getParcelableExtra("model")).content);
    }

    @Test
    public void votesOnceAndThenShowsTheCounts() throws Exception {
        post.put("hasVote", true);
        post.saveInBackground();
        AVObject[] options = new AVObject[2];
        String[] texts = {"去海边", "去爬山"};
        for (int i = 0; i < 2; i++) {
            options[i] = new AVObject("VoteModel");
            options[i].put("post", post);
            options[i].put("content", texts[i]);
            // The first option starts with one vote and the second with none.
            options[i].put("value", i == 0 ? 1 : 0);
            options[i].saveInBackground();
        }
        login("小红");
        PostDetailActivity activity = open();
        LinearLayout votes = activity.findViewById(R.id.voteLayout);
        String shown = texts(votes);
        assertTrue(shown, shown.contains("去爬山|") && shown.contains("投票|"));

        for (int i = 0; i < votes.getChildCount(); i++) {
            if (texts(votes.getChildAt(i)).contains("去爬山")) votes.getChildAt(i).performClick();
        }
        ((Button) votes.getChildAt(votes.getChildCount() - 1)).performClick();
        waitUntil(() -> texts(votes).contains("共2人参与投票"));
        // After this vote each option has 1 of 2 votes, so both show 50% and the total reads 2
        // participants.
        assertTrue(texts(votes), texts(votes).contains("去海边|50%|") && texts(votes).contains("去爬山|50%|"));
        assertEquals(1, row("VoteModel", options[1].getObjectId()).getInt("value"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The choice is kept on this device: opening the post again shows the results at once.
        PostDetailActivity again = open();
        assertTrue(texts(again.findViewById(R.id.voteLayout)).contains("共2人参与投票"));
    }

    @Test
    public void savesAsFavouriteAndUnsaves() throws Exception {
        AVUser me = login("小红");
        PostDetailActivity activity = open();
        android.view.View save = activity.findViewById(R.id.save);
        save.performClick();
        // One favourite row is expected, pointing at the post by saveId and at the user; a second
        // click must remove it.
        waitUntil(cloud(() -> rows("ForumSaveModel").size() == 1));
        AVObject saved = rows("ForumSaveModel").get(0);
        assertEquals(post.getObjectId(), saved.getString("saveId"));
        assertEquals(me.getObjectId(), saved.getAVUser("user").getObjectId());

        save.performClick();
        waitUntil(cloud(() -> rows("ForumSaveModel").isEmpty()));
    }

    @Test
    public void reportsAPostOnlyOnce() throws Exception {
        login("小红");
        PostDetailActivity activity = open();
        // The delete control is hidden because the logged-in reader did not write the post.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.delete).getVisibility());

        activity.findViewById(R.id.tvReport).performClick();
        waitUntil(toast("举报成功，感谢您的参与!"));
        waitUntil(cloud(() -> row("PostModel", post.getObjectId()).getInt("reportCount") == 1));
        // A second report gives the repeat message and adds no second ReportModel row.
        activity.findViewById(R.id.tvReport).performClick();
        waitUntil(toast("不能重复举报"));
        assertEquals(1, rows("ReportModel").size());
    }

    @Test
    public void authorDeletesOwnPost() throws Exception {
        // A new login writes a post with fixture value 2000, against setUp's 1000; the title check
        // confirms listedPost now returns this one.
        AVObject mine = post(login("小明明"), forum, "我的帖子", "这是我自己写的帖子内容", 2000);
        PostDetailActivity activity = open();
        assertEquals("我的帖子", ((TextView) activity.findViewById(R.id.title_question)).getText().toString());
        activity.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        // Deleting a post finishes with result code 10000 rather than RESULT_OK, and the stored
        // row is marked with delete 1.
        assertEquals(10000, shadowOf(activity).getResultCode());
        assertEquals(1, row("PostModel", mine.getObjectId()).getInt("delete"));
    }
}
