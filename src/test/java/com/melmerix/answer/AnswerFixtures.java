package com.melmerix.answer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.melmerix.answer.model.AnswerModel;
import com.melmerix.answer.model.QuestionModel;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.forum.R;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Cloud rows and logins for the Q&A tests, written with the fields AnswerService reads. */
final class AnswerFixtures {
    private AnswerFixtures() {
    }

    /** Logs a WeChat user in the way the app records it: the cloud user and the LOGIN_STATUS preference. */
    static AVUser login(String openid) throws Exception {
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "7200", "weixin", openid), null);
        AVUser user = AVUser.getCurrentUser();
        user.put("loginType", "weixin");
        user.put("nickname", openid);
        user.put("userInfo", "{\"nickname\":\"" + openid + "\",\"headimgurl\":\"\"}");
        user.saveInBackground();
        MoneyFormatter.setPreference("LOGIN_STATUS", "weixin");
        return user;
    }

    static AVObject question(AVUser user, String content) throws Exception {
        AVObject q = new AVObject(QuestionModel.class.getSimpleName());
        q.put("user", user);
        q.put("content", content);
        q.put("delete", false);
        q.put("createTime", System.currentTimeMillis());
        q.put("updateTime", System.currentTimeMillis());
        q.saveInBackground();
        return q;
    }

    static AVObject answer(AVUser user, AVObject question, String content, boolean deleted) throws Exception {
        AVObject a = new AVObject(AnswerModel.class.getSimpleName());
        a.put("user", user);
        a.put("content", content);
        a.put("delete", deleted);
        a.put("type", 0);
        a.put("replyTo", AVObject.createWithoutData(QuestionModel.class.getSimpleName(), question.getObjectId()));
        a.put("createTime", System.currentTimeMillis());
        a.put("updateTime", System.currentTimeMillis());
        a.saveInBackground();
        return a;
    }

    /** The intent a tap on the question list's first row starts (AnswerListActivity with that question). */
    static Intent openFirstQuestion() throws Exception {
        QuestionListActivity questions = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
        ListView list = questions.findViewById(R.id.list);
        waitUntil(rows(list, 1));
        list.performItemClick(null, 0, 0);
        return shadowOf(questions).getNextStartedActivity();
    }

    /** Once the first page is shown: scrolls to the list's end, then pulls to refresh while that next page loads. */
    static ListView refreshWhileNextPageLoads(Activity activity) throws Exception {
        ListView list = activity.findViewById(R.id.list);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        waitUntil(() -> !swipe.isRefreshing());
        ((AbsListView.OnScrollListener) activity).onScroll(list, 0, 1, 1);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) activity).onRefresh();
        waitUntil(() -> !swipe.isRefreshing());
        return list;
    }

    /** The stored row, read back from the cloud. */
    static AVObject fetch(String className, String objectId) throws Exception {
        return new AVQuery<AVObject>(className).whereEqualTo("objectId", objectId).find().get(0);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    static Callable<Boolean> rows(final ListView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        };
    }

    /** The visible texts of the adapter's row at position (header rows included), each followed by "|". */
    static String rowText(ListView list, int position) {
        StringBuilder sb = new StringBuilder();
        collect(list.getAdapter().getView(position, null, list), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
