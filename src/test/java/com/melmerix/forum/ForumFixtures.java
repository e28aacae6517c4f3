package com.melmerix.forum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.forum.data.CloudRepository;
import com.melmerix.forum.data.ModelConverter;
import com.melmerix.forum.model.CommentModel;
import com.melmerix.forum.model.PostModel;
import com.melmerix.util.ImageHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Cloud rows and waiting helpers for the forum tests. */
public class ForumFixtures {
    /** Signs a WeChat user in (cloud current user and the app's login mark); a phone number is bound. */
    public static AVUser login(String nickname) throws AVException {
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "7200", "weixin", "openid-" + nickname), null);
        AVUser user = AVUser.getCurrentUser();
        user.put("loginType", "weixin");
        user.put("nickname", nickname);
        user.put("mobilePhoneNumber", "1380000" + String.format("%04d", Math.abs(nickname.hashCode()) % 10000));
        user.saveInBackground();
        MoneyFormatter.setPreference("LOGIN_STATUS", "weixin");
        return user;
    }

    /** Another user, not signed in. */
    public static AVUser user(String nickname) throws AVException {
        AVUser user = new AVUser();
        user.put("loginType", "weixin");
        user.put("nickname", nickname);
        user.saveInBackground();
        return user;
    }

    /** A published forum of this app for all ages. */
    public static AVObject forum(String name, String description) throws AVException {
        AVObject forum = new AVObject("ForumModel");
        forum.put("nameCn", name);
        forum.put("discription", description);
        forum.put("minAge", 0);
        forum.put("publish", true);
        forum.put("weight", 0);
        forum.put("package_name", RuntimeEnvironment.getApplication().getPackageName());
        forum.saveInBackground();
        return forum;
    }

    /** A normal post; lastReplyTime orders the forum's list. */
    public static AVObject post(AVUser author, AVObject forum, String title, String content, long lastReplyTime) throws AVException {
        AVObject post = new AVObject("PostModel");
        post.put("title", title);
        post.put("content", content);
        post.put("anonymous", false);
        post.put("canReply", true);
        post.put("replyCount", 0);
        post.put("hasVote", false);
        post.put("user", author);
        post.put("forum", forum);
        post.put("delete", 0);
        post.put("reportCount", 0);
        post.put("lastUpdateTime", lastReplyTime);
        post.put("lastReplyTime", lastReplyTime);
        post.put("tag", "normal");
        post.put("status", 1);
        post.saveInBackground();
        return post;
    }

    /** A comment by author on a post (replyModel "PostModel") or on a comment (replyModel "CommentModel"). */
    public static AVObject comment(AVUser author, AVUser receiver, AVObject post, String replyModel, String replyId, String text, long time) throws AVException {
        AVObject comment = new AVObject("CommentModel");
        comment.put("anonymous", false);
        comment.put("content", text);
        comment.put("user", author);
        comment.put("receiver", receiver);
        comment.put("lastUpdateTime", time);
        comment.put("post", post);
        comment.put("replyModel", replyModel);
        comment.put("replyId", replyId);
        comment.put("replyCount", 0);
        comment.put("delete", 0);
        comment.put("like", 0);
        comment.put("viewCount", 0);
        comment.put("status", 0);
        comment.saveInBackground();
        return comment;
    }

    /** The forum's newest post as the forum's list loads it (with its votes). */
    public static PostModel listedPost(AVObject forum) throws InterruptedException {
        List<PostModel> found = new ArrayList<>();
        CloudRepository.loadForumPosts(10, 0, ModelConverter.toForumModel(forum), (data, e) -> found.addAll(data));
        waitUntil(() -> !found.isEmpty());
        return found.get(0);
    }

    /** The post's comments, oldest first, as the post's screen loads them. */
    public static List<CommentModel> listedComments(PostModel post) throws InterruptedException {
        List<CommentModel> found = new ArrayList<>();
        CloudRepository.loadComments(10, 0, 0, null, post, (data, e) -> found.addAll(data));
        waitUntil(() -> !found.isEmpty());
        return found;
    }

    public static List<AVObject> rows(String className) throws AVException {
        return new AVQuery<AVObject>(className).find();
    }

    public static AVObject row(String className, String objectId) throws AVException {
        return new AVQuery<AVObject>(className).whereEqualTo("objectId", objectId).find().get(0);
    }

    /** Whether the cloud query answers rows (for waiting on background saves). */
    public static BooleanSupplier cloud(java.util.concurrent.Callable<Boolean> check) {
        return () -> {
            try {
                return check.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Runs posted work (moving the main looper's clock on by 100 ms a round, for delayed work) and
     * lets background threads run until the condition holds (at most 10 s).
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(20);
        }
    }

    /** In the open pick dialog, takes a gallery picture and answers the crop with a 60x60 picture. */
    public static void choosePicture(Activity activity) throws IOException {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        if (!"com.android.camera.action.CROP".equals(crop.getAction())) {
            throw new AssertionError("no crop started: " + crop);
        }
        try (FileOutputStream out = new FileOutputStream(ImageHelper.cropUri.getPath())) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
    }

    /** Whether the last toast shown had this text. */
    public static BooleanSupplier toast(String text) {
        return () -> text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** The number of the list's item rows (headers and footers left out). */
    public static int itemCount(ListView list) {
        return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** All texts under a view, joined by "|" (for checking what a screen shows). */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
